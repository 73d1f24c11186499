/*
 * Fills two text views from intent extras whose keys come from Keys.get, so a caller must put the
 * extras under those same keys. A missing extra leaves its view empty.
 */
package com.zalralor.devpackage.profile;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalralor.app_518.R;
import com.zalralor.helpers.Keys;

/**
 * A user's profile: the nickname and device id it was opened with (extras K_NICKNAME, K_DEVICE_ID).
 */
public class ProfileActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		((TextView) findViewById(R.id.nickname)).setText(getIntent().getStringExtra(Keys.get(R.string.K_NICKNAME)));
		((TextView) findViewById(R.id.device_id)).setText(getIntent().getStringExtra(Keys.get(R.string.K_DEVICE_ID)));
	}
}
