/*
 * Control runs from startStreaming into play, which resets the player and starts a thread in
 * readStream. That thread probes the URL and posts startPlayer to the main-looper handler, which
 * either prepares the URL directly or lets DownloadThread buffer a live stream and then prepare
 * its file. onPrepared starts playback and onCompletion advances through playNextItem, so a
 * playlist plays to its end unattended. currentItem is the token every background step compares
 * before acting, so replacing or clearing it makes stale threads and posts drop out. onCreate must
 * run before any other call, since it builds the handler and the player.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;

import com.zalralor.app_518.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.MediaPlayerTask;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.io.DataInputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a playlist's items one after another with android.media.MediaPlayer and tells the
 * observers, on the main thread, each state as it happens. A plain file plays from its K_MUSIC_URL.
 * A live MPEG (ShoutCast/ICY) stream is buffered into the cache by DownloadThread and plays from
 * there; its song title is read from the stream's ICY metadata.
 */
public class MediaPlayerService extends AbstractService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	/**
	 * Doubles as the log tag, the media session tag and the name of every reading thread.
	 */
	public static final String TAG = MediaPlayerService.class.getName();

	/** Milliseconds that rewindPlus and rewindMinus move. */
	public static final int REWIND_STEP = 10000;

	/**
	 * Non-greedy, so the title stops at the first quote followed by a semicolon: in StreamTitle='A
	 * - B';StreamUrl='';, group 1 is A - B.
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	/**
	 * Static, so registrations outlive any single service instance. Copy-on-write lets an observer
	 * unregister from inside a callback without disturbing the loop.
	 */
	private static final List<IMediaPlayerObserver> observers = new CopyOnWriteArrayList<IMediaPlayerObserver>();

	private MediaPlayer player;
	private MediaSessionCompat session;
	private Handler handler;
	/**
	 * Changed only through setState, so every change also reaches the observers.
	 */
	private MediaPlayerStates state = MediaPlayerStates.IDLE;
	private List<DataRow> playlist;
	/**
	 * Position in playlist of the current item. addPlaylist resets it to 0 and only playNextItem
	 * advances it.
	 */
	private int index;
	// Read by the stream's thread: once the item is no longer current, it stops.
	private volatile DataRow currentItem;
	/**
	 * Set by startPlayer for a live stream and ended by stopStream. The reference is kept
	 * afterwards, so done may be called on an already finished thread.
	 */
	private DownloadThread downloadThread;
	/**
	 * True once startPlayer chose the buffered live path for the current item. play clears it.
	 */
	private boolean mpegStream;
	/**
	 * Empty rather than null until the stream reports a title.
	 */
	private String shoutCastSongTitle = "";

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every connectivity broadcast arrives here, but the receiver acts only when something
			// is playing and the network is now down. It then pauses first and tells observers
			// second.
			if (isPlaying() && !Utils.isNetworkUp()) {
				pause();
				for (IMediaPlayerObserver o : observers) o.handleNetworkStateChanged(false);
			}
		}
	};

	public static void registerObserver(IMediaPlayerObserver obs) {
		observers.add(obs);
	}

	public static void unRegisterObserver(IMediaPlayerObserver obs) {
		observers.remove(obs);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// new Handler() binds to the looper of the thread running onCreate, the service's main
		// thread. readStream and DownloadThread post through it.
		handler = new Handler();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		session = new MediaSessionCompat(this, TAG);
		// Registered here and unregistered in onDestroy, so it lives exactly as long as the
		// service.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		MediaPlayerTask.setMediaStreamer(this);
		startService(new Intent(this, MediaPlayerNotificationService.class));
	}

	@Override
	public void onDestroy() {
		// The order matters. Unpublishing, unregistering the receiver and clearing currentItem
		// come before release, so pending posts from readStream or DownloadThread find no current
		// item and leave the released player alone. DESTROYED is the observers' last state.
		MediaPlayerTask.setMediaStreamer(null);
		unregisterReceiver(networkReceiver);
		stopStream();
		player.release();
		session.release();
		setState(MediaPlayerStates.DESTROYED);
		super.onDestroy();
	}

	/**
	 * Replaces the playlist without starting it. The caller's list is held as is.
	 */
	public void addPlaylist(List<DataRow> items) {
		playlist = items;
		index = 0;
	}

	public void startStreamingList(List<DataRow> items) {
		addPlaylist(items);
		startStreaming();
	}

	/**
	 * Plays the playlist's current item.
	 */
	public void startStreaming() {
		// Does nothing when there is no playlist or the index is past its end, as with an empty
		// list.
		if (playlist != null && index < playlist.size()) play(playlist.get(index));
	}

	/**
	 * Plays the item alone, as a playlist of one.
	 */
	public void startStreaming(DataRow item) {
		// The singleton list has size 1, so onPrepared sends HIDE_NEXT and completion ends in
		// IDLE.
		startStreamingList(Collections.singletonList(item));
	}

	/**
	 * Plays the playlist's next item. After the last one the player stops and is idle, with no
	 * current item.
	 */
	public void playNextItem() {
		// With 3 items at index 1, the next item is index 2. At index 2 the test 2 + 1 < 3 fails
		// and playback ends.
		if (playlist != null && index + 1 < playlist.size()) {
			index++;
			startStreaming();
		} else {
			stopStream();
			player.reset();
			setState(MediaPlayerStates.IDLE);
		}
	}

	private void play(DataRow item) {
		// The old item's threads are stopped and the new token is set before the reader starts.
		// Posts from an earlier reader then see a different currentItem and do nothing.
		stopStream();
		player.reset();
		currentItem = item;
		mpegStream = false;
		shoutCastSongTitle = "";
		// LOADING goes out before the network is touched, so observers can show progress at once.
		setState(MediaPlayerStates.LOADING);
		// The URL probe blocks on the network, hence its own thread. item is captured rather than
		// reread from currentItem, so the thread keeps comparing against its own item.
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				readStream(item);
			}
		}, TAG).start();
	}

	private void stopStream() {
		// Nulling the token first stops the metadata loop and the pending posts keyed on it, then
		// any buffer thread is ended.
		currentItem = null;
		if (downloadThread != null) downloadThread.done();
	}

	/**
	 * Runs on its own thread and asks the item's URL for ICY metadata. Without an icy-metaint answer
	 * the URL plays as a file. With one, DownloadThread buffers the stream, and this connection
	 * reads each metadata block (its length byte times 16 bytes, after every icy-metaint bytes of
	 * audio) for the StreamTitle until the item is no longer current or the stream ends.
	 */
	private void readStream(DataRow item) {
		String url = item.getValue(R.string.K_MUSIC_URL);
		try {
			URLConnection c = HttpClient.get().makeUrlConnection(url);
			// Asking for ICY metadata makes a ShoutCast server interleave title blocks into the
			// audio and announce their spacing in the icy-metaint header.
			c.setRequestProperty("Icy-MetaData", "1");
			// getHeaderFieldInt connects. A missing or unparsable header gives 0, which means the
			// URL plays as a plain file.
			int metaInt = c.getHeaderFieldInt("icy-metaint", 0);
			// Posted rather than run here, because the player and downloadThread are used on the
			// main thread. The identity check drops the post when another item was picked
			// meanwhile.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (item == currentItem) startPlayer(item, url, metaInt > 0);
				}
			});
			DataInputStream in = new DataInputStream(c.getInputStream());
			// For a file metaInt is 0, so the loop never runs and the body is opened and closed
			// without being read.
			byte[] audio = new byte[metaInt];
			// Each turn skips exactly metaInt audio bytes, then reads the length byte: a byte of 2
			// means 32 bytes of metadata follow, and 0 means none this time. The end of the stream
			// surfaces as EOFException from readFully and lands in the catch.
			while (metaInt > 0 && item == currentItem) {
				in.readFully(audio);
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				in.readFully(meta);
				Matcher m = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
				if (m.find()) {
					String title = m.group(1);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The title is applied on the main thread and announced only when it
							// differs, so a repeated block sends no REFRESH_TITLE.
							if (item == currentItem && !title.equals(shoutCastSongTitle)) {
								shoutCastSongTitle = title;
								notifyObservers(MediaPlayerStates.REFRESH_TITLE);
							}
						}
					});
				}
			}
			in.close();
		} catch (Exception e) {
			L.e(TAG, url, e);
		}
	}

	/**
	 * Runs on the main thread from readStream's post. It records the path chosen for
	 * getMpegStream.
	 */
	private void startPlayer(DataRow item, String url, boolean live) {
		mpegStream = live;
		if (live) {
			// DownloadThread calls this runnable back through handler. It prepares from the
			// thread's file path unless the user has moved to another item.
			downloadThread = new DownloadThread(this, handler, item, new Runnable() {
				@Override
				public void run() {
					if (item == currentItem) prepare(downloadThread.getPath());
				}
			});
			downloadThread.start();
		} else {
			prepare(url);
		}
	}

	private void prepare(String source) {
		try {
			// prepareAsync returns at once and onPrepared follows on success. A setDataSource
			// failure, such as a bad path, lands in the catch and reports IDLE.
			player.setDataSource(source);
			player.prepareAsync();
		} catch (Exception e) {
			L.e(TAG, source, e);
			setState(MediaPlayerStates.IDLE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(MediaPlayerStates.PLAYING);
		// SHOW_NEXT when another item follows, HIDE_NEXT otherwise: at index 0 of 2 items, 1 < 2
		// shows it.
		notifyObservers(index + 1 < playlist.size() ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);
	}

	/**
	 * Also reached after a playback error, so a failing item is skipped.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// COMPLETED goes out before the next item's LOADING, so observers see the boundary between
		// items.
		setState(MediaPlayerStates.COMPLETED);
		playNextItem();
	}

	public void pause() {
		// Guarded by state, so calling this while loading or idle changes nothing.
		if (isPlaying()) {
			player.pause();
			setState(MediaPlayerStates.PAUSED);
		}
	}

	public void resume() {
		if (isPaused()) {
			player.start();
			setState(MediaPlayerStates.PLAYING);
		}
	}

	/**
	 * Seeks to ms only while an item is playing or paused: in any other state the player would
	 * fail.
	 */
	public void seekTo(int ms) {
		if (isPlaying() || isPaused()) player.seekTo(ms);
	}

	public void rewindPlus() {
		seekTo(getProgress() + REWIND_STEP);
		// The event goes out whether or not seekTo acted.
		notifyObservers(MediaPlayerStates.REWIND_PLUS);
	}

	public void rewindMinus() {
		// Clamped at 0, so at 4000 ms a step back lands on 0 rather than -6000.
		seekTo(Math.max(0, getProgress() - REWIND_STEP));
		notifyObservers(MediaPlayerStates.REWIND_MINUS);
	}

	public boolean isPlaying() {
		return state == MediaPlayerStates.PLAYING;
	}

	public boolean isPaused() {
		return state == MediaPlayerStates.PAUSED;
	}

	public MediaPlayerStates getPlayerState() {
		return state;
	}

	public DataRow getCurrentPlayingItem() {
		return currentItem;
	}

	public List<DataRow> getCurrentPlaylist() {
		return playlist;
	}

	/**
	 * The position in ms, 0 when nothing is playing or paused.
	 */
	public int getProgress() {
		// getCurrentPosition is asked only in these two states.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : 0;
	}

	/**
	 * The position as m:ss, e.g. "1:05".
	 */
	public String getElapsedTime() {
		// Integer division truncates, so 125400 ms gives s = 125 and "2:05". Minutes never roll
		// into hours: 3725 s shows "62:05".
		int s = getProgress() / 1000;
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	public boolean getMpegStream() {
		return mpegStream;
	}

	public String getShoutCastSongTitle() {
		return shoutCastSongTitle;
	}

	public MediaSessionCompat.Token getMediaSessionToken() {
		return session.getSessionToken();
	}

	private void setState(MediaPlayerStates s) {
		// Every state change funnels through here, so the field and what observers were told stay
		// in step.
		state = s;
		notifyObservers(s);
	}

	/**
	 * Also called directly for events that are not states (REFRESH_TITLE, SHOW_NEXT, HIDE_NEXT,
	 * REWIND_*), which leave state unchanged.
	 */
	private void notifyObservers(MediaPlayerStates s) {
		L.d(TAG, s.toString());
		for (IMediaPlayerObserver o : observers) o.handleStateChanged(s);
	}
}
