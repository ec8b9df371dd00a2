/*
 * Static helpers on the application: a network check, a sleep that keeps the interrupt flag, an
 * empty-string test, the placeholder drawable and the screen width.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zalralor.app_2540.R;

public class Utils {

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, and that counts as down.
		return info != null && info.isConnected();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers can still see it; the sleep just ends
			// early.
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	public static int getPlaceholderId() {
		return R.drawable.icon;
	}

	public static int getDeviceWidth() {
		return App.get().getResources().getDisplayMetrics().widthPixels;
	}
}
