/*
 * Downloads a URL into a file through OkHttp and reports success, progress percentages and
 * failures to an OnDownloadListener. The response is handled in OkHttp's enqueue callback, so the
 * listener methods run on OkHttp's background thread, not on the caller's. getInstens returns one
 * lazily created shared instance, although the constructor is also public.
 */
package com.dorrobex.audioplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载工具类
 */
public class DownloadUtil {

    /**
     * Shared instance, created by the first getInstens call and returned by every later one.
     */
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;

    public static DownloadUtil getInstens() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }

        return downloadUtil;
    }

    public DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    public void download(String url, final String destFileDir, final String destFileName, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();

        final OkHttpClient client = new OkHttpClient();

        try {
            Response response = client.newCall(request).execute();
            response.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // A network-level failure goes straight to onDownloadFailed, before any directory or file
        // is touched.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                // The target directory is created on demand, before the status check, so it can
                // exist even when the download then fails.
                File dir = new File(destFileDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, destFileName);
                try {
                    is = response.body().byteStream();
                    final long total = response.body().contentLength();
                    // A non-success status becomes an IOException before the output file is
                    // opened, so no bytes are written for it and the listener gets
                    // onDownloadFailed.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long sum = 0;

                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Progress is the percentage of bytes written so far, e.g. 2048 of 4096
                        // bytes gives 50; it is only reported when the server sent a length (total
                        // > 0), since OkHttp gives -1 when the length is unknown.
                        int progress = (int) (sum * 1.0f / total * 100);
                        if (total > 0)
                            listener.onDownloading(progress);
                    }
                    fos.flush();
                    // Success is reported only after the whole stream has been copied and flushed.
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                } finally {
                    // Both streams are closed on success and on failure; errors while closing are
                    // ignored.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }


    /**
     * Receives the results of download; every method is called from OkHttp's callback thread.
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(File file);

        /**
         * 下载中
         */
        void onDownloading(int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(Exception e);
    }

}
