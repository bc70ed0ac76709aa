package com.dorrobex.audioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Plays the engine's part: runs the calls in the file -Dcalls names, one a line, and prints each
 * answer as it comes. A line is "method {json}", "onClean", "wait <ms>" or "media {json}" (a row
 * of the device's media store). Run: mvn -q test -Dtest=ModuleExample -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

	@Test
	public void run() throws Exception {
		// The device's decoder: every source plays for -Dduration ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(Integer.getInteger("duration", 10000), 0));
		UZAudioPlayer module = new UZAudioPlayer(new UZWebView(RuntimeEnvironment.getApplication()));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Split in two at most, so the JSON may hold spaces. A blank line gives an empty name
			// and is skipped.
			String[] call = line.trim().split(" ", 2);
			String params = call.length > 1 ? call[1] : "{}";
			if (call[0].equals("wait")) {
				// Real time lets download threads run. Idling the main looper alongside delivers
				// posted events, such as the 330 ms playing ones.
				for (long end = System.currentTimeMillis() + Long.parseLong(params); System.currentTimeMillis() < end;) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				}
			} else if (call[0].equals("media")) {
				JSONObject row = new JSONObject(params);
				ContentValues values = new ContentValues();
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					values.put(key, row.getString(key));
				}
				RuntimeEnvironment.getApplication().getContentResolver()
						.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else if (call[0].equals("onClean")) {
				module.onClean();
			} else if (!call[0].isEmpty()) {
				// Answers to addEventListener print under the event's name, all others under the
				// method's.
				String name = call[0].equals("addEventListener") ? new JSONObject(params).optString("name") : call[0];
				// A name with no matching jsmethod_ method throws and ends the run.
				UZAudioPlayer.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module,
						new UZModuleContext(params, ret -> System.out.println(name + " " + ret)));
			}
		}
	}
}
