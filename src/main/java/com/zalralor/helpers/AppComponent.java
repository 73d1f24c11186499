/*
 * Dagger component, singleton-scoped, whose one job is filling the @Inject members of a
 * BatchDownloadManager.
 */
package com.zalralor.helpers;

import com.zalralor.batchdownload.BatchDownloadManager;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component
public interface AppComponent {
	void inject(BatchDownloadManager batchDownloadManager);
}
