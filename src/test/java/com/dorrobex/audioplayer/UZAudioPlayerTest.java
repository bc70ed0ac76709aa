/*
 * Robolectric tests that call UZAudioPlayer's jsmethod_ entry points by reflection and keep one
 * list of answers per call. ShadowMediaPlayer gives every source a 10000 ms duration, and a local
 * HttpServer serves the 50000-byte AUDIO for network paths. The main looper only moves when a test
 * idles it, so onPrepared and the playing reports appear at chosen points. waitFor also sleeps,
 * giving download threads time to work. The last tests drive DownloadUtil directly through a
 * latch-based listener.
 */
package com.dorrobex.audioplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UZAudioPlayerTest {

	/**
	 * Durations come from the media info provider, so only the length of this array is checked.
	 */
	private static final byte[] AUDIO = new byte[50000];
	private final Context context = RuntimeEnvironment.getApplication();
	private final UZAudioPlayer module = new UZAudioPlayer(new UZWebView(context));
	/**
	 * Filled by the create listener, so onCleanReleasesThePlayer can check the state of the first
	 * player made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private HttpServer server;
	private String url;
	private File file;
	private String local;

	@Before
	public void setUp() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches every path without a longer match, so /song.mp3 and /song both
		// get AUDIO, while /missing answers 404 with no body.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		file = new File(context.getFilesDir(), "a.mp3");
		Files.write(file.toPath(), AUDIO);
		local = "{'path':'" + file + "'}";
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The listeners are static and outlive the module, so each test must start with none.
		UZAudioPlayer.mStateEventListener = UZAudioPlayer.mBufferEventListener = UZAudioPlayer.mPlayEventListener = null;
	}

	/** Calls jsmethod_<method> as the engine does, and collects its answers. */
	private List<JSONObject> call(String method, String params) throws Exception {
		// Thread-safe, since answers may arrive from download threads while the test thread reads
		// the list.
		List<JSONObject> answers = new CopyOnWriteArrayList<>();
		UZAudioPlayer.class.getMethod("jsmethod_" + method, UZModuleContext.class)
				.invoke(module, new UZModuleContext(params, answers::add));
		return answers;
	}

	private List<JSONObject> load() throws Exception {
		List<JSONObject> answers = call("initPlayer", local);
		// Lets the posted preparation run, so the init answer is present on return.
		idle(10);
		return answers;
	}

	private Object answer(String method, String name) throws Exception {
		return call(method, "{}").get(0).get(name);
	}

	private static List<Object> values(List<JSONObject> answers, String name) {
		return answers.stream().map(answer -> answer.opt(name)).collect(Collectors.toList());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s, each both sleeping for real threads and
		// advancing the looper.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void initPlayerLoadsALocalFile() throws Exception {
		// Added before loading so that the "buffering" sent by initPlayer is caught.
		List<JSONObject> states = call("addEventListener", "{'name':'state'}");
		List<JSONObject> answers = load();
		assertEquals(true, answers.get(0).get("status"));
		assertEquals(10000, answers.get(0).get("duration"));
		assertEquals(file.getPath(), answers.get(0).get("path"));
		assertEquals(asList("buffering", "idle"), values(states, "state"));
	}

	@Test
	public void initPlayerCachesANetworkUrlAndClearCacheRemovesIt() throws Exception {
		String params = "{'path':'" + url + "','cache':true}";
		List<JSONObject> buffering = call("addEventListener", "{'name':'buffering'}");
		// No cached file exists yet, so the first init plays the URL itself.
		assertEquals(url, waitForPath(call("initPlayer", params)));
		assertEquals(0, answer("getBufferRatio", "ratio"));
		// A buffering event with expected 0 is taken as the end of a download; the first event
		// must carry a positive expected and a speed.
		waitFor(() -> values(buffering, "expected").contains(0));
		assertTrue(buffering.get(0).getDouble("expected") > 0 && buffering.get(0).has("speed"));
		assertEquals(AUDIO.length, buffering.get(buffering.size() - 1).getLong("received"));

		// With the download on disk, the second init plays the cached file, named by the URL's MD5
		// plus .mp3.
		File cached = new File(waitForPath(call("initPlayer", params)));
		assertEquals(MD5.Md5(url) + ".mp3", cached.getName());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.Md5("abc"));
		assertEquals(100, answer("getBufferRatio", "ratio"));
		// This init is still expected to run a second download to its end.
		waitFor(() -> Collections.frequency(values(buffering, "expected"), 0) == 2);
		assertArrayEquals(AUDIO, Files.readAllBytes(cached.toPath()));
		// Shrinking the cached file to one byte shows whether the later downloads overwrite it.
		Files.write(cached.toPath(), new byte[1]);
		call("initPlayer", params.replace("true", "false"));
		waitFor(() -> Collections.frequency(values(buffering, "expected"), 0) == 3);
		// Without an extension, the download is expected under the bare MD5 name.
		String plain = url.replace(".mp3", "");
		call("initPlayer", "{'path':'" + plain + "','cache':true}");
		waitFor(() -> new File(cached.getParent(), MD5.Md5(plain)).length() == AUDIO.length);
		// Still one byte: neither the cache-off download nor the extensionless one wrote over this
		// file.
		assertEquals(1, cached.length());

		call("clearCache", "{}");
		assertFalse(cached.getParentFile().exists());
	}

	private static String waitForPath(List<JSONObject> answers) throws Exception {
		waitFor(() -> !answers.isEmpty());
		return answers.get(0).getString("path");
	}

	@Test
	public void playPauseAndStopChangeTheState() throws Exception {
		load();
		List<JSONObject> states = call("addEventListener", "{'name':'state'}");
		call("play", "{}");
		assertEquals("playing", answer("getState", "state"));
		call("pause", "{}");
		call("stop", "{}");
		call("play", "{}");
		// 11 s passes the 10 s duration; since stop rewound to 0, the second play runs to the end
		// and completes.
		idle(11000);
		assertEquals(asList("playing", "paused", "idle", "playing", "finished"), values(states, "state"));
		assertEquals("finished", answer("getState", "state"));
	}

	@Test
	public void setCurrentSeeksAndPlayingEventsFollowPlayback() throws Exception {
		load();
		List<JSONObject> playing = call("addEventListener", "{'name':'playing'}");
		call("setCurrent", "{'current':4000}");
		// Lets the shadow player finish the seek before the position is read.
		idle(10);
		assertEquals(4000, answer("getCurrent", "current"));
		call("play", "{}");
		idle(1000);
		call("pause", "{}");
		idle(1000);
		// Reports fall at 0, 330, 660 and 990 ms of the first idle, giving 4000 plus each; the
		// next, due at 1320 ms, comes after pause and never runs.
		assertEquals(asList(4000, 4330, 4660, 4990), values(playing, "current"));
		assertEquals(10000, playing.get(0).get("duration"));
		call("stop", "{}");
		idle(10);
		assertEquals(0, answer("getCurrent", "current"));
	}

	@Test
	public void setVolumeSetsTheShareOfTheMaximum() throws Exception {
		call("setVolume", "{'volume':0.4}");
		// The volume comes back as the string "0.4", not a number.
		assertEquals("0.4", answer("getVolume", "volume"));
	}

	@Test
	public void onlyTheFirstListenerHearsAndARemovedOneNoMore() throws Exception {
		List<JSONObject> first = call("addEventListener", "{'name':'state'}");
		// A second state listener is expected to be ignored while the first is set.
		List<JSONObject> second = call("addEventListener", "{'name':'state'}");
		load();
		// After removal, the "playing" from the next call reaches neither list.
		call("removeEventListener", "{'name':'state'}");
		call("play", "{}");
		assertEquals(asList("buffering", "idle"), values(first, "state"));
		assertTrue(second.isEmpty());
	}

	@Test
	public void bufferingOfAnEarlierUrlIsIgnored() throws Exception {
		List<JSONObject> buffering = call("addEventListener", "{'name':'buffering'}");
		// Progress for a URL that is not the current one must send no buffering event.
		module.new DownloadListener(url).onProgress(100, 100);
		idle(10);
		assertTrue(buffering.isEmpty());
	}

	@Test
	public void aSourceThatCannotBePreparedAnswersStatusFalse() throws Exception {
		// setDataSource on this path now throws, so the answer comes synchronously from
		// initPlayer's catch, before any idling.
		ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException());
		assertEquals(false, call("initPlayer", local).get(0).get("status"));
		assertEquals("error", answer("getState", "state"));
	}

	@Test
	public void scanAudioLibraryListsTheMediaStore() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, "Song");
		values.put(MediaStore.Audio.Media.ARTIST, "Singer");
		values.put(MediaStore.Audio.Media.ALBUM, "Album");
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
		context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		List<JSONObject> answers = call("scanAudioLibrary", "{}");
		// Waits instead of reading at once, so an answer given after the call returns also passes.
		waitFor(() -> !answers.isEmpty());
		JSONObject audio = answers.get(0).getJSONArray("audios").getJSONObject(0);
		assertEquals("Song Singer Album", audio.getString("title") + " " + audio.getString("artist") + " "
				+ audio.getString("albumTitle"));
		assertTrue(audio.getString("url").endsWith(".mp3"));
	}

	@Test
	public void getAttrAnswersDurationAndLength() throws Exception {
		JSONObject attr = call("getAttr", local).get(0);
		assertEquals(10000, attr.get("duration"));
		// Compared as a long: the file's byte count.
		assertEquals((long) AUDIO.length, attr.get("length"));
		// With no media info, getAttr is expected to answer duration 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		assertEquals(0, call("getAttr", "{'path':'/missing.mp3'}").get(0).get("duration"));
	}

	@Test
	public void onCleanReleasesThePlayer() throws Exception {
		load();
		call("play", "{}");
		module.onClean();
		List<JSONObject> playing = call("addEventListener", "{'name':'playing'}");
		// A second of looper time with no playing reports shows that the task was removed.
		idle(1000);
		assertTrue(playing.isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/**
	 * Callbacks come from the download thread, hence the volatile fields; done counts down on
	 * success or failure, so download() waits for either.
	 */
	private static class Listener implements DownloadUtil.OnDownloadListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile File file;
		volatile int progress;
		volatile Exception failure;

		public void onDownloadSuccess(File file) {
			this.file = file;
			done.countDown();
		}

		public void onDownloading(int progress) {
			this.progress = progress;
		}

		public void onDownloadFailed(Exception e) {
			failure = e;
			done.countDown();
		}
	}

	private Listener download() throws InterruptedException {
		Listener listener = new Listener();
		DownloadUtil.getInstens().download(url, context.getCacheDir() + "/downloads", "song.mp3", listener);
		// Fails after 10 s if neither callback ran.
		assertTrue(listener.done.await(10, TimeUnit.SECONDS));
		return listener;
	}

	@Test
	public void downloadUtilSavesTheFile() throws Exception {
		Listener listener = download();
		assertArrayEquals(AUDIO, Files.readAllBytes(listener.file.toPath()));
		assertEquals(100, listener.progress);
	}

	@Test
	public void downloadUtilReportsAFailureForAnErrorStatusOrWhenNothingListens() throws Exception {
		url = url.replace("song.mp3", "missing");
		assertNotNull(download().failure);
		// With the server down, the connection fails, and that failure must also reach
		// onDownloadFailed.
		server.stop(0);
		assertNotNull(download().failure);
	}
}
