/*
 * Captures the activity and the user's identity when the listener is built. On click, it starts
 * ProfileActivity with both values as extras.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.app_518.R;
import com.zalralor.devpackage.profile.ProfileActivity;

/**
 * A tap on a user's avatar opens that user's profile, given its device id and nickname.
 */
public class OnAvatarClickListener implements View.OnClickListener {
	private final Activity activity;
	private final String deviceId;
	private final String nickname;

	public OnAvatarClickListener(Activity activity, String deviceId, String nickname) {
		this.activity = activity;
		this.deviceId = deviceId;
		this.nickname = nickname;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, ProfileActivity.class);
		// Extras are keyed by each resource's string value, not by its id, so the receiving screen
		// finds them under the same resolved K_DEVICE_ID and K_NICKNAME names.
		intent.putExtra(Keys.get(R.string.K_DEVICE_ID), deviceId);
		intent.putExtra(Keys.get(R.string.K_NICKNAME), nickname);
		activity.startActivity(intent);
	}
}
