package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

	private static PreferenceManager instance;
	private final SharedPreferences prefs;

	private PreferenceManager() {
		prefs = App.get().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceManager get() {
		if (instance == null) {
			instance = new PreferenceManager();
		}
		return instance;
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}
}
