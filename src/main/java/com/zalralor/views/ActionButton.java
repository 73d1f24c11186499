/*
 * Builds itself in code as a vertical, centred stack of two TextViews that share one
 * ColorStateList. Setting the button's selected state is passed down to its children and recolours
 * both. The counter stays gone until setCounterVisible shows it.
 */
package com.zalralor.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.app_518.R;
import com.zalralor.config.ThemeManager;

/**
 * A button of the action panel: its word and a counter below it. Selected (a favorite, a like)
 * it takes the theme's action panel colour, grey otherwise.
 */
public class ActionButton extends LinearLayout {

	public enum Type {
		SHARE(R.string.share), FAVORITE(R.string.favorite), LIKE(R.string.like), COMMENT(R.string.comments);

		/**
		 * A string resource id, passed to setText as an id rather than as text.
		 */
		final int label;

		Type(int label) {
			this.label = label;
		}
	}

	private final TextView counter;

	public ActionButton(Context context, Type type) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// A state list uses the first entry that matches, so selected takes the theme colour and
		// the empty set catches every other state as grey. The theme colour is read once, when the
		// button is built.
		ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
				new int[]{ThemeManager.get().getColor(R.string.K_ACTION_PANEL_ICON_COLOR), Color.GRAY});
		TextView label = new TextView(context);
		label.setText(type.label);
		label.setTextColor(colors);
		counter = new TextView(context);
		counter.setTextColor(colors);
		counter.setVisibility(GONE);
		addView(label);
		addView(counter);
	}

	public void setCounterValue(String value) {
		counter.setText(value);
	}

	public void setCounterVisible(boolean visible) {
		counter.setVisibility(visible ? VISIBLE : GONE);
	}
}
