package com.zalralor.devpackage.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher.
 */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MediaPlayerTask.start(this);
	}
}
