/*
 * Opens URL connections with 15-second connect and read timeouts and reads a connection's whole
 * response body into a byte array. Callers take the shared instance from get(), set any request
 * properties on the returned connection, then pass it to read().
 */
package com.zalralor.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpClient {

	private static final HttpClient INSTANCE = new HttpClient();
	private static final int TIMEOUT = 15000;

	public static HttpClient get() {
		return INSTANCE;
	}

	/**
	 * Opens nothing yet: the request is sent when the connection's stream is first read.
	 */
	public URLConnection makeUrlConnection(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			return connection;
		} catch (IOException e) {
			// A malformed URL surfaces as an unchecked exception whose message is the URL, so
			// callers need no checked handling.
			throw new IllegalArgumentException(url, e);
		}
	}

	public byte[] read(URLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1. The try-with-resources closes the
			// stream even when a read throws.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
