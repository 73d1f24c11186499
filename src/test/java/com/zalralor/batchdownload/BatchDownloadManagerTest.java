/*
 * Robolectric tests that start a real local BackendServer serving stubs/content and wrap its
 * handler to record every path and inject failures or empty feeds. They then drive
 * BatchDownloadManager through HomeActivity or directly. awaitEnd polls the one notification with
 * id TAG.hashCode(), idling the main looper between polls, until it shows the finished or
 * interrupted text. Assertions then check request counts, what DataAccess holds on disk and the
 * batchDownloadFinished preference. Each test starts the server itself, and tearDown stops it so
 * the next test can bind the same port.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.zalralor.app_518.R;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.App;
import com.zalralor.helpers.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadManagerTest {
	/**
	 * Base of every URL asserted on disk. Request paths recorded by the server are appended to it.
	 */
	private static final String SERVER = "http://127.0.0.1:8518";
	private static final File CONTENT = new File("stubs/content");

	/**
	 * Synchronized because the server adds to it from its own threads while the test thread reads
	 * it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Paths the server fails, and how many times each may still fail. */
	private final List<String> failing = Collections.synchronizedList(new ArrayList<String>());
	/** Paths the server answers with a feed without rows. */
	private final List<String> empty = new ArrayList<String>();
	private BackendServer server;
	/**
	 * Every distinct notification text awaitEnd has seen, so a test can check the messages shown
	 * before the end.
	 */
	private final Set<String> notices = new HashSet<String>();
	/**
	 * Set once any notification carried a progress value above zero.
	 */
	private boolean progressShown;

	private void startServer() throws IOException {
		server = new BackendServer(BackendServer.PORT, CONTENT) {
			@Override protected void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				requests.add(path);
				// remove drops one occurrence per request, so a path listed twice fails twice and
				// passes on the third request.
				if (failing.remove(path)) ex.sendResponseHeaders(500, -1);
				else if (empty.contains(path)) {
					// 11 is the byte length of the body written next, {"data":[]}.
					ex.sendResponseHeaders(200, 11);
					ex.getResponseBody().write("{\"data\":[]}".getBytes());
				}
				else super.handle(ex);
			}
		};
		server.start();
	}

	@After
	public void tearDown() {
		// Null when a test failed before its server was built.
		if (server != null) server.stop();
	}

	private String text(int id) {
		return App.get().getString(id);
	}

	/** Idles the main looper until the run's last notification is up, noting each one seen. */
	private String awaitEnd() throws InterruptedException {
		NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Up to 4000 polls, 50 ms apart, give the run about 200 seconds before the test fails.
		for (int i = 0; i < 4000; i++) {
			// Idling runs the main-thread tasks that background download threads queued, such as
			// callbacks and notification updates. Without it those tasks stay queued.
			shadowOf(Looper.getMainLooper()).idle();
			Notification n = shadowOf(nm).getNotification(BatchDownloadManager.TAG.hashCode());
			if (n != null) {
				String t = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
				notices.add(t);
				progressShown |= n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
				// Returns on the first terminal text, having collected the earlier texts into
				// notices.
				if (t.equals(text(R.string.downloading_content_finished)) || t.equals(text(R.string.downloading_content_interrupted))) return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the batch download did not end");
	}

	/**
	 * Recursively maps every stub file to the URL it is served at: stubs/content/api/music/0.json
	 * becomes SERVER + /api/music/0. Files under audio or stream folders are skipped.
	 */
	private static List<String> contentUrls(File dir) {
		List<String> urls = new ArrayList<String>();
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) urls.addAll(contentUrls(f));
			else if (!f.getPath().contains("/audio/") && !f.getPath().contains("/stream/")) {
				urls.add(SERVER + f.getPath().substring(CONTENT.getPath().length()).replaceAll("\\.json$", ""));
			}
		}
		return urls;
	}

	@Test
	public void homeActivityCachesAllContentAndStoresTheFlag() throws Exception {
		startServer();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Waits up to about 4 seconds for the first request, so the recreate below happens while
		// the run is in progress.
		for (int i = 0; i < 400 && requests.isEmpty(); i++) Thread.sleep(10);
		// A rotation while the run goes on starts no second run.
		home.recreate();

		assertEquals(text(R.string.downloading_content_finished), awaitEnd());
		// A single request for the first feed across both activity instances.
		assertEquals(1, Collections.frequency(requests, "/api/music/0"));
		assertTrue(notices.contains(text(R.string.downloading_all_content)));
		assertTrue(progressShown);
		assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
		List<String> urls = contentUrls(CONTENT);
		// Pins the file count of the stub tree, so adding or removing a stub file means updating
		// this number.
		assertEquals(62, urls.size());
		for (String url : urls) assertTrue(url, DataAccess.isOnDisk(url));
		// The favorites index for this device is cached as well, keyed by ConfigManager's device
		// id.
		assertTrue(DataAccess.isOnDisk(SERVER + "/api/favorites/index?device=" + com.zalralor.config.ConfigManager.get().getDeviceId()));
	}

	@Test
	public void aFeedThatFailsOnceIsRetriedOneThatFailsTwiceLeavesTheFlagUnsetAndAnEmptyDetailEndsItsLevel() throws Exception {
		startServer();
		// song2's detail answers with an empty feed, so song2's image is never fetched while
		// song1's is.
		empty.add("/api/music/detail/song2");
		// music/0 fails once and is retried. photos/0 is listed twice, so both attempts fail and
		// its images stay uncached.
		failing.add("/api/music/0");
		failing.add("/api/photos/0");
		failing.add("/api/photos/0");
		BatchDownloadManager.get().start(Robolectric.buildActivity(HomeActivity.class).get());

		assertEquals(text(R.string.downloading_content_finished), awaitEnd());
		assertEquals(2, Collections.frequency(requests, "/api/music/0"));
		assertTrue(DataAccess.isOnDisk(SERVER + "/images/music_header.png"));
		assertTrue(DataAccess.isOnDisk(SERVER + "/images/song1.png"));
		assertFalse(DataAccess.isOnDisk(SERVER + "/images/song2.png"));
		assertEquals(2, Collections.frequency(requests, "/api/photos/0"));
		assertFalse(DataAccess.isOnDisk(SERVER + "/images/photo1.png"));
		// A feed that never loaded keeps the flag unset, even though the run reports finished.
		assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
	}

	@Test
	public void stopShowsInterruptedFetchesNothingMoreAndALaterStartRunsWhole() throws Exception {
		startServer();
		List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
		// Collects exceptions thrown on background threads so the test can assert there were none.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		BatchDownloadManager.get().start(Robolectric.buildActivity(HomeActivity.class).get());
		// Lets at least three requests through, idling the looper so queued work proceeds, then
		// stops the run midway.
		for (int i = 0; i < 400 && requests.size() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		BatchDownloadManager.get().stop();

		assertEquals(text(R.string.downloading_content_interrupted), awaitEnd());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Joins the manager's threads, whose names start with TAG, so no late request arrives
			// after seen is taken.
			if (t.getName().startsWith(BatchDownloadManager.TAG)) t.join(10000);
		}
		int seen = requests.size();
		// Half a second with no new request shows nothing more was fetched.
		Thread.sleep(500);
		assertEquals(seen, requests.size());
		// Far fewer than a full run's requests, so stop really cut the run short.
		assertTrue(seen < 10);
		assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
		// On Android an uncaught exception in any thread ends the app.
		assertTrue(uncaught.toString(), uncaught.isEmpty());
		Thread.setDefaultUncaughtExceptionHandler(null);

		// Started again, the run counts its ids and work from zero.
		((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The old notification was cancelled above, so awaitEnd sees only this run's terminal
		// text.
		BatchDownloadManager.get().start(Robolectric.buildActivity(HomeActivity.class).get());
		assertEquals(text(R.string.downloading_content_finished), awaitEnd());
		assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
	}

	@Test
	public void withTheNetworkDownStartDoesNothing() throws Exception {
		startServer();
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, Utils.isNetworkUp reports false.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Gives any started thread time to make a request before the test asserts that none
		// happened.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(requests.isEmpty());
		NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(BatchDownloadManager.TAG.hashCode()));
	}

	@Test
	public void idsCountFromZeroAfterAResetSoALevelFindsItsTransactionByPosition() {
		// Uses up id 0, so only the reset below can bring the next id back to 0.
		Factory.newTransaction("a", Type.Image);
		Factory.resetIdGenerator();
		List<Transaction> level = new ArrayList<Transaction>();
		// A transaction built with an activity name is typed as a data feed.
		level.add(Factory.newTransaction(SERVER + "/api/music/0", "MusicActivity"));
		level.add(Factory.newTransaction(SERVER + "/images/a.png", Type.Image));
		assertEquals(Type.DataFeed, level.get(0).getType());
		// Ids equal list positions 0 and 1, which is how a level finds its transaction.
		for (int i = 0; i < level.size(); i++) assertEquals(i, level.get(i).getId());
	}
}
