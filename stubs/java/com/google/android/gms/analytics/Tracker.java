/*
 * Stand-in for the analytics service (no served version works beside play-services-maps here):
 * it logs every hit it is sent instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> hit) {
		Log.i("Tracker", "Analytics hit " + hit);
	}
}
