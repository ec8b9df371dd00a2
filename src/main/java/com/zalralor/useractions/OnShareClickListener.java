/*
 * On a click, builds a plain-text ACTION_SEND intent holding the share URL for the guid and share
 * type. It opens the system chooser over the activity and records the share for the given screen.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.config.ConfigManager;
import com.zalralor.ga.GAScreen;
import com.zalralor.ga.GATrackingHelper;

/**
 * Sends the item's link through Android's share chooser.
 */
public class OnShareClickListener implements View.OnClickListener {

	private final Activity activity;
	private final String guid;
	private final String shareType;
	private final GAScreen screen;

	public OnShareClickListener(Activity activity, String guid, String shareType, GAScreen screen) {
		this.activity = activity;
		this.guid = guid;
		this.shareType = shareType;
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, ConfigManager.get().getShareUrl(shareType, guid));
		// A null title leaves the chooser's heading to the system.
		activity.startActivity(Intent.createChooser(send, null));
		// Tracked as soon as the chooser opens, whether or not the user completes a share.
		GATrackingHelper.trackShare(screen, guid);
	}
}
