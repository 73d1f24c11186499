/*
 * A horizontal LinearLayout, the default orientation, that creates buttons already wired to their
 * listeners and lays out a given set in a row.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of action buttons of equal width.
 */
public class ActionPanel extends LinearLayout {

	public ActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionButton createDefaultActionButton(ActionButton.Type type, OnClickListener listener) {
		ActionButton button = new ActionButton(getContext(), type);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Shows these buttons, in this order, instead of the ones shown before.
	 */
	public void setUpActionButtons(ActionButton[] buttons) {
		// Clearing first makes repeated calls replace rather than append, and an empty array
		// leaves the panel blank.
		removeAllViews();
		for (ActionButton b : buttons) {
			// Width 0 with weight 1 gives every button an equal share of the row, whatever its
			// text length.
			addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
