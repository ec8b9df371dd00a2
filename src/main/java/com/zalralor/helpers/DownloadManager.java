/*
 * Downloads an image in full into memory and writes it to the cache file DataAccess derives from
 * the URL. The call blocks and throws IOException, so it must run off the main thread.
 */
package com.zalralor.helpers;

import com.zalralor.dataaccess.DataAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Fetches images into the disk cache that DataAccess.isOnDisk looks in.
 */
@Singleton
public class DownloadManager {

	@Inject
	public DownloadManager() {
	}

	public void loadImage(String url) throws IOException {
		byte[] bytes = HttpClient.get().read(HttpClient.get().makeUrlConnection(url));
		File file = DataAccess.getCacheFile(url);
		// Creates the images folder the first time; mkdirs returning false for an existing folder
		// is harmless.
		file.getParentFile().mkdirs();
		// Replaces any earlier file at the same path.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
