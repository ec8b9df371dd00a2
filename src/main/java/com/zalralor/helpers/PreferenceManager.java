/*
 * Reads and writes booleans in the app's private "app_preferences" store, where a missing key
 * reads as false. get() builds a new wrapper on each call, but every wrapper reads the same stored
 * values.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

	private final SharedPreferences prefs;

	private PreferenceManager() {
		prefs = App.get().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
	}

	public static PreferenceManager get() {
		return new PreferenceManager();
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		// apply() updates the in-memory values at once and writes to disk in the background.
		prefs.edit().putBoolean(key, value).apply();
	}
}
