/*
 * Lets a caller override only onDataReady, as MusicDetailActivity does, and have errors dropped
 * without notice.
 */
package com.zalralor.events;

/**
 * An OnDataReadyListener that ignores both answers; subclasses override what they need.
 */
public class OnDataReadyAdapter implements OnDataReadyListener {
	@Override public void onDataReady(Object dataModel, String feedType, Object requestId) {
	}

	@Override public void onDataError(Exception e, String feedType, Object requestId) {
	}
}
