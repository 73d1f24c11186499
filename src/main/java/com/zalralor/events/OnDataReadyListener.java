/*
 * DataAccess calls exactly one of these per request, always on the main thread.
 */
package com.zalralor.events;

/**
 * Answers a data request: the parsed model, or the error, with the request's feed type and id.
 */
public interface OnDataReadyListener {
	void onDataReady(Object dataModel, String feedType, Object requestId);

	void onDataError(Exception e, String feedType, Object requestId);
}
