/*
 * Base for started services: it fetches the PreferenceManager in onCreate, and onBind returns
 * null, which refuses all binding.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalralor.helpers.PreferenceManager;

/**
 * Base of the app's started (unbound) services.
 */
public abstract class AbstractService extends Service {

	protected PreferenceManager prefMan;

	@Override
	public void onCreate() {
		super.onCreate();
		// Null before onCreate, so subclasses may use it only from onCreate onwards.
		prefMan = PreferenceManager.get();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
