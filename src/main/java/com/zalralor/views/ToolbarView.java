/*
 * A Toolbar whose navigation click finishes the hosting activity. It also offers a background
 * setter and a tint for the navigation icon.
 */
package com.zalralor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * The detail screens' toolbar: its up icon closes the screen, and the layout puts the
 * toolbar_title TextView in it.
 */
public class ToolbarView extends Toolbar {

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The click casts the view's context, so the toolbar must be inflated with the Activity
		// itself as its context.
		setNavigationOnClickListener(new View.OnClickListener() {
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
		// mutate gives this drawable its own state, so the tint does not spread to other uses of
		// the same icon. A navigation icon must already be set.
		getNavigationIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}
