/*
 * Stand-in for Twitter's sign-in SDK, which can't be had here: it signs nobody in and only logs
 * the login result it is handed.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Intent;
import android.util.Log;

public class TwitterAuthClient {
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("TwitterAuthClient", "Sign-in stand-in: result " + resultCode + " for request " + requestCode + ", not signed in");
	}
}
