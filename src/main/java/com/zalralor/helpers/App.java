package com.zalralor.helpers;

import android.app.Application;
import android.content.Context;

public class App extends Application {
	private static App instance;
	private AppComponent component;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		component = DaggerAppComponent.create();
	}

	public static Context get() {
		return instance;
	}

	public AppComponent getComponent() {
		return component;
	}
}
