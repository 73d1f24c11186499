/*
 * Runs each request on its own named thread. fetchToDisk downloads the whole body and writes it to
 * a file named by the URL's SHA-1 under the cache's data folder. newModel then parses it by feed
 * type, and only the listener call is posted to the main thread. Errors take the same route to
 * onDataError, after a timeout notice unless that is suspended. The static helpers share one
 * file-naming rule, so downloads and isOnDisk checks agree.
 */
package com.zalralor.dataaccess;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralor.app_518.R;
import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.DefaultDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * Fetches feeds off the main thread, keeps each one (and each image that DownloadManager loads)
 * on disk, and answers the listener on the main thread.
 */
public class DataAccess {
	public static final String TAG = DataAccess.class.getName();
	public static final int DEFAULT_TIMEOUT = 30000;
	/**
	 * One main-thread handler serves all instances, and both listener callbacks are posted through
	 * it.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Read on the worker thread when a request starts, so extendTimeout must be called before
	 * getFreshData for the new value to apply.
	 */
	private int timeout = DEFAULT_TIMEOUT;
	/**
	 * Read on the main thread when an error is delivered, not when the request starts.
	 */
	private boolean suspendTimeoutNotifications;

	public static DataAccess newInstance() {
		return new DataAccess();
	}

	public void extendTimeout(int timeoutMs) {
		timeout = timeoutMs;
	}

	/**
	 * True silences the notice that a timed-out request otherwise shows.
	 */
	public void setSuspendTimeoutNotifications(boolean suspend) {
		suspendTimeoutNotifications = suspend;
	}

	/**
	 * Fetches url, stores it on disk and parses it into feedType's model. The listener gets the
	 * model, or the error, with the same requestId.
	 */
	public void getFreshData(final String url, final String feedType, final OnDataReadyListener listener, final Object requestId) {
		ThreadFactory.newThread(new Runnable() {
			@Override public void run() {
				try {
					// The model is built on the worker thread, so parsing never blocks the UI. A
					// malformed body, or JSON that isn't an object, throws into the catch below.
					JsonObject json = new JsonParser().parse(new String(fetchToDisk(url, timeout), "UTF-8")).getAsJsonObject();
					final Object model = newModel(feedType, json);
					handler.post(new Runnable() {
						@Override public void run() {
							listener.onDataReady(model, feedType, requestId);
						}
					});
				} catch (final Exception e) {
					L.w(TAG, url, e);
					handler.post(new Runnable() {
						@Override public void run() {
							// Only a timeout raises the toast, but every exception still reaches
							// onDataError.
							if (e instanceof SocketTimeoutException && !suspendTimeoutNotifications) {
								Toast.makeText(App.get(), R.string.request_timed_out, Toast.LENGTH_SHORT).show();
							}
							listener.onDataError(e, feedType, requestId);
						}
					});
				}
			}
		}, Strings.build(TAG, "->getFreshData()")).start();
	}

	static Object newModel(String feedType, JsonObject json) {
		if (AppSections.MUSIC.equals(feedType)) return new MusicModel(json);
		if (AppSections.NEWS.equals(feedType)) return new NewsModel(json);
		return new DefaultDataRowModel(json);
	}

	public static boolean isOnDisk(String url) {
		return getCacheFile(url).exists();
	}

	/**
	 * Downloads url into its cache file and returns its bytes. The file appears only once it is
	 * whole.
	 */
	public static byte[] fetchToDisk(String url, int timeoutMs) throws IOException {
		URLConnection c = HttpClient.get().makeUrlConnection(url);
		c.setConnectTimeout(timeoutMs);
		c.setReadTimeout(timeoutMs);
		// The whole body is kept in memory, so the same bytes are written to disk and returned.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
		}
		File file = getCacheFile(url);
		// Writing to a ".part" file and then renaming it means a half-written download never
		// passes isOnDisk. A failed write leaves only the .part file.
		File part = new File(file.getPath() + ".part");
		try (FileOutputStream out = new FileOutputStream(part)) {
			body.writeTo(out);
		}
		if (!part.renameTo(file)) throw new IOException(Strings.build("Can't store ", url));
		return body.toByteArray();
	}

	static File getCacheFile(String url) {
		File dir = new File(App.get().getCacheDir(), "data");
		dir.mkdirs();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(url).getBytes("UTF-8"));
			// BigInteger drops leading zero digits, so a name can be shorter than 40 hex
			// characters. A null url is hashed as the text "null".
			return new File(dir, new BigInteger(1, digest).toString(16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
