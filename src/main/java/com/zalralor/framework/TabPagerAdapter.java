/*
 * Keeps fragments and titles in two parallel lists that addTab fills together, so position i means
 * the same tab in both. Pages and tab titles are then read from these lists by position.
 */
package com.zalralor.framework;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments, each under its tab title.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addTab(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	/**
	 * Keeps the fragment the pager shows: after a restart it is the restored one, not getItem's.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment f = (Fragment) super.instantiateItem(container, position);
		// Replacing the entry lets getFragmentByTitle return the fragment that is actually on
		// screen.
		fragments.set(position, f);
		return f;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	/**
	 * The tab's position, -1 when no tab has this title.
	 */
	public int getPositionByTitle(String title) {
		// Duplicate titles resolve to the first match; with one tab titled "COMMENTS", that title
		// gives 0.
		return titles.indexOf(title);
	}

	public Fragment getFragmentByTitle(String title) {
		int position = getPositionByTitle(title);
		return position == -1 ? null : fragments.get(position);
	}
}
