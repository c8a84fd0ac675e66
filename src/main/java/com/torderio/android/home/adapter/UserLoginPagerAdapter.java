/*
 * Feeds a fixed two-tab pager: position 0 is the login fragment and any other position is the
 * register fragment, titled "Login" and "Register". These titles are fixed English strings, not
 * looked up per language like the home pager titles.
 */
package com.torderio.android.home.adapter;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentPagerAdapter;
import com.torderio.android.home.UserLoginFragment;
import com.torderio.android.home.UserRegisterFragment;

public class UserLoginPagerAdapter extends FragmentPagerAdapter{
	private static final String TAB_LOGIN = "Login";
	private static final String TAB_REGISTER = "Register";
	
	public UserLoginPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		return pos == 0 ? UserLoginFragment.newInstance() : UserRegisterFragment.newInstance();
	}

	@Override
	public int getCount() {
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return position == 0 ? TAB_LOGIN : TAB_REGISTER;
	}

}
