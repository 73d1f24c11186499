/*
 * Keeps the last liked flag the backend reported and uses it to choose like or unlike. The flag
 * starts false, so a tap before any reply sends like. Every reply, a count reply included, updates
 * the flag before the callback runs on the main thread.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.JsonRequest;

/**
 * Likes at the backend: getLikesCount asks for the item's count and whether this device likes
 * it, a tap likes or unlikes it. Both answer through the callback.
 */
public class OnLikeClickListener implements View.OnClickListener {
	private final String guid;
	private final OnUserActionLiked callback;
	/**
	 * Written by replies and read by onClick, both on the main thread.
	 */
	private boolean liked;

	public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
		this.guid = guid;
		this.callback = callback;
	}

	public void getLikesCount() {
		request("count");
	}

	@Override
	public void onClick(View view) {
		request(liked ? "unlike" : "like");
	}

	private void request(String action) {
		JsonRequest.get(ConfigManager.get().getLikesUrl(action, guid), new JsonRequest.Callback() {
			@Override
			public void onResult(JsonObject json) {
				liked = json.get("liked").getAsBoolean();
				callback.onLikedSuccess(json.get("count").getAsInt(), liked);
			}
		});
	}
}
