/*
 * Supplies the two media pages to a view pager: position 0 creates the local photo fragment and
 * any other position the online one, each tab titled from TITLES.
 */
package com.torderio.android.media.adapter;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentPagerAdapter;
import com.torderio.android.media.LocalPhotoFragment;
import com.torderio.android.media.OnlinePhotoFragment;

/**
 * Two media pages: the photos on the device, then the user's online photos.
 */
public class MediaPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Its length sets the page count, so a third title would add a page that getItem also serves
	 * with the online fragment.
	 */
	private static final String[] TITLES = { "Local", "Online" };

	public MediaPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? LocalPhotoFragment.newInstance() : OnlinePhotoFragment.newInstance();
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
}
