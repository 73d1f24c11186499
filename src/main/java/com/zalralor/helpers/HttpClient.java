/*
 * A process-wide singleton that opens URL connections with a 30-second connect timeout and a
 * 30-second read timeout. JsonRequest and MediaPlayerService's stream reader use it.
 */
package com.zalralor.helpers;

import java.net.URL;
import java.net.URLConnection;

public class HttpClient {
	public static final String TAG = HttpClient.class.getName();
	private static final HttpClient INSTANCE = new HttpClient();
	private static final int TIMEOUT = 30000;

	public static HttpClient get() {
		return INSTANCE;
	}

	/**
	 * Opens, but does not connect, a connection to url. Returns null when url can't be opened.
	 */
	public URLConnection makeUrlConnection(String url) {
		try {
			URLConnection c = new URL(url).openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			return c;
		} catch (Exception e) {
			// Only the failure is logged. Callers get null and must check for it.
			L.e(TAG, url, e);
			return null;
		}
	}
}
