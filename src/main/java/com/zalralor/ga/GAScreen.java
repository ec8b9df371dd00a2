/*
 * Screen names that sendEvent puts in the hit's &cd field.
 */
package com.zalralor.ga;

/**
 * Screens as the analytics reports name them.
 */
public enum GAScreen {
	DETAIL("Detail"), MUSIC_DETAIL("Music Detail");

	private final String screenName;

	GAScreen(String screenName) {
		this.screenName = screenName;
	}

	public String getScreenName() {
		return screenName;
	}
}
