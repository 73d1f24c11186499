/*
 * A click reports the share to the analytics helper with the screen, share type and guid. It then
 * opens a chooser for a plain-text send whose text is the activity's current title.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;

/**
 * A tap shares the item: the system's share sheet with the screen's title.
 */
public class OnShareClickListener implements View.OnClickListener {
	private final Activity activity;
	private final String guid;
	private final String shareType;
	private final GAScreen screen;

	public OnShareClickListener(Activity activity, String guid, String shareType, GAScreen screen) {
		this.activity = activity;
		this.guid = guid;
		this.shareType = shareType;
		this.screen = screen;
	}

	@Override
	public void onClick(View view) {
		GATrackingHelper.trackShare(screen, shareType, guid);
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, activity.getTitle());
		// With a null chooser title, the system shows its own default heading.
		activity.startActivity(Intent.createChooser(i, null));
	}
}
