/*
 * onCreate makes the presenter through the subclass hook and attaches this screen. setContentView
 * binds ButterKnife after the layout is inflated so that the bindings can find the views.
 * onDestroy detaches the presenter and releases the bindings.
 */
package com.zalralor.framework;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Attaches the presenter to the screen, and binds the screen's views once its layout is set.
 */
public abstract class BaseMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends AppCompatActivity implements BaseMvpView {

	protected P presenter;
	private Unbinder unbinder;

	protected abstract P createPresenter();

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = createPresenter();
		// Unchecked: the subclass itself must implement V.
		presenter.attachView((V) this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each call rebinds, and only the last Unbinder is kept.
		unbinder = ButterKnife.bind(this);
	}

	@Override
	protected void onDestroy() {
		presenter.detachView();
		// Null when no layout was ever set.
		if (unbinder != null) {
			unbinder.unbind();
		}
		super.onDestroy();
	}
}
