/*
 * One static TwitterAuthClient, built when the class loads, receives every activity result passed
 * in. Callers forward their onActivityResult arguments unchanged.
 */
package com.zalralor.helpers;

import android.content.Intent;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Hands the Twitter login's activity result on to the sign-in SDK.
 */
public class TwitterHelper {

	private static final TwitterAuthClient AUTH_CLIENT = new TwitterAuthClient();

	public static void proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
		AUTH_CLIENT.onActivityResult(requestCode, resultCode, data);
	}
}
