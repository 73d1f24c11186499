/*
 * Reads and writes booleans and strings in the app's private SharedPreferences file, which is
 * named after the package.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	private final SharedPreferences prefs;

	private PreferenceManager(Context ctx) {
		prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Each call builds a fresh wrapper, but all of them share the one preferences file.
	 */
	public static PreferenceManager get() {
		return new PreferenceManager(App.get());
	}

	public boolean getBoolean(String key) {
		// An absent key reads false.
		return prefs.getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		// commit writes synchronously, so the value is stored when this returns.
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
