/*
 * A Dagger-built singleton that fetches an image URL onto disk through DataAccess with its default
 * timeout, leaving any IOException to the caller.
 */
package com.zalralor.helpers;

import com.zalralor.dataaccess.DataAccess;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DownloadManager {
	@Inject
	public DownloadManager() {
	}

	/**
	 * Downloads the image into the disk cache that DataAccess.isOnDisk checks. Throws when it
	 * fails.
	 */
	public void loadImage(String url) throws IOException {
		DataAccess.fetchToDisk(url, DataAccess.DEFAULT_TIMEOUT);
	}
}
