/*
 * Each call starts a new named thread that reads the body as UTF-8 and parses it with Gson, then
 * posts the object through a Handler on the main looper.
 */
package com.zalralor.helpers;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Fetches a JSON object from the backend off the main thread and hands it to the callback on
 * the main thread. A failed request is logged and answers nothing.
 */
public class JsonRequest {
	public static final String TAG = JsonRequest.class.getName();

	public interface Callback {
		void onResult(JsonObject json);
	}

	public static void get(final String url, final Callback callback) {
		// The Handler is built on the calling thread but bound to the main looper, so the callback
		// runs on the main thread whichever thread calls get.
		final Handler main = new Handler(Looper.getMainLooper());
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// try-with-resources closes the reader. A null connection, an HTTP error status,
				// or a body that is not a JSON object all end in the catch below.
				try (Reader r = new InputStreamReader(HttpClient.get().makeUrlConnection(url).getInputStream(), "UTF-8")) {
					final JsonObject json = new JsonParser().parse(r).getAsJsonObject();
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(json);
						}
					});
				} catch (Exception e) {
					L.e(TAG, url, e);
				}
			}
		}, TAG).start();
	}
}
