/*
 * Sets the static instance first, so code run from ConfigManager.load can already use App.get().
 * It then builds the Dagger component and loads config.json from assets.
 */
package com.zalralor.helpers;

import android.app.Application;

import com.zalralor.config.ConfigManager;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The application: reads the configuration shipped in assets and holds the dependency graph.
 */
public class App extends Application {

	private static App instance;
	private AppComponent component;

	public static App get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		component = DaggerAppComponent.create();
		try (InputStream in = getAssets().open("config.json"); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token; an empty file throws NoSuchElementException.
			ConfigManager.load(s.useDelimiter("\\A").next());
		} catch (Exception e) {
			// A parse failure leaves ConfigManager unloaded, so its get() stays null.
			L.e(App.class.getName(), "Configuration unreadable", e);
		}
	}

	public AppComponent getComponent() {
		return component;
	}
}
