/*
 * Keeps fragments and titles in two lists that addFragment grows together, so index i gives both a
 * fragment and its title. Fragments should be added before the adapter is given to a pager.
 */
package com.zalralor.framework;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments of a tab pager, found by their tab titles.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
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
	 * -1 when no tab has the title.
	 */
	public int getPositionByTitle(String title) {
		// Exact, case-sensitive match; with duplicate titles the first one wins.
		return titles.indexOf(title);
	}

	public Fragment getFragmentByTitle(String title) {
		int position = getPositionByTitle(title);
		// A title not present gives null instead of an index error.
		return position == -1 ? null : fragments.get(position);
	}
}
