/*
 * Keeps a reference to its view from attachView until detachView.
 */
package com.zalralor.framework;

/**
 * Holds its view while the view is shown.
 */
public class BaseMvpPresenter<V extends BaseMvpView> {

	private V view;

	public void attachView(V view) {
		this.view = view;
	}

	public void detachView() {
		view = null;
	}

	public V getView() {
		// Null before attach and after detach, so callers check before using it.
		return view;
	}
}
