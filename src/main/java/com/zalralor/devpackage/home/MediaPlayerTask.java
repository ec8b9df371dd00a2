/*
 * Creates one MediaPlayerService on the first call and then always returns it; synchronized, so
 * two first calls cannot make two players.
 */
package com.zalralor.devpackage.home;

import com.zalralor.helpers.App;
import com.zalralor.mediaplayer.MediaPlayerService;

/**
 * Holds the app's one player.
 */
public class MediaPlayerTask {

	private static MediaPlayerService mediaStreamer;

	public static synchronized MediaPlayerService getMediaStreamer() {
		if (mediaStreamer == null) {
			// Built on the application context, so the player is not bound to any one screen.
			mediaStreamer = new MediaPlayerService(App.get());
		}
		return mediaStreamer;
	}
}
