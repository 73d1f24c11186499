/*
 * Each click chooses the action from the locally stored flag rather than from the view, and sends
 * one JsonRequest to ConfigManager's favorites URL. The reply is handled on the main thread,
 * overwrites the flag and then notifies the caller. Two taps before a reply both read the same
 * flag and so send the same action.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.JsonRequest;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * A tap adds the item to this device's favorites at the backend, or removes it when the stored
 * flag says it is one. The backend's answer is stored under "favortie_<controller>_<guid>",
 * the key the detail screen reads, and handed to the callback.
 */
public class OnFavoriteClickListener implements View.OnClickListener {
	private final String guid;
	private final String key;
	private final OnUserActionFavorite callback;

	public OnFavoriteClickListener(Activity activity, String guid, String controller, OnUserActionFavorite callback) {
		this.guid = guid;
		// Controller music with guid 7 gives favortie_music_7, spelled exactly as it stands.
		this.key = Strings.build("favortie", "_", controller, "_", guid);
		this.callback = callback;
	}

	@Override
	public void onClick(View view) {
		// An unset key reads false, so the first tap on an item always adds it.
		String action = PreferenceManager.get().getBoolean(key) ? "remove" : "add";
		JsonRequest.get(ConfigManager.get().getFavoritesUrl(action, guid), new JsonRequest.Callback() {
			@Override
			public void onResult(JsonObject json) {
				boolean favorite = json.get("favorite").getAsBoolean();
				PreferenceManager.get().setBoolean(key, favorite);
				callback.onFavoriteSuccess(favorite);
			}
		});
	}
}
