/*
 * Each request runs on a new thread that opens a connection through HttpClient, writes an optional
 * body, reads the whole answer and parses it as a JSON object. The object becomes a model chosen
 * by feed type, and success or failure is posted to the main looper for the listener. The timeout
 * and the toast switch belong to the instance and are read when the thread runs, so set them
 * before calling postData. The static cache helpers give DownloadManager and callers one shared
 * place for image files.
 */
package com.zalralor.dataaccess;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches feeds in the background and answers the listener on the main thread with the model
 * that the feed type names.
 */
public class DataAccess {

	public static final String TAG = DataAccess.class.getName();

	/**
	 * Every listener call goes through this handler, so listeners may touch views.
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private boolean suspendTimeoutNotifications;
	/**
	 * Used for both the connect and the read timeout.
	 */
	private int timeoutMs = 15000;

	public static DataAccess newInstance() {
		return new DataAccess();
	}

	/**
	 * Where DownloadManager keeps a fetched image.
	 */
	public static File getCacheFile(String url) {
		// The name is the hex of the URL's hashCode, so a hash of 255 gives images/ff; URLs with
		// equal hashes share one file.
		return new File(App.get().getCacheDir(), "images/" + Integer.toHexString(url.hashCode()));
	}

	public static boolean isOnDisk(String url) {
		// A null URL answers false without touching the disk.
		return url != null && getCacheFile(url).exists();
	}

	public void setSuspendTimeoutNotifications(boolean suspend) {
		suspendTimeoutNotifications = suspend;
	}

	public void extendTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public void getFreshData(String url, String feedType, OnDataReadyAdapter listener, Object requestedObject) {
		postData(url, null, feedType, listener, requestedObject);
	}

	/**
	 * Sends body as a POST when it is not null, else a GET.
	 */
	public void postData(final String url, final String body, final String feedType, final OnDataReadyAdapter listener, final Object requestedObject) {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				try {
					URLConnection connection = HttpClient.get().makeUrlConnection(url);
					connection.setConnectTimeout(timeoutMs);
					connection.setReadTimeout(timeoutMs);
					// setDoOutput must come before getOutputStream; with HttpURLConnection it
					// turns the default GET into a POST, and try-with-resources closes the stream
					// before the answer is read.
					if (body != null) {
						connection.setDoOutput(true);
						try (OutputStream out = connection.getOutputStream()) {
							out.write(body.getBytes(StandardCharsets.UTF_8));
						}
					}
					// Decoded as UTF-8 whatever charset the server declares.
					String text = new String(HttpClient.get().read(connection), StandardCharsets.UTF_8);
					final Object model = toModel(JsonParser.parseString(text).getAsJsonObject(), feedType);
					// feedType and requestedObject come back unchanged, so one listener can tell
					// its requests apart.
					HANDLER.post(() -> listener.onDataReady(model, feedType, requestedObject));
				} catch (final Exception e) {
					// Every failure, including a model constructor throwing, reaches onDataError;
					// a timeout also shows a toast first unless toasts are suspended.
					if (e instanceof SocketTimeoutException && !suspendTimeoutNotifications) {
						HANDLER.post(() -> Toast.makeText(App.get(), e.getMessage(), Toast.LENGTH_SHORT).show());
					}
					HANDLER.post(() -> listener.onDataError(e, feedType, requestedObject));
				}
			}
		}, Strings.build(TAG, "->", url)).start();
	}

	/**
	 * Any other feed type, null included, gets an empty anonymous subclass that only offers the
	 * rows and the feed fields.
	 */
	private static Object toModel(JsonObject json, String feedType) {
		if (AppSections.NEWS.equals(feedType)) {
			return new NewsModel(json);
		}
		if (AppSections.MUSIC.equals(feedType)) {
			return new MusicModel(json);
		}
		return new AbstractDataRowModel(json) {};
	}
}
