/*
 * On a click, logs the device id at debug level and shows the nickname in a short toast over the
 * given activity. All three values are fixed at construction.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/**
 * A click on a user's avatar names that user.
 */
public class OnAvatarClickListener implements View.OnClickListener {

	private final Activity activity;
	private final String deviceId;
	private final String nickname;

	public OnAvatarClickListener(Activity activity, String deviceId, String nickname) {
		this.activity = activity;
		this.deviceId = deviceId;
		this.nickname = nickname;
	}

	@Override
	public void onClick(View v) {
		L.d(OnAvatarClickListener.class.getName(), Strings.build("Avatar of device ", deviceId));
		Toast.makeText(activity, nickname, Toast.LENGTH_SHORT).show();
	}
}
