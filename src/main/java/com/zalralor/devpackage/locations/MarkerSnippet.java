/*
 * Carries a marker's title and icon URL, in fields named after the snippet's JSON keys.
 */
package com.zalralor.devpackage.locations;

/**
 * A location marker's snippet, a JSON object: {"title": ..., "imgurl": the icon's URL}.
 */
public class MarkerSnippet {
	private String title;
	private String imgurl;

	public String getTitle() {
		return title;
	}

	public String getImgUrl() {
		return imgurl;
	}
}
