/*
 * Builds a vertical button from the action_button layout. Its Type sets the icon and label, and
 * the counter text view can be updated or hidden afterwards. Type ties each action to its drawable
 * and string resources.
 */
package com.zalralor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.app_2540.R;

/**
 * An icon with its word and a counter; the icon's background shows the selected state.
 */
public class ActionButton extends LinearLayout {

	public enum Type {
		SHARE(R.drawable.ic_share, R.string.share),
		FAVORITE(R.drawable.ic_favorite, R.string.favorite),
		LIKE(R.drawable.ic_like, R.string.like),
		COMMENT(R.drawable.ic_comment, R.string.comment);

		/**
		 * Resource ids, not values: a drawable for the icon and a string for the label.
		 */
		final int icon;
		final int label;

		Type(int icon, int label) {
			this.icon = icon;
			this.label = label;
		}
	}

	private final TextView counter;

	public ActionButton(Context context, Type type) {
		super(context);
		setOrientation(VERTICAL);
		// The layout must provide action_icon, action_label and action_counter, or the lookups
		// below return null.
		LayoutInflater.from(context).inflate(R.layout.action_button, this);
		((ImageView) findViewById(R.id.action_icon)).setImageResource(type.icon);
		((TextView) findViewById(R.id.action_label)).setText(type.label);
		counter = findViewById(R.id.action_counter);
	}

	public void setCounterValue(String value) {
		counter.setText(value);
	}

	public void setCounterVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden counter takes no space.
		counter.setVisibility(visible ? VISIBLE : GONE);
	}
}
