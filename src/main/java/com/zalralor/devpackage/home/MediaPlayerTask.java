/*
 * Keeps a static handle to the music service. start only asks the system to run the service, and
 * the service itself fills and clears the handle.
 */
package com.zalralor.devpackage.home;

import android.content.Context;
import android.content.Intent;

import com.zalralor.mediaplayer.MediaPlayerService;

/**
 * Starts the MediaPlayerService and hands on the running instance, which sets itself here while it
 * lives.
 */
public class MediaPlayerTask {

	private static MediaPlayerService mediaStreamer;

	public static void start(Context context) {
		// Returns before the service exists, so getMediaStreamer can still give null right after
		// this call.
		context.startService(new Intent(context, MediaPlayerService.class));
	}

	/**
	 * The running service, or null before it is created and after it is destroyed.
	 */
	public static MediaPlayerService getMediaStreamer() {
		return mediaStreamer;
	}

	public static void setMediaStreamer(MediaPlayerService service) {
		mediaStreamer = service;
	}
}
