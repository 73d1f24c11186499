/*
 * Tells whether a transaction is stored as an image or parsed as a feed.
 */
package com.zalralor.batchdownload;

public enum Type {
	Image, DataFeed
}
