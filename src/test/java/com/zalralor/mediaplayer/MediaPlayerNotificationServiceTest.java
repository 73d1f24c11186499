/*
 * Tests the media player's notification: MediaPlayerService plays songs and
 * MediaPlayerNotificationService shows a foreground notification with track, artist, thumbnail and
 * control buttons. Setup builds both services from the start requests HomeActivity makes,
 * registers the stub songs with ShadowMediaPlayer and streams the first two, then waits until the
 * notification and its thumbnail exist. press() clicks a button in the inflated big view and hands
 * the resulting service intent to the notification service, because Robolectric only records such
 * starts. Checks go through the MediaPlayerHelper facade and the notification found by
 * TAG.hashCode().
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalralor.app_518.R;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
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
import java.time.Duration;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNotificationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;
	private ServiceController<MediaPlayerService> player;
	private ServiceController<MediaPlayerNotificationService> controller;
	/**
	 * The helper talks to the service the test built, so its state reflects that player.
	 */
	private final MediaPlayerHelper helper = new MediaPlayerHelper();
	private final List<DataRow> songs = new ArrayList<DataRow>();

	/** The app starts the player from HomeActivity, and the player starts the notification service. */
	@Before
	public void setUp() throws Exception {
		server = new BackendServer(BackendServer.PORT, new File("stubs/content"));
		server.start();
		PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The first recorded start is the player and the second the notification service; only
		// create() runs here, and press() later delivers each command.
		player = Robolectric.buildService(MediaPlayerService.class, shadowOf(app).getNextStartedService()).create();
		controller = Robolectric.buildService(MediaPlayerNotificationService.class, shadowOf(app).getNextStartedService()).create();
		for (JsonElement e : new JsonParser().parse(new FileReader("stubs/content/api/music/0.json")).getAsJsonObject().getAsJsonArray("data")) {
			DataRow row = new DataRow(e.getAsJsonObject());
			songs.add(row);
			// Each song is registered as 60000 ms long with a 100 ms preparation delay, so the
			// shadow player can prepare its URL.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row.getValue(R.string.K_MUSIC_URL)), new ShadowMediaPlayer.MediaInfo(60000, 100));
		}
		helper.startStreamingList(songs.subList(0, 2));
		// Waiting for a BitmapDrawable thumbnail means every test starts with the notification
		// fully drawn.
		until(() -> notification() != null && thumbnail(view()) instanceof BitmapDrawable);
	}

	@After
	public void tearDown() {
		controller.destroy();
		player.destroy();
		server.stop();
	}

	private static void until(BooleanSupplier done) throws Exception {
		// Up to 300 rounds of 10 ms sleep plus 100 ms of looper time, which allows for both real
		// background work and posted delays.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	private Notification notification() {
		// The notification id is TAG.hashCode(); the result is null once the notification is
		// cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(MediaPlayerNotificationService.TAG.hashCode());
	}

	private View view() {
		// Inflates the big content view afresh on each call, so it shows the latest posted
		// notification.
		return notification().bigContentView.apply(app, new FrameLayout(app));
	}

	private static Object thumbnail(View v) {
		return ((ImageView) v.findViewById(R.id.thumbnail)).getDrawable();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks a button of the notification and hands the service the intent it sends. */
	private void press(int button) {
		// Robolectric records the service start from the button's pending intent without running
		// it, so the intent is delivered by hand.
		view().findViewById(button).performClick();
		Intent sent = shadowOf(app).getNextStartedService();
		controller.withIntent(sent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playingAListPutsUpTheSongsForegroundNotification() {
		View v = view();
		assertEquals("First song", text(v, R.id.track));
		assertEquals("The Band", text(v, R.id.artist));
		// The ticker reads "Now playing" followed by track, a dash and artist.
		assertEquals("Now playing First song - The Band", notification().tickerText.toString());
		// Next is shown because a second song follows, and play is hidden while playing.
		assertEquals(View.VISIBLE, v.findViewById(R.id.next_button).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.play_button).getVisibility());
		assertEquals(MediaPlayerNotificationService.TAG.hashCode(), shadowOf(controller.get()).getLastForegroundNotificationId());
		// Tapping the notification opens the detail screen with the guid, artist and song extras
		// it expects.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MusicDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("song1", tap.getStringExtra("guid"));
		assertEquals("The Band", tap.getStringExtra("artist"));
		assertEquals("First song", tap.getStringExtra("song"));
	}

	@Test
	public void eachButtonDoesWhatItSays() throws Exception {
		// forward_plus moves 20000 ms to 30000 ms, and forward_minus moves back by the same 10000
		// ms.
		helper.seek(20000);
		shadowOf(Looper.getMainLooper()).idle();
		press(R.id.forward_plus);
		assertEquals(30000, helper.getProgress());
		press(R.id.forward_minus);
		assertEquals(20000, helper.getProgress());
		// While paused, the play and pause buttons swap visibility.
		press(R.id.pause_button);
		assertTrue(helper.isPaused());
		assertEquals(View.VISIBLE, view().findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, view().findViewById(R.id.pause_button).getVisibility());
		press(R.id.play_button);
		assertTrue(helper.isPlaying());
		press(R.id.next_button);
		until(() -> helper.isPlaying() && "Second song".equals(text(view(), R.id.track)));
		// The second song is the last in the list, so next is hidden.
		assertEquals(View.GONE, view().findViewById(R.id.next_button).getVisibility());
		press(R.id.cancel_button);
		assertTrue(helper.isPaused());
		// The second song's thumbnail, loaded after the cancel, puts nothing back.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
	}

	@Test
	public void withoutAMusicSectionATapOpensHome() throws Exception {
		// With no music section, a fresh start of streaming makes the tap open HomeActivity
		// instead of the detail screen.
		PreferenceManager.get().setBoolean("has_music_section", false);
		player.get().startStreaming();
		until(() -> HomeActivity.class.getName().equals(shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName()));
	}

	@Test
	public void aLostNetworkRemovesTheNotification() {
		// A null active network plus the connectivity broadcast removes the notification, ends
		// foreground mode and stops playback.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		assertFalse(helper.isPlaying());
	}
}
