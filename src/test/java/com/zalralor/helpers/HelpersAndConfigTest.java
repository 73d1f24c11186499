/*
 * Unit checks of helpers that need Android classes but no backend: Keys turning string resources
 * into JSON field names, ConfigManager building URLs on the local backend's base, and
 * GraphicsHelper shifting a colour's HSV value and blurring a bitmap. The URLs are only built here
 * and never fetched.
 */
package com.zalralor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalralor.app_518.R;
import com.zalralor.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersAndConfigTest {

	@Test
	public void keysAreTheFieldNamesTheStringsHold() {
		// Keys.get returns the string the resource holds, which is the JSON field name for that
		// key.
		assertEquals("guid", Keys.get(R.string.K_GUID));
		assertEquals("footer_rgba", Keys.get(R.string.FOOTER_RGBA));
	}

	@Test
	public void urlsCarryTheirArgumentsAndLeaveOutEmptyParameters() {
		ConfigManager c = ConfigManager.get();
		String base = "http://127.0.0.1:8518";
		assertEquals(base + "/api/items/category/7", c.getCategorizedSectionUrl("items", "7"));
		// Empty or null arguments drop their query parameter: with "" for both, no "?" is added,
		// and with only the last one set, only "to" appears.
		assertEquals(base + "/api/tours/0/1", c.getToursUrl("0", 1, "", ""));
		assertEquals(base + "/api/tours/3/2?to=2026-01-01", c.getToursUrl("3", 2, null, "2026-01-01"));
		// Spaces in a parameter are form-encoded, so "a b" becomes "a+b".
		assertEquals(base + "/api/locations/0?lat=1.5&category=a+b", c.getLocationsUrl("1.5", null, "0", "a b"));
		assertEquals(base + "/api/favorites/add?device=" + c.getDeviceId() + "&guid=g1", c.getFavoritesUrl("add", "g1"));
		assertEquals(base + "/images/app_80x40.png", c.getApplicationImageUrl(80, 40));
		assertEquals("news", ConfigManager.getSectionForCategory("CategorizedNewsViewController"));
		// A category controller with no section mapped gives null.
		assertNull(ConfigManager.getSectionForCategory("MusicViewController"));
	}

	@Test
	public void hsvChangeMovesTheValueWithinItsRangeAndKeepsAlpha() {
		// 0x99 is 153, so the HSV value is 153/255 = 0.6, and a change of -0.2 should give 0.4.
		int c = Color.argb(128, 0x33, 0x66, 0x99);
		float[] hsv = new float[3];
		Color.colorToHSV(GraphicsHelper.getHsvChange(c, -0.2f), hsv);
		assertEquals(0.4f, hsv[2], 0.01f);
		assertEquals(128, Color.alpha(GraphicsHelper.getHsvChange(c, 0.1f)));
		// The value is clamped: -1 gives black with alpha 128 kept, and +1 gives a value of 1.
		assertEquals(Color.argb(128, 0, 0, 0), GraphicsHelper.getHsvChange(c, -1f));
		Color.colorToHSV(GraphicsHelper.getHsvChange(c, 1f), hsv);
		assertEquals(1f, hsv[2], 0.001f);
	}

	@Test
	public void blurGivesTheAskedSizeAndAveragesNeighbours() {
		Bitmap src = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.WHITE);
		src.setPixel(5, 5, Color.BLACK);
		Bitmap out = GraphicsHelper.blur(App.get(), src, 1, 10, 8, 0, 2);
		assertEquals(10, out.getWidth());
		assertEquals(8, out.getHeight());
		// One black pixel among nine white ones averages to 255*8/9, which is 226 in integer math.
		int grey = Color.red(out.getPixel(5, 3));
		assertEquals(255 * 8 / 9, grey);
	}
}
