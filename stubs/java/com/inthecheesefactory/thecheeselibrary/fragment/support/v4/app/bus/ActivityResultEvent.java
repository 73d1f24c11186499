package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import android.content.Intent;

/**
 * Replacement for The Cheese Library's result event, which the registries don't serve: one
 * onActivityResult call, as passed on through ActivityResultBus.
 */
public class ActivityResultEvent {
	public final int requestCode;
	public final int resultCode;
	public final Intent data;

	public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
