// Stands in for the engine's HTTP client: downloads with OkHttp on a background thread.
package com.uzmap.pkg.uzkit.request;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class APICloudHttpClient {

	private final OkHttpClient mClient = new OkHttpClient();

	public static APICloudHttpClient createInstance(Context context) {
		return new APICloudHttpClient();
	}

	public void download(final HttpDownload download) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpResult result = new HttpResult();
				Request request = new Request.Builder().url(download.url).build();
				try (Response response = mClient.newCall(request).execute()) {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					File file = download.savePath != null ? new File(download.savePath)
							: File.createTempFile("download", null);
					long total = response.body().contentLength();
					InputStream in = response.body().byteStream();
					try (OutputStream out = new FileOutputStream(file)) {
						byte[] buf = new byte[8192];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
							result.fileSize += len;
							if (download.needReport) {
								download.callback.onProgress(total, 100.0 * result.fileSize / total);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				download.callback.onFinish(result);
			}
		}).start();
	}
}
