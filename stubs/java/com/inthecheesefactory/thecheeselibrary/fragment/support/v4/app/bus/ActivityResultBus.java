/*
 * Replacement for the cheese library's ActivityResultBus, which is not served: an Otto bus whose
 * events are posted on the main thread, after the current message.
 */
package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class ActivityResultBus extends Bus {

	private static final ActivityResultBus INSTANCE = new ActivityResultBus();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static ActivityResultBus getInstance() {
		return INSTANCE;
	}

	public void postQueue(final Object event) {
		handler.post(() -> post(event));
	}
}
