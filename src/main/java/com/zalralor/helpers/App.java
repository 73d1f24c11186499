/*
 * Sets the static instance first in onCreate, because ConfigManager.get opens config.json through
 * App.get(). It then records in preferences whether the config has a music section.
 */
package com.zalralor.helpers;

import android.app.Application;
import android.content.Context;

import com.zalralor.config.ConfigManager;

public class App extends Application {
	private static App instance;
	private AppComponent component;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		component = DaggerAppComponent.create();
		PreferenceManager.get().setBoolean("has_music_section", ConfigManager.get().hasSection("MusicViewController"));
	}

	public static Context get() {
		return instance;
	}

	public AppComponent getComponent() {
		return component;
	}
}
