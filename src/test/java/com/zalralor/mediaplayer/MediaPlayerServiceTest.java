/*
 * Tests MediaPlayerService through MediaPlayerHelper, with the service built from the start
 * request HomeActivity makes and the stub songs registered with ShadowMediaPlayer. An observer
 * records every player state and network change in order, and most tests compare that full
 * sequence, so any extra or missing event fails. Timing is driven by until(), which pumps the main
 * looper until a condition holds. Cases covered are list playback with seeking and moving on at
 * the end, the toggle, a buffered live stream, next at the end of the list and loss of the
 * network.
 */
package com.zalralor.mediaplayer;

import static com.zalralor.constants.MediaPlayerStates.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.models.DataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
	private BackendServer server;
	private ServiceController<MediaPlayerService> controller;
	private MediaPlayerHelper helper;
	private final List<DataRow> rows = new ArrayList<>();
	/**
	 * Every state the service reports, in arrival order.
	 */
	private final List<MediaPlayerStates> states = new ArrayList<>();
	/**
	 * Every network change reported, with true meaning the network is up.
	 */
	private final List<Boolean> network = new ArrayList<>();
	private final IMediaPlayerObserver observer = new IMediaPlayerObserver() {
		public void handleStateChanged(MediaPlayerStates s) { states.add(s); }
		public void handleNetworkStateChanged(boolean up) { network.add(up); }
	};

	/** The app starts the service from HomeActivity; Robolectric runs what it asks for. */
	@Before
	public void setUp() throws Exception {
		server = new BackendServer(BackendServer.PORT, new File("stubs/content"));
		server.start();
		PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// HomeActivity's first started service must be the player; the test then creates it and
		// runs its start command itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildService(MediaPlayerService.class, started).create().startCommand(0, 1);
		for (JsonElement e : new JsonParser().parse(new FileReader("stubs/content/api/music/0.json")).getAsJsonObject().getAsJsonArray("data")) {
			rows.add(new DataRow(e.getAsJsonObject()));
		}
		// The songs play from their URLs; the live stream (row 2) only from its buffer.
		for (DataRow song : rows.subList(0, 2)) addMedia(song.getValue(com.zalralor.app_518.R.string.K_MUSIC_URL));
		// The helper and its observer are set up only after the service exists, so states from
		// startup are not recorded.
		helper = new MediaPlayerHelper();
		helper.registerObserver(observer);
	}

	@After
	public void tearDown() {
		helper.unRegisterObserver(observer);
		controller.destroy();
		server.stop();
	}

	private static void addMedia(String source) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void playsAListStartedByTheApp() throws Exception {
		helper.startStreamingList(rows.subList(0, 2));
		until(helper::isPlaying);
		assertEquals("First song", helper.getCurrentTitle());
		assertEquals(2, helper.getPlaylistCount());
		assertTrue(helper.isStreamAlreadyPlaying("song1"));
		assertNotNull(helper.getMediaSessionToken());
		helper.seek(20000);
		idle();
		// rewindPlus moves 20000 ms to 30000 ms, and rewindMinus goes back to 20000 ms, shown as
		// "0:20".
		helper.rewindPlus();
		idle();
		assertEquals(30000, helper.getProgress());
		helper.rewindMinus();
		idle();
		assertEquals("0:20", helper.getElapsedTime());
		assertEquals(30, helper.getProgress(30));
		// Advancing 41 s from about 20 s passes the 60000 ms end, so the first song completes and
		// the second loads, plays and hides next because it is last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		until(() -> helper.isStreamAlreadyPlaying("song2") && helper.isPlaying());
		assertEquals(Arrays.asList(LOADING, PLAYING, SHOW_NEXT, REWIND_PLUS, REWIND_MINUS, COMPLETED, LOADING, PLAYING, HIDE_NEXT), states);
	}

	@Test
	public void toggleStartsWhenIdlePausesAndResumes() throws Exception {
		helper.addPlaylist(rows);
		// From idle the toggle starts the list; a second toggle pauses and a third resumes, which
		// adds PAUSED and then PLAYING.
		helper.togglePlay();
		until(helper::isPlaying);
		helper.togglePlay();
		assertTrue(helper.isPaused());
		helper.togglePlay();
		assertEquals(Arrays.asList(LOADING, PLAYING, SHOW_NEXT, PAUSED, PLAYING), states);
	}

	@Test
	public void liveStreamIsBufferedThenPlaysWithItsShoutCastTitle() throws Exception {
		File buffer = new File(RuntimeEnvironment.getApplication().getCacheDir(), "livestream/live1.mp3");
		// The live stream plays from its cache file, so that path is registered with the shadow
		// player instead of a URL.
		addMedia(buffer.getAbsolutePath());
		helper.startStreaming(rows.get(2));
		// REFRESH_TITLE marks the stream's title metadata arriving; the title then reads artist, a
		// dash and the stream title.
		until(() -> helper.isPlaying() && states.contains(REFRESH_TITLE));
		// Playback starts only after at least BUFFER_BEFORE_PLAY bytes are written to the buffer
		// file.
		assertTrue(buffer.length() >= DownloadThread.BUFFER_BEFORE_PLAY);
		assertTrue(new DownloadThread(RuntimeEnvironment.getApplication(), null, rows.get(2), null).getFd().valid());
		assertEquals("The Band - Live at the Club", helper.getCurrentTitle());
		// A live stream reports 0 progress.
		assertEquals(0, helper.getProgress(30));
	}

	@Test
	public void nextAtTheEndOfTheListStops() throws Exception {
		// Row 1 is the last song, so next finds nothing to play: the state goes to IDLE and there
		// is no current item.
		helper.startStreaming(rows.get(1));
		until(helper::isPlaying);
		helper.next();
		assertEquals(IDLE, helper.getPlayerState());
		assertNull(helper.getCurrentPlayingItem());
		assertEquals(Arrays.asList(LOADING, PLAYING, HIDE_NEXT, IDLE), states);
	}

	@Test
	public void losingTheNetworkWhilePlayingPausesAndTellsObservers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper.startStreamingList(rows);
		until(helper::isPlaying);
		// A null active network plus the broadcast pauses playback and reports false to observers.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(helper.isPaused());
		// A second broadcast with the network still down adds nothing, so only changes are
		// reported.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(Arrays.asList(false), network);
	}
}
