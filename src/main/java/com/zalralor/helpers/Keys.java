/*
 * Resolves a string resource id through the application context into the JSON key name it holds.
 */
package com.zalralor.helpers;

/**
 * The string resources K_*, FOOTER_RGBA, ALL... hold the JSON field names that rows are read by.
 */
public class Keys {
	public static String get(int keyId) {
		return App.get().getString(keyId);
	}
}
