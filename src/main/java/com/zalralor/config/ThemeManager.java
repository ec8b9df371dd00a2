/*
 * Reads theme colours from the configuration's theme object on every call, so it keeps no state
 * and get() can return a new instance each time. Background URLs come from a string array of the
 * configuration, and the nested Factory builds drawables from the colours.
 */
package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zalralor.app_2540.R;
import com.zalralor.models.DataRow;

import java.util.List;

/**
 * The theme part of the configuration: colours by their K_*_COLOR keys, and background images.
 */
public class ThemeManager {

	public static final Factory FACTORY = new Factory();

	public static ThemeManager get() {
		return new ThemeManager();
	}

	public int getColor(int keyResId) {
		// Color.parseColor throws IllegalArgumentException when the stored text is not a colour it
		// understands.
		return Color.parseColor(new DataRow(ConfigManager.get().getJson(R.string.K_THEME)).getValue(keyResId));
	}

	public List<String> getBackgroundUrls() {
		return ConfigManager.get().getStrings(R.string.K_BACKGROUNDS);
	}

	public static class Factory {
		/**
		 * The navigation bar colour; translucent keeps 60% of it.
		 */
		public Drawable newActionBarBackground(boolean translucent) {
			ColorDrawable drawable = new ColorDrawable(get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
			// 153 of 255 is 60% opacity; 255 is fully opaque.
			drawable.setAlpha(translucent ? 153 : 255);
			return drawable;
		}
	}
}
