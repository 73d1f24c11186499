/*
 * Receives an activity result and only writes one info log line with its result and request codes.
 */
package com.zalralor.helpers;

import android.content.Intent;

/**
 * Stand-in: Twitter sign-in is not rebuilt, so the result of its flow (request code 140) is
 * only logged.
 */
public class TwitterHelper {
	public static final String TAG = TwitterHelper.class.getName();

	public static void proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
		L.i(TAG, Strings.build("Twitter result ", String.valueOf(resultCode), " of request ", String.valueOf(requestCode), " left alone (stand-in)"));
	}
}
