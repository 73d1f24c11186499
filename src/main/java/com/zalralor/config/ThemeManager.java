/*
 * Reads theme colours and background URLs from the config each time they are asked for, and builds
 * action bar drawables from the navigation bar colour.
 */
package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonElement;
import com.zalralor.app_518.R;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.helpers.Keys;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme part of the config: colours ("#RRGGBB" or "#AARRGGBB") and background images.
 */
public class ThemeManager {
	private static final ThemeManager INSTANCE = new ThemeManager();
	public static final DrawableFactory FACTORY = new DrawableFactory();

	public static ThemeManager get() {
		return INSTANCE;
	}

	public int getColor(int keyId) {
		// Throws if the theme section or the key is missing, or if the value is not a colour that
		// Color.parseColor accepts.
		return Color.parseColor(ConfigManager.get().getConfig().getAsJsonObject("theme").get(Keys.get(keyId)).getAsString());
	}

	public List<String> getBackgroundUrls() {
		List<String> urls = new ArrayList<String>();
		// URLs stay in config order.
		for (JsonElement e : ConfigManager.get().getConfig().getAsJsonArray("backgrounds")) urls.add(e.getAsString());
		return urls;
	}

	public static class DrawableFactory {
		/**
		 * The navigation bar's colour, at BG_ALPHA opacity when translucent.
		 */
		public Drawable newActionBarBackground(boolean translucent) {
			// Each call makes a new drawable, so setting its alpha leaves other bars untouched.
			ColorDrawable d = new ColorDrawable(INSTANCE.getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
			if (translucent) d.setAlpha(BaseDetailMvpActivity.BG_ALPHA);
			return d;
		}
	}
}
