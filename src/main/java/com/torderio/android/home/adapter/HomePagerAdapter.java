/*
 * Feeds a two-page pager on the home screen: page 0 holds the player fragment and page 1 the clan
 * fragment. Both tab titles are looked up once, in the current language, when the adapter is
 * constructed.
 */
package com.torderio.android.home.adapter;

import android.content.Context;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentStatePagerAdapter;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.home.HomeClanFragment;
import com.torderio.android.home.HomePlayerFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

	private String[] titles;

	public HomePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		final DaoManager daoManager = DaoManager.getInstance(context);
		final String language = TordeRioPreferences.getInstance().init(context)
				.getCurrentLanguage();
		titles = new String[] {
				daoManager.getStringByKey("players", language),
				daoManager.getStringByKey("clans", language) };
	}

	@Override
	public Fragment getItem(int pos) {
		// Any position other than 0 gives the clan fragment. getCount returns the length of the
		// two-title array, which keeps positions to 0 and 1.
		switch (pos) {
		case 0:
			return HomePlayerFragment.newInstance();
		default:
			return HomeClanFragment.newInstance();
		}
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
