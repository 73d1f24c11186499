/*
 * Empty base implementation of both MediaPlayerService callbacks, usable as it is or extended.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * An observer that ignores everything: subclasses override what they need.
 */
public class MediaPlayerObserverAdapter implements IMediaPlayerObserver {

	@Override
	public void handleStateChanged(MediaPlayerStates state) {
	}

	@Override
	public void handleNetworkStateChanged(boolean isConnected) {
	}
}
