/*
 * Base listener with empty callbacks; any callback not overridden does nothing.
 */
package com.zalralor.events;

/**
 * Receives the answers of DataAccess on the main thread; override what is needed.
 */
public class OnDataReadyAdapter {

	public void onDataReady(Object result, String type, Object requestedObject) {
	}

	public void onDataError(Exception e, String type, Object requestedObject) {
	}
}
