/*
 * Supplies the two pages of the chat search pager, with player search at position 0 and clan
 * search at position 1, titled with strings looked up for the current language. getItem builds a
 * fresh fragment for each call, and the page count follows the title array.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentStatePagerAdapter;
import com.torderio.android.chat.SearchClanFragment;
import com.torderio.android.chat.SearchPlayerFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;

public class SearchChatPagerAdapter extends FragmentStatePagerAdapter {
	
	private String[] titles;

	public SearchChatPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		
		DaoManager daoManager = DaoManager.getInstance(context);
		TordeRioPreferences prefs = TordeRioPreferences.getInstance().init(context);
		String language = prefs.getCurrentLanguage();
		
		// The title order must match the positions in getItem; getCount returns this array's
		// length, which is 2.
		titles = new String[] {daoManager.getStringByKey("players", language), daoManager.getStringByKey("clans", language)};
	}

	@Override
	public Fragment getItem(int pos) {
		switch (pos) {
		case 0:
			return SearchPlayerFragment.newInstance();
		case 1:
			return SearchClanFragment.newInstance();
		// Any other position falls back to the clan page.
		default:
			return SearchClanFragment.newInstance();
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
