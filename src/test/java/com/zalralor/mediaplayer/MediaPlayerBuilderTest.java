/*
 * Checks that MediaPlayerBuilder's drawables take the hue of the config's footer colour and shift
 * only its HSV value: 0.9 for the button and plain backgrounds, 0.5 for the textured one, and a
 * fixed alpha of 170 for the handle. HomeActivity is built first, so the config is loaded before
 * the builder reads it.
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerBuilderTest {

	/** The shipped config's FOOTER_RGBA is #336699: its HSV value is 0.6. */
	private static void assertShade(int color, float value) {
		// Hue 210 is that of the footer colour, and it must survive the value shift within 1
		// degree.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		assertEquals(210f, hsv[0], 1f);
		assertEquals(value, hsv[2], 0.01f);
	}

	@Test
	public void drawablesTakeTheFooterColourOfTheShippedConfig() {
		// The flag is stored before HomeActivity is built, as the other media player tests do.
		PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		Robolectric.buildActivity(HomeActivity.class).setup();

		ShapeDrawable button = MediaPlayerBuilder.newProMediaPlayerButtonBackground();
		assertShade(button.getPaint().getColor(), 0.9f);
		assertShade(MediaPlayerBuilder.newProPlainBackground().getPaint().getColor(), 0.9f);
		assertShade(MediaPlayerBuilder.newProTexturedBackground().getPaint().getColor(), 0.5f);
		assertEquals(170, MediaPlayerBuilder.newMediaPlayerHandle().getAlpha());
	}
}
