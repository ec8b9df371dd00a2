/*
 * Inflates toolbar_view and wires its back icon to close the hosting activity. Background and icon
 * tint can be set afterwards.
 */
package com.zalralor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalralor.app_2540.R;

/**
 * A screen's top bar: a back icon and the toolbar_title.
 */
public class ToolbarView extends LinearLayout {

	private final ImageView back;

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.toolbar_view, this);
		back = findViewById(R.id.toolbar_back);
		// The view's context must be an Activity, or the cast throws on click.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
	}

	public void setBg(Drawable background) {
		setBackground(background);
	}

	public void setIconsColor(int color) {
		// Tints only the back icon; the title is unaffected.
		back.setColorFilter(color);
	}
}
