package com.zalralor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.zalralor.app_518.R;
import com.zalralor.devpackage.profile.ProfileActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BalloonOverlayViewTest {
	/**
	 * The base URL of images served by the stub backend.
	 */
	private static final String IMAGES = "http://127.0.0.1:8518/images/";
	private BackendServer server;
	private Activity activity;
	/**
	 * JUnit makes a new instance per test, so the count starts at 0 in each test.
	 */
	private int shown;

	@Before
	public void setUp() throws Exception {
		server = new BackendServer(BackendServer.PORT, new File("stubs/content"));
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A marker whose delegate answers title and snippet and counts showInfoWindow calls. */
	private Marker marker(String title, String snippet) {
		// Any other delegate method returns null, so only these three may be called on the stub; a
		// method with a primitive return would fail on the null.
		return new Marker((zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class<?>[] {zzt.class},
				(p, m, a) -> m.getName().equals("getTitle") ? title : m.getName().equals("getSnippet") ? snippet
						: m.getName().equals("showInfoWindow") ? (Object) shown++ : null));
	}

	/** Glide's results land on the main looper. */
	private static void idleUntil(BooleanSupplier done) {
		// Runs up to 200 rounds of idling plus 25 ms of sleep, and asserts nothing itself; callers
		// check the result afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Utils.sleep(25);
		}
	}

	private static String text(View v, int id) {
		TextView t = v.findViewById(id);
		// A hidden field reads as null, so the tests can check visibility and text in one
		// assertion.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void userBalloonShowsTheMarkerLoadsTheAvatarAndOpensTheProfile() {
		JsonObject json = new JsonObject();
		json.addProperty("profile_image", IMAGES + "attendee1.png");
		json.addProperty("device_id", "dev1");
		json.addProperty("nickname", "Ana");
		BalloonOverlayView view = new BalloonOverlayView(activity, 5);
		view.setData(marker("Ana", "Lyon"), new DataRow(json));
		assertEquals("Ana", text(view, R.id.balloon_item_title));
		assertEquals("Lyon", text(view, R.id.balloon_item_snippet));
		ImageView avatar = view.findViewById(R.id.avatar);
		idleUntil(() -> avatar.getDrawable() != null);
		assertNotNull(avatar.getDrawable());
		// Loading the avatar asks the marker to redraw its info window exactly once.
		assertEquals(1, shown);

		avatar.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The profile screen built from the captured intent shows the row's nickname and
		// device_id.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals("Ana", text(profile.getWindow().getDecorView(), R.id.nickname));
		assertEquals("dev1", text(profile.getWindow().getDecorView(), R.id.device_id));

		// Reusing the balloon with an empty row clears the old avatar and removes its click
		// listener, so the previous user's profile cannot be opened.
		view.setData(marker("Bo", ""), new DataRow(new JsonObject()));
		assertNull(avatar.getDrawable());
		assertFalse(avatar.hasOnClickListeners());
	}

	@Test
	public void locationBalloonReadsItsSnippetJsonAndRedrawsOnFirstImageOnly() {
		LocationsBalloonOverlayView view = new LocationsBalloonOverlayView(activity, 5, false);
		// The snippet is parsed as JSON: its title replaces the marker's title "raw", and the
		// snippet field is hidden.
		view.setData(marker("raw", "{\"title\":\"Club\",\"imgurl\":\"" + IMAGES + "pin_club.png\"}"));
		assertEquals("Club", text(view, R.id.balloon_item_title));
		assertNull(text(view, R.id.balloon_item_snippet));
		ImageView icon = view.findViewById(R.id.avatar);
		idleUntil(() -> icon.getDrawable() != null);
		assertEquals(1, shown);
		view.setData(marker("raw", "{\"title\":\"Hall\",\"imgurl\":\"" + IMAGES + "pin_hall.png\"}"));
		// New data clears the old icon at once, before the new one loads.
		assertNull(icon.getDrawable());
		idleUntil(() -> icon.getDrawable() != null);
		assertNotNull(icon.getDrawable());
		// The second image loads, but shown stays 1, because only the first image redraws the
		// window.
		assertEquals(1, shown);
	}

	@Test
	public void emptyFieldsAndAZeroIconUrlHideTheirViews() {
		BalloonOverlayView user = new BalloonOverlayView(activity, 5);
		user.setData(marker("", null), new DataRow(new JsonObject()));
		assertNull(text(user, R.id.balloon_item_title));
		assertNull(text(user, R.id.balloon_item_snippet));
		assertFalse(user.findViewById(R.id.avatar).hasOnClickListeners());

		// Both an empty icon URL and "0" count as no icon, so the icon view is GONE and no redraw
		// is ever asked for.
		for (String url : new String[] {"", "0"}) {
			LocationsBalloonOverlayView location = new LocationsBalloonOverlayView(activity, 5, false);
			location.setData(marker("t", "{\"title\":\"\",\"imgurl\":\"" + url + "\"}"));
			assertNull(text(location, R.id.balloon_item_title));
			assertEquals(View.GONE, location.findViewById(R.id.avatar).getVisibility());
		}
		assertEquals(0, shown);
	}
}
