/*
 * Each tracking call builds one event hit as a map of parameters: the hit type, category, action,
 * the screen when there is one, and extra key–value pairs. The hit is then sent through a single
 * tracker shared by all calls.
 */
package com.zalralor.ga;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the analytics event hits of the app's user actions and sends them to the tracker.
 */
public class GATrackingHelper {

	private static final Tracker TRACKER = new Tracker();

	public static GAScreen getDetailScreenByController(String controller) {
		// Null or unknown controllers give the generic detail screen.
		return "MusicViewController".equals(controller) ? GAScreen.MUSIC_DETAIL : GAScreen.DETAIL;
	}

	public static void trackComment(GAScreen screen) {
		sendEvent(screen, "User Action", "Comment");
	}

	public static void trackShare(GAScreen screen, String label) {
		sendEvent(screen, "User Action", "Share", "&el", label);
	}

	public static void trackPlayTrack() {
		// Playback has no screen, so &cd is left out.
		sendEvent(null, "Media Player", "Play");
	}

	private static void sendEvent(GAScreen screen, String category, String action, String... extra) {
		Map<String, String> hit = new HashMap<>();
		hit.put("&t", "event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		if (screen != null) {
			hit.put("&cd", screen.getScreenName());
		}
		// Extras are read as key-value pairs; an odd trailing key is dropped, so ("&el", "x",
		// "&ev") adds only &el.
		for (int i = 0; i + 1 < extra.length; i += 2) {
			hit.put(extra[i], extra[i + 1]);
		}
		TRACKER.send(hit);
	}
}
