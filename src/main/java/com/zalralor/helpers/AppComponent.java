/*
 * Dagger component without modules; inject fills the @Inject members of a BatchDownloadManager,
 * and the @Singleton scope lets @Singleton classes such as DownloadManager be shared.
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
