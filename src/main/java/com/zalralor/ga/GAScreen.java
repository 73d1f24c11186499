/*
 * Wraps the screen name that GATrackingHelper puts into its log lines.
 */
package com.zalralor.ga;

/**
 * A screen as analytics names it.
 */
public class GAScreen {
	public final String name;

	public GAScreen(String name) {
		this.name = name;
	}
}
