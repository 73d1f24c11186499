/*
 * On each launch, starts the batch download while the batchDownloadFinished preference is still
 * false, and always starts the music service, downloading or not.
 */
package com.zalralor.devpackage.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.helpers.PreferenceManager;

/**
 * The launcher. Caches all content for offline use until a batch download has finished.
 */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PreferenceManager.get().getBoolean("batchDownloadFinished")) {
			BatchDownloadManager.get().start(this);
		}
		MediaPlayerTask.start(this);
	}
}
