/*
 * Binds the Butter Knife fields right after the layout is inflated. Only setContentView with a
 * layout id does this; the View overloads do not bind.
 */
package com.zalralor.framework;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Base of the MVP screens: the activity is the view V of its presenter P. Its Butter Knife
 * fields are bound as soon as the content view is set.
 */
public abstract class BaseMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends AppCompatActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		ButterKnife.bind(this);
	}
}
