/*
 * Creates named daemon threads but does not start them; the caller must call start().
 */
package com.zalralor.helpers;

public class ThreadFactory {
	/**
	 * Background work must not keep the process alive.
	 */
	public static Thread newThread(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}
}
