/*
 * Turns a string resource id into its text, which DataRow uses as a JSON key.
 */
package com.zalralor.helpers;

/**
 * Key names live in string resources (values/keys.xml).
 */
public class Keys {
	public static String get(int keyResId) {
		return App.get().getString(keyResId);
	}
}
