/*
 * Wraps a single MediaPlayer for the module. initPlayer picks the source, swapping an http path
 * for its cached file when one exists, and prepares it asynchronously. onPrepared then answers
 * that call with status true and the duration, or onError answers it with status false. play,
 * pause, stop and setCurrent do nothing until mPrepared is set. Every state change goes through
 * setState, which also starts or cancels the position task on the main looper. scan only reads the
 * device's media store and touches no player state.
 */
package com.dorrobex.audioplayer;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One MediaPlayer behind the module. Its state goes to UZAudioPlayer.mStateEventListener, and while
 * it plays, the position goes to UZAudioPlayer.mPlayEventListener every 330 ms.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Answered once per source: by onPrepared with status true, or by onError with status false if
	 * preparation never succeeded.
	 */
	private UZModuleContext mInitContext;
	private String mPath;
	private String mState = "idle";
	/**
	 * Set by onPrepared; cleared by any error, reset or release, after which the playback controls
	 * are ignored.
	 */
	private boolean mPrepared;
	/**
	 * Percent of the source buffered: 100 for a local file, otherwise the last value
	 * onBufferingUpdate gave.
	 */
	private int mBufferRatio;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Reposts itself until setState, reset or release removes it; after a seek to 4000 ms, one
	 * second of playing reports 4000, 4330, 4660 and 4990.
	 */
	private Runnable mPlayingTask = new Runnable() {

		@Override
		public void run() {
			JSONObject ret = new JSONObject();
			try {
				ret.put("current", mMediaPlayer.getCurrentPosition());
				ret.put("duration", mMediaPlayer.getDuration());
				if (UZAudioPlayer.mPlayEventListener != null) {
					UZAudioPlayer.mPlayEventListener.success(ret, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reposts even with no listener set, so reports start as soon as one is added.
			mHandler.postDelayed(this, 330);
		}
	};

	/**
	 * An http path with cache on plays from the file UZAudioPlayer downloads it to, once that
	 * file exists.
	 */
	public void initPlayer(UZModuleContext moduleContext, Context context, String cachePath) {
		mInitContext = moduleContext;
		mPath = moduleContext.optString("path");
		if (mPath.startsWith("http") && moduleContext.optBoolean("cache", true)) {
			String cacheFile = cachePath + "/" + cacheName(mPath);
			if (new File(cacheFile).exists()) {
				mPath = cacheFile;
			}
		}
		// Checked after the swap, so a cached file counts as fully buffered.
		mBufferRatio = mPath.startsWith("http") ? 0 : 100;
		// Listeners are set before prepareAsync so that its outcome reaches onPrepared or onError.
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		try {
			mMediaPlayer.setDataSource(mPath);
			mMediaPlayer.prepareAsync();
			setState("buffering");
		} catch (Exception e) {
			// An exception from setDataSource or prepareAsync ends like a failed preparation:
			// status false to the init call and state "error".
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** The MD5 of the URL plus the extension of its last path segment, if any. */
	static String cacheName(String url) {
		String name = String.valueOf(Uri.parse(url).getLastPathSegment());
		return MD5.Md5(url) + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			ret.put("duration", mp.getDuration());
			ret.put("path", mPath);
			mInitContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setState("idle");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setState("finished");
	}

	/** Before the source is prepared, the initPlayer call is answered with status false. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only before preparation, so the init call is answered once; later errors only change the
		// state.
		if (!mPrepared) {
			callBack(mInitContext, "status", false);
		}
		mPrepared = false;
		setState("error");
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferRatio = percent;
	}

	/** After stop or at the end, playback starts from the beginning. */
	public void play() {
		if (mPrepared) {
			mMediaPlayer.start();
			setState("playing");
		}
	}

	public void pause() {
		if (mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			setState("paused");
		}
	}

	public void stop() {
		if (mPrepared) {
			if (mMediaPlayer.isPlaying()) {
				// Pausing instead of MediaPlayer.stop keeps the player prepared, so seekTo(0)
				// works and play restarts without preparing again.
				mMediaPlayer.pause();
			}
			mMediaPlayer.seekTo(0);
			setState("idle");
		}
	}

	public void reset() {
		// mState keeps its last value and no state event is sent.
		mPrepared = false;
		mHandler.removeCallbacks(mPlayingTask);
		mMediaPlayer.reset();
	}

	public void release() {
		mPrepared = false;
		mHandler.removeCallbacks(mPlayingTask);
		mMediaPlayer.release();
	}

	public void setCurrent(UZModuleContext moduleContext) {
		if (mPrepared) {
			// optDouble gives NaN for a missing key and (int) NaN is 0, so without "current" this
			// seeks to the start; 4000.7 becomes 4000 ms.
			mMediaPlayer.seekTo((int) moduleContext.optDouble("current"));
		}
	}

	public void getCurrent(UZModuleContext moduleContext) {
		callBack(moduleContext, "current", mMediaPlayer.getCurrentPosition());
	}

	public void getState(UZModuleContext moduleContext) {
		callBack(moduleContext, "state", mState);
	}

	public void getBufferRatio(UZModuleContext moduleContext) {
		callBack(moduleContext, "ratio", mBufferRatio);
	}

	/** Answers {audios: [{title, artist, albumTitle, url}]}, url being the file's path. */
	public static void scan(UZModuleContext moduleContext, Context context) {
		String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };
		// With no selection or sort order, rows come in the provider's default order.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
		JSONArray audios = new JSONArray();
		try {
			while (cursor.moveToNext()) {
				JSONObject audio = new JSONObject();
				audio.put("title", cursor.getString(0));
				audio.put("artist", cursor.getString(1));
				audio.put("albumTitle", cursor.getString(2));
				audio.put("url", cursor.getString(3));
				audios.put(audio);
			}
			callBack(moduleContext, "audios", audios);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	// Tells the state listener; the playing events run only while the state is playing.
	private void setState(String state) {
		mState = state;
		// Removing the task first keeps a single copy of it when "playing" is set twice, and stops
		// the reports for any other state.
		mHandler.removeCallbacks(mPlayingTask);
		if (state.equals("playing")) {
			// The post runs on the next looper pass, so the first report gives the position at the
			// start.
			mHandler.post(mPlayingTask);
		}
		if (UZAudioPlayer.mStateEventListener != null) {
			callBack(UZAudioPlayer.mStateEventListener, "state", state);
		}
	}

	private static void callBack(UZModuleContext moduleContext, String name, Object value) {
		JSONObject ret = new JSONObject();
		try {
			ret.put(name, value);
			moduleContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
