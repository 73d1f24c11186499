/*
 * Static helpers with no state. Those that read the system go through the App.get() application
 * context.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalralor.app_518.R;

public class Utils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as down, and so does a network that exists
		// but is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * An interrupt during the sleep is kept on the thread, so loops that check for it still stop.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static int getDeviceWidth() {
		// Measured in physical pixels, not dp.
		return App.get().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getPlaceholderId() {
		return R.drawable.icon;
	}
}
