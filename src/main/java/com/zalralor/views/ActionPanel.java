/*
 * Builds ActionButtons with their click listeners and lays a given array of them out horizontally.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of action buttons.
 */
public class ActionPanel extends LinearLayout {

	public ActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionButton createDefaultActionButton(ActionButton.Type type, View.OnClickListener listener) {
		ActionButton button = new ActionButton(getContext(), type);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Shows these buttons, in this order, sharing the row equally.
	 */
	public void setUpActionButtons(ActionButton[] buttons) {
		// Clears earlier buttons, so a repeat call replaces the row rather than adding to it.
		removeAllViews();
		for (ActionButton button : buttons) {
			// Width 0 with weight 1 gives each button an equal share. Example: four buttons each
			// get a quarter.
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
