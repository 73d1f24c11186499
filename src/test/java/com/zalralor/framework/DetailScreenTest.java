/*
 * Tests that drive MusicDetailActivity under Robolectric against a local BackendServer, which
 * serves files from stubs/content and is started before and stopped after every test. Each test
 * opens the screen with an intent from song(), then pumps the main looper through await() until
 * image loads and backend replies have landed. The checks cover the app bar's theming as it
 * collapses and expands, a second intent reaching the open screen, the action panel switches read
 * from ConfigManager's config, and favorite and like toggles that round-trip through the backend.
 * They also cover the comments tab and where activity results are routed.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.BackendServer;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.JsonObject;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.zalralor.app_518.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.TwitterHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The detail screen as the app opens it: MusicDetailActivity with a song's extras. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
	/**
	 * Each test gets a fresh server from startBackend, so backend state written by one test, such
	 * as likes or favorites, is built from the stub files again for the next.
	 */
	private BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = new BackendServer(BackendServer.PORT, new File("stubs/content"));
		server.start();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/**
	 * The artist is always "The Band" and the title is "Song " plus the guid, so open("live1") is
	 * expected to show "Song live1" in the toolbar title.
	 */
	private static Intent song(String guid) {
		return new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
				.putExtra("guid", guid).putExtra("artist", "The Band").putExtra("song", "Song " + guid);
	}

	/**
	 * setup() runs the activity through create, start and resume, so views and the first loads are
	 * already under way when the test gets the activity.
	 */
	private static MusicDetailActivity open(String guid) {
		return Robolectric.buildActivity(MusicDetailActivity.class, song(guid)).setup().get();
	}

	/**
	 * Polls up to 300 times, each time advancing the main looper's clock by 20 ms and sleeping 10
	 * ms of real time so background threads can post their results. That gives at most about 6 s
	 * of looper time, and the final assertTrue fails the test if the condition never held.
	 */
	private static void await(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Reads the colour for a config key from ThemeManager, so expectations follow whatever theme
	 * is loaded rather than fixed values.
	 */
	private static int color(int key) {
		return ThemeManager.get().getColor(key);
	}

	/**
	 * True only when the toolbar background is a ColorDrawable of exactly bg and the navigation
	 * icon's filter equals a freshly built SRC_IN filter of icons, which compares both the colour
	 * and the mode.
	 */
	private static boolean toolbarIs(MusicDetailActivity a, int bg, int icons) {
		return a.toolbar.getBackground() instanceof ColorDrawable && ((ColorDrawable) a.toolbar.getBackground()).getColor() == bg
				&& new PorterDuffColorFilter(icons, PorterDuff.Mode.SRC_IN).equals(a.toolbar.getNavigationIcon().getColorFilter());
	}

	/** Glide's jobs outlive a test: its image (live1's) is loaded by no other test. */
	@Test
	public void opensWithTheSongsExtrasAThemedAppBarThatCollapsesAndTheFeedsThumbnail() {
		MusicDetailActivity a = open("live1");
		int bar = color(R.string.K_NAVIGATION_BAR_BG_COLOR);
		// The collapsing toolbar keeps the navigation bar colour's red, green and blue channels
		// but takes its alpha from BaseDetailMvpActivity.BG_ALPHA.
		assertEquals(Color.argb(BaseDetailMvpActivity.BG_ALPHA, Color.red(bar), Color.green(bar), Color.blue(bar)), ((ColorDrawable) a.collapsingToolBar.getBackground()).getColor());
		assertEquals(color(R.string.K_HEADER_TITLE_COLOR), a.titleTV.getCurrentTextColor());
		assertEquals("The Band", a.descriptionTV.getText().toString());
		TextView title = a.toolbar.findViewById(R.id.toolbar_title);
		assertEquals("Song live1", title.getText().toString());
		// While the bar is expanded, the toolbar is transparent and its icons use the action panel
		// icon colour.
		assertTrue(toolbarIs(a, Color.TRANSPARENT, color(R.string.K_ACTION_PANEL_ICON_COLOR)));
		// The thumbnail and the app bar background both come from Glide, so the test waits for
		// them; the feed's extra info is checked only after that wait.
		await(() -> a.thumbnailIV.getDrawable() != null && a.appBarLayout.getBackground() instanceof GlideDrawable);
		assertEquals("About Live radio", a.additionalInfoTV.getText().toString());

		View backdrop = a.findViewById(R.id.fading_backdrop);
		// Collapsing fades the title in to alpha 1, gives the toolbar the navigation bar colours
		// and makes the backdrop fully opaque (255).
		a.expandAppbarLayout(false);
		await(() -> title.getAlpha() == 1f && toolbarIs(a, bar, color(R.string.K_NAVIGATION_BAR_ICON_COLOR)));
		assertEquals(View.VISIBLE, backdrop.getVisibility());
		assertEquals(255, backdrop.getBackground().getAlpha());
		// Expanding reverses each of these: the title goes back to alpha 0, the toolbar to
		// transparent and the backdrop to alpha 0.
		a.expandAppbarLayout(true);
		await(() -> title.getAlpha() == 0f && toolbarIs(a, Color.TRANSPARENT, color(R.string.K_ACTION_PANEL_ICON_COLOR)));
		assertEquals(0, backdrop.getBackground().getAlpha());

		a.thumbnailIV.performClick();
		// Robolectric records started activities without launching them, so the test builds
		// PhotoViewActivity itself from the captured intent.
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8518/images/live1.png", photo.getStringExtra("thumbnail"));
		// The photo screen's root content view holds the title TextView at child 0 and the image
		// at child 1.
		ViewGroup shown = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get()
				.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Song live1", ((TextView) shown.getChildAt(0)).getText().toString());
		await(() -> ((ImageView) shown.getChildAt(1)).getDrawable() != null);
	}

	/**
	 * The notification's tap for the next song reaches the screen on top (SINGLE_TOP). Android
	 * builds a screen again with the intent it holds last; Robolectric's recreate takes its
	 * controller's, so the test hands that over.
	 */
	@Test
	public void anotherSongsIntentOnTheScreenOnTopShowsThatSong() throws Exception {
		ActivityController<MusicDetailActivity> c = Robolectric.buildActivity(MusicDetailActivity.class, song("song1")).setup();
		// The second intent arrives while the screen built with song1 is still open.
		c.newIntent(song("song2"));
		// ComponentController keeps its own private intent; setting it to the activity's current
		// intent makes any recreate by the controller use song2's extras, as the platform would.
		Field intent = ComponentController.class.getDeclaredField("intent");
		intent.setAccessible(true);
		intent.set(c, c.get().getIntent());
		// Idling runs whatever the new intent queued on the main looper before the title is read.
		shadowOf(Looper.getMainLooper()).idle();
		MusicDetailActivity a = c.get();
		assertEquals("Song song2", a.titleTV.getText().toString());
		await(() -> "About Second song".equals(a.additionalInfoTV.getText().toString()));
	}

	/**
	 * The panel's children are compared in order, so a check fails if a button is missing, extra
	 * or moved.
	 */
	private static void assertPanel(MusicDetailActivity a, View... buttons) {
		List<View> shown = new ArrayList<>();
		for (int i = 0; i < a.actionPanel.getChildCount(); i++) shown.add(a.actionPanel.getChildAt(i));
		assertEquals(Arrays.asList(buttons), shown);
	}

	/** The switches are read from the config ConfigManager holds: the shipped one, then with both off. */
	@Test
	public void panelShowsShareOnlyWhenSharingIsOnAndCommentOnlyWhenCommentsAreOn() throws Exception {
		MusicDetailActivity a = open("song1");
		// With the config as loaded, both switches are on and all four buttons show.
		assertPanel(a, a.actionShare, a.actionFavorite, a.actionLike, a.actionComment);
		// getConfig is private; the returned JsonObject is the live config, so screens opened
		// afterwards read the changed properties.
		Method m = ConfigManager.class.getDeclaredMethod("getConfig");
		m.setAccessible(true);
		JsonObject config = (JsonObject) m.invoke(ConfigManager.get());
		config.addProperty("sharing_enabled", false);
		config.addProperty("comments_enabled", false);
		// The finally block sets both switches back to true, the state under which the first
		// assertion passed, because later tests read the same ConfigManager.
		try {
			MusicDetailActivity off = open("song1");
			assertPanel(off, off.actionFavorite, off.actionLike);
			// With comments off, the tab layout ends up with no tabs at all.
			assertEquals(0, off.tabLayout.getTabCount());
		} finally {
			config.addProperty("sharing_enabled", true);
			config.addProperty("comments_enabled", true);
		}
	}

	private static String read(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream())) {
			// The \A delimiter matches only the start of input, so next() returns the whole body
			// as one token; an empty body makes next() throw.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void favoriteStartsFromTheStoredFlagAndTogglesAtTheBackend() throws Exception {
		// The key is used exactly as it stands; it is stored as true before the screen opens, so
		// the button starts selected.
		String key = "favortie_MusicViewController_song2";
		PreferenceManager.get().setBoolean(key, true);
		MusicDetailActivity a = open("song2");
		assertTrue(a.actionFavorite.isSelected());
		// Each tap flips the selection only after the backend replies, and it writes the new value
		// under the same preference key.
		a.actionFavorite.performClick();
		await(() -> !a.actionFavorite.isSelected());
		assertFalse(PreferenceManager.get().getBoolean(key));
		a.actionFavorite.performClick();
		await(() -> a.actionFavorite.isSelected());
		assertTrue(PreferenceManager.get().getBoolean(key));
		// Asking the backend's "index" favorites endpoint shows the final toggle reached the
		// server and not only the local preference.
		assertTrue(read(ConfigManager.get().getFavoritesUrl("index", "song2")).contains("\"favorite\":true"));
	}

	@Test
	public void likeCountComesFromTheBackendAndATapChangesIt() throws Exception {
		// A like from another device makes the stored count 1 before the screen opens; this
		// device's tap raises it to 2 and selects the button.
		read("http://127.0.0.1:8518/api/likes/like?device=other&guid=song1");
		MusicDetailActivity a = open("song1");
		// The like button's second child is the counter text.
		TextView counter = (TextView) a.actionLike.getChildAt(1);
		await(() -> "1".equals(counter.getText().toString()));
		assertFalse(a.actionLike.isSelected());
		a.actionLike.performClick();
		await(() -> "2".equals(counter.getText().toString()) && a.actionLike.isSelected());
	}

	@Test
	public void commentButtonOpensTheCommentsTabWithKeyboardAndAPostReloadsListAndCount() {
		MusicDetailActivity a = open("song1");
		// The comments fragment is found by its tab title, and its list starts out empty.
		Fragment comments = ((TabPagerAdapter) a.viewPager.getAdapter()).getFragmentByTitle("COMMENTS");
		ListView list = comments.getView().findViewById(R.id.comments_list);
		await(() -> list.getCount() == 0);
		// Tab 0's view is deselected first, so the next assertion proves that the comment button
		// is what selected it.
		a.tabLayout.getTabAt(0).getCustomView().setSelected(false);
		a.actionComment.performClick();
		assertTrue(a.tabLayout.getTabAt(0).getCustomView().isSelected());
		EditText input = comments.getView().findViewById(R.id.comment_input);
		// The tap also focuses the input and shows the soft keyboard, which is read from the
		// shadow InputMethodManager.
		assertTrue(input.hasFocus());
		assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		input.setText("Great song");
		// Sending reloads the list to one item and the counter to "1", which also makes the
		// counter visible.
		comments.getView().findViewById(R.id.comment_send).performClick();
		TextView counter = (TextView) a.actionComment.getChildAt(1);
		await(() -> list.getCount() == 1 && "1".equals(counter.getText().toString()));
		assertEquals("Great song", list.getItemAtPosition(0));
		assertEquals(View.VISIBLE, counter.getVisibility());
	}

	@Test
	public void requestCode140GoesToTwitterAndOthersToTheResultBus() {
		MusicDetailActivity a = open("song1");
		// Request code 140 goes to TwitterHelper, which logs under its TAG, and nothing is posted
		// to ActivityResultBus.
		a.onActivityResult(140, Activity.RESULT_OK, null);
		assertFalse(ShadowLog.getLogsForTag(TwitterHelper.TAG).isEmpty());
		assertNull(ActivityResultBus.getInstance().poll());
		// Any other code, such as 7, is posted to the bus with its request code kept.
		a.onActivityResult(7, Activity.RESULT_CANCELED, null);
		assertEquals(7, ActivityResultBus.getInstance().poll().requestCode);
	}
}
