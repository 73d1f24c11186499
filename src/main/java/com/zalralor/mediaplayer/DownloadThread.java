/*
 * Downloads an item's audio into the app cache so that playback can start before the download
 * ends. The constructor opens a connection from the item's music URL and sets the target file from
 * its GUID. run copies the stream in 1 KB reads and counts bytes in currPos. Once 160000 bytes are
 * written, it posts the callback to the handler one second later, and does so once. done can be
 * set from another thread to stop the loop, and getPath or getFd let a player read the partial
 * file while writing continues.
 */
package com.zalralor.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.zalralor.app_518.R;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

public class DownloadThread extends Thread {
	public static final String TAG = DownloadThread.class.getName();

    public static final String SAVE_DIR = "/livestream";

	private String fileName;

	/**
	 * Volatile because done() may be called from another thread while run reads this flag in its
	 * loop.
	 */
	private volatile boolean done = false;
	private URLConnection connection;
	private File file;

	private Handler handler;
	private Runnable callback;
	private boolean notified = false;
	private Context context;
	private DataRow item;
	private File dir;
	
	private long currPos;
	// Kept open, and reachable, while a caller uses the descriptor that getFd returned.
	private FileInputStream fdStream;

	/**
	 * With full 1024-byte reads, the 157th read brings currPos to 160768, the first total at or
	 * above this threshold.
	 */
	public static final int BUFFER_BEFORE_PLAY = 160000;

	public DownloadThread(Context context, Handler handler, DataRow item, Runnable callback) {
		super(Strings.build(TAG, "->", "constructor"));
		this.callback = callback;
		this.context = context;
		this.item = item;
		this.handler = handler;
		String audioPath = item.getValue(R.string.K_MUSIC_URL);
		// A URLConnection does not transfer data until getInputStream is called in run.
		connection = HttpClient.get().makeUrlConnection(audioPath);
		buildFileName();
	}

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		FileOutputStream output = null;
		InputStream input = null;
		try {
			output = new FileOutputStream(file);
	        byte data[] = new byte[1024];
	        int count;
	        input = connection.getInputStream();
	        // The read happens before the done test, so one more chunk is read and dropped after a
	        // stop.
	        while (((count = input.read(data)) != -1) && !done) {
	            output.write(data, 0, count);

	            currPos += count;

	            // notified makes the delayed callback fire at most once per thread.
	            if(currPos >= BUFFER_BEFORE_PLAY && !notified) {
	            	handler.postDelayed(callback, 1000);
	            	notified = true;
	            }
	        }
	        input.close();
	        output.close();
	        output.flush();
		} catch (Exception e) {
			L.e(TAG, "", e);
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (Exception e2) {
				L.e(TAG, "", e2);
			}
		}
		// Marks the thread finished for isDone whether the copy completed, failed or was stopped.
		done();
	}
	
	public void buildFileName() {
		// The same GUID maps to the same cache file, which FileOutputStream truncates and rewrites
		// on each download.
		fileName = item.getValue(R.string.K_GUID)+".mp3";
        dir = new File(context.getCacheDir()+SAVE_DIR);
        dir.mkdirs();
		file = new File(dir.getAbsolutePath(), fileName);
	}
	
	public void done() {
        done = true;
	}
	
	public boolean isDone() {
        return done;
	}
	
	public String getPath() {
		return file.getAbsolutePath();
	}
	
	public FileDescriptor getFd() {
        try {
            // Each call opens a fresh read stream on the file and replaces fdStream. If the file
            // cannot be opened, the error is logged and null is returned.
            fdStream = new FileInputStream(new File(dir.getAbsolutePath(), fileName));
            return fdStream.getFD();
        } catch (Exception e) {
            L.e(TAG, "", e);
            return null;
        }
	}

}
