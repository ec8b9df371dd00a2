/*
 * Shows the launcher layout and starts the batch download from it unless the preference
 * "batchDownloadFinished" is already set. The download is stopped whenever this screen is
 * destroyed.
 */
package com.zalralor.devpackage.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalralor.app_2540.R;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.helpers.PreferenceManager;

/**
 * The launcher screen: downloads all content in the background until that has been done once.
 */
public class HomeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		if (!PreferenceManager.get().getBoolean("batchDownloadFinished")) {
			BatchDownloadManager.get().start(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Runs on every destroy, whether or not this instance started the download.
		BatchDownloadManager.get().stop();
		super.onDestroy();
	}
}
