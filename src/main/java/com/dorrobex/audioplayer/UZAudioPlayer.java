/*
 * Exposes an audio player to APICloud JavaScript through jsmethod_ entry points. initPlayer builds
 * an AudioPlayer and, for http sources, starts an HttpDownload that can save the file under an
 * audioPlay cache directory. Download progress goes from DownloadListener through mDownloadHandler
 * to eventBufferCallBack, which sends received, expected and speed figures to the buffering
 * listener. Listener contexts are set by addEventListener and cleared by removeEventListener.
 * Playback, seek and state calls are passed to AudioPlayer and do nothing until initPlayer has
 * run.
 */
package com.dorrobex.audioplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpDownload;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UZAudioPlayer extends UZModule {

	/**
	 * Null until the first initPlayer, so until then every delegating jsmethod_ is a no-op.
	 */
	private AudioPlayer mAudioPlayer;
	private HttpDownload download;
	private String mMusicPath;
	private boolean mIsCache;
	/**
	 * Public static, so these listener contexts are shared by every instance of the module.
	 */
	public static UZModuleContext mStateEventListener;
	public static UZModuleContext mBufferEventListener;
	public static UZModuleContext mPlayEventListener;
	/**
	 * Start time of the current download in milliseconds; it is the base for the reported speed.
	 */
	private long mStartTime;
	private String mCachePath;
	private DownloadThread mThread;
	/**
	 * URL of the latest download; progress from any other DownloadListener is dropped, so a
	 * download started by an earlier initPlayer cannot report buffering.
	 */
	private String downloadUrl="";

	public UZAudioPlayer(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_initPlayer(UZModuleContext moduleContext) {
		// The previous player is stopped and reset before it is replaced.
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
			mAudioPlayer.reset();
			mAudioPlayer = null;
		}
		mAudioPlayer = new AudioPlayer();
		String cachePath = null;
		// The cache goes under the external cache directory when storage is mounted, otherwise
		// under the internal cache directory.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) { // 判断sd卡是否存在
			cachePath = context().getExternalCacheDir().getAbsolutePath()
					+ "/audioPlay";
		} else { // 如果不存在,使用内部存储的私有和目录下
			cachePath = context().getCacheDir().getAbsolutePath() + "/audioPlay";
		}
		mMusicPath = moduleContext.optString("path");
		// Caching is on unless the caller passes cache: false.
		mIsCache = moduleContext.optBoolean("cache", true);

        Log.e("TAG", "初始化");
        mAudioPlayer.initPlayer(moduleContext, context(), cachePath);		
		if (mMusicPath != null && mMusicPath.startsWith("http")) {  
			//网络音频且开启缓存时，生成缓存文件路径
			if (mIsCache) {
				File f = new File(cachePath);
				if(!f.exists()){
					new File(cachePath).mkdirs();
				}
				// The cache file name is the MD5 of the URL plus the extension of its last path
				// segment, if any. For example, ".../song.mp3" becomes "<md5>.mp3".
				mCachePath = cachePath + "/" + AudioPlayer.cacheName(mMusicPath);
			}
			
			// 执行缓存
			download = new HttpDownload(mMusicPath);
			download.setCallback(new DownloadListener(mMusicPath));
			// With caching off the save path is null.
			download.setSavePath(mIsCache ? mCachePath : null);
			download.setShouldCache(true);
			download.setNeedReport(true);
			// Start time and URL are set just before the download is submitted, so the speed and
			// the URL filter both refer to this download.
			mStartTime=System.currentTimeMillis();
			downloadUrl =mMusicPath;
			APICloudHttpClient.createInstance(context()).download(download);
		}

	}

	// 下载进度监听，通过Handler把缓冲进度回调到js
	class DownloadListener extends RequestCallback {
		
		private String url="";
		/**
		 * Time of the last forwarded event; starting at 0 lets the first event through.
		 */
		private double callBackTime=0;

		public DownloadListener(String url) {
			super();
			this.url =url;
		}

		@Override
		public void onFinish(HttpResult result) {
			download=null;
			Log.e("TAG", "下载完成-------"+result.fileSize);
		}

		@Override
		public void onProgress(long total, double progress) {
			super.onProgress(total, progress);
			// Events are forwarded only while a buffering listener is registered and this download
			// is the current one.
			if(mBufferEventListener!=null&&TextUtils.equals(url, downloadUrl)){
				if(progress==100){
					Message msg = Message.obtain();
					msg.what =1;
					Bundle data = new Bundle();
					data.putLong("total", total);
					data.putDouble("progress", 100);
					data.putString("url", url);
					msg.setData(data);
					mDownloadHandler.sendMessage(msg);
				}else{
					// Intermediate progress is throttled: for events at 0, 200 and 400 ms, the
					// first and third are sent and the one at 200 is dropped; 100 is always sent.
					if(System.currentTimeMillis()-callBackTime<330){
						return ;
					}else{
						Message msg = Message.obtain();
						msg.what =1;
						Bundle data = new Bundle();
						data.putString("url", url);
						data.putLong("total", total);
						data.putDouble("progress", progress);
						msg.setData(data);
						mDownloadHandler.sendMessage(msg);
					}
					
				}
				// Reached only after a message was sent, because the throttled branch returns
				// earlier.
				callBackTime = System.currentTimeMillis();
			}
		}

		
	}

	/**
	 * Handler() binds to the looper of the thread that builds the module, so the JavaScript
	 * callback runs there rather than on the download thread.
	 */
	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: 
				Bundle data= msg.getData();
				eventBufferCallBack(mBufferEventListener, data.getLong("total"),data.getDouble("progress"),data.getString("url"));
				break;
			}
		}

	};
	
	private void eventBufferCallBack(UZModuleContext moduleContext, long total,
			double progress,String url) {
		JSONObject ret= new JSONObject();
		try{
			
			
			// Progress is a percentage, and 100 means complete: received is the total, and
			// expected and speed are 0.
			if(progress==100){//表示下载完成
				ret.put("received", total);
				ret.put("expected", 0);
				ret.put("speed", 0);
			}else{
				// With a total of 1,000,000 and progress 25, received is 250000 and expected
				// 750000; speed is received divided by milliseconds since mStartTime, and a zero
				// interval gives 0 instead of an infinite value.
				double received=progress*0.01*total;
				double expected =total -received;
				ret.put("received", received);
				ret.put("expected", expected);
				long endTime = System.currentTimeMillis();
				
				if((endTime-mStartTime)!=0){
					ret.put("speed", received/(endTime-mStartTime));
				}else{
					ret.put("speed", 0);
				}
				
			}
			
			moduleContext.success(ret, false);
			
		}catch(Exception e){
			
		}


	}

	public void jsmethod_play(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.play();
		}
	}

	public void jsmethod_pause(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.pause();
		}
	}

	public void jsmethod_stop(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}
	}

	public void jsmethod_setVolume(UZModuleContext moduleContext) {
		// The fraction is scaled to the stream maximum and truncated, e.g. 0.5 of 15 gives 7; flag
		// 0 shows no volume UI.
		float volume = (float) moduleContext.optDouble("volume");
		AudioManager audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * volume), 0);
	}

	public void jsmethod_getVolume(UZModuleContext moduleContext) {
		AudioManager audioManager = (AudioManager) context()
				.getSystemService(Context.AUDIO_SERVICE);

		// 获取当前音量
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		getVolumnCallBack(moduleContext, currentVolume);
	}

	public void jsmethod_setCurrent(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.setCurrent(moduleContext);
		}
	}

	public void jsmethod_getCurrent(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.getCurrent(moduleContext);
		}
	}

	// 获取播放状态
	public void jsmethod_getState(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.getState(moduleContext);
		}
	}
	
	public void jsmethod_getBufferRatio(UZModuleContext moduleContext) {
		if (mAudioPlayer != null) {
			mAudioPlayer.getBufferRatio(moduleContext);
		}
	}
	
	public void jsmethod_addEventListener(UZModuleContext moduleContext) {
		// The name defaults to "playing" and unknown names are ignored; only the first
		// registration per event is kept until it is removed.
		String event= moduleContext.optString("name", "playing");
		if(event.equals("playing")){
			if(mPlayEventListener==null){
				Log.e("TAG", "添加监听----->"+event);
				mPlayEventListener=moduleContext;
			}
		}else if(event.equals("buffering")){
			if(mBufferEventListener==null){
				Log.e("TAG", "添加监听----->"+event);
				mBufferEventListener=moduleContext;
			}
		}else if(event.equals("state")){
			if(mStateEventListener==null){
				Log.e("TAG", "添加监听----->"+event);
				mStateEventListener = moduleContext;
			}
		}
	}
	public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
		String event= moduleContext.optString("name", "playing");
		if(event.equals("playing")){
			if(mPlayEventListener!=null){
				Log.e("TAG", "移除监听----->"+event);
				mPlayEventListener=null;
			}
		}else if(event.equals("buffering")){
			if(mBufferEventListener!=null){
				Log.e("TAG", "移除监听----->"+event);
				mBufferEventListener=null;
			}
		}else if(event.equals("state")){
			if(mStateEventListener!=null){
				Log.e("TAG", "移除监听----->"+event);
				mStateEventListener = null;
			}
		}
	}

	public void jsmethod_clearCache(UZModuleContext moduleContext) {

		// 得到存储的路径
		String cachePath = null;
		// Same path rule as initPlayer, so the directory that initPlayer fills is the one that
		// gets deleted.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) { // 判断sd卡是否存在
			cachePath = context().getExternalCacheDir().getAbsolutePath()
					+ "/audioPlay";
		} else { // 如果不存在,使用内部存储的私有和目录下
			cachePath = context().getCacheDir().getAbsolutePath() + "/audioPlay";
		}

		UZCoreUtil.delete(new File(cachePath));

		// Only the reference is dropped here.
		if(mThread!=null){
			mThread = null;
		}
	}

	public void jsmethod_scanAudioLibrary(final UZModuleContext moduleContext) {

		// The scan runs on a new thread, so this call returns at once.
		new Thread(new Runnable() {

			@Override
			public void run() {
				AudioPlayer.scan(moduleContext, context());
			}
		}).start();

		
	}
	
	public void jsmethod_getAttr(final UZModuleContext moduleContext) {

		String path = moduleContext.optString("path");
		path = makeRealPath(path);
		// Both helpers return 0 when the file cannot be read.
		int duration = getDuration(path);
		long length = getLength(path);

		getAttrCallBack(moduleContext, duration, length);
	}

	// 回调到js/播放时长/文件大小
	private void getAttrCallBack(UZModuleContext moduleContext, int duration,
			long length) {

		JSONObject ret = new JSONObject();
		try {
			ret.put("duration", duration);
			ret.put("length", length);
			moduleContext.success(ret, false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getVolumnCallBack(UZModuleContext moduleContext, int volume) {

		JSONObject ret = new JSONObject();
		try {
			DecimalFormat df = new DecimalFormat("#0.0");
			// The level is divided by the stream maximum and sent as a one-decimal string, e.g. 9
			// of 15 becomes "0.6".
			int maxVolume = ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE))
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			String volumeStr = df.format(volume * 1.0 / maxVolume);
			ret.put("volume", volumeStr);
			moduleContext.success(ret, false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onClean() {
		if (mAudioPlayer != null) {
			// The player is released when the module is cleaned up.
			mAudioPlayer.release();
		}
	}

	/**
	 * Duration in milliseconds from a temporary MediaPlayer, released right after; 0 when create
	 * fails.
	 */
	private int getDuration(String path) {
		MediaPlayer mediaPlayer = MediaPlayer.create(context(),
				Uri.fromFile(new File(path)));
		if (mediaPlayer == null) {
			return 0;
		}
		int duration = mediaPlayer.getDuration();
		mediaPlayer.release();
		return duration;

	}

	/**
	 * Size from available() on a fresh stream, which for a local file is its byte count; 0 when
	 * the file is missing or reading fails.
	 */
	private static long getLength(String path) {

		long length = 0;
		File file = new File(path);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				length = fis.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

		}

		return length;
	}
}
