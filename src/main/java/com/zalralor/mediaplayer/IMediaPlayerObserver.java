/*
 * Callback contract for MediaPlayerService. Observers are added with its static registerObserver
 * and removed with unRegisterObserver.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Told by MediaPlayerService, on the main thread, of each player state and of a lost network.
 */
public interface IMediaPlayerObserver {

	void handleStateChanged(MediaPlayerStates state);

	/**
	 * Only false is ever sent, after playback was paused because the network went down.
	 */
	void handleNetworkStateChanged(boolean isConnected);
}
