/*
 * Builds screen names from controller names and writes each tracked event as one debug log line
 * through L.d.
 */
package com.zalralor.ga;

import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;

/**
 * The app's analytics events. Stand-in: the analytics service is not rebuilt, so each event is
 * only logged.
 */
public class GATrackingHelper {
	public static final String TAG = GATrackingHelper.class.getName();

	/**
	 * "MusicViewController" gives the screen "Music detail".
	 */
	public static GAScreen getDetailScreenByController(String controller) {
		// Every "ViewController" in the name is removed, and a null controller throws.
		return new GAScreen(Strings.build(controller.replace("ViewController", ""), " detail"));
	}

	public static void trackComment(GAScreen screen) {
		L.d(TAG, Strings.build("comment on ", screen.name));
	}

	public static void trackShare(GAScreen screen, String shareType, String guid) {
		// Example: "link", guid "g1" and screen "Music detail" log "share link of g1 on Music
		// detail".
		L.d(TAG, Strings.build("share ", shareType, " of ", guid, " on ", screen.name));
	}

	public static void trackPlayTrack() {
		L.d(TAG, "play track");
	}
}
