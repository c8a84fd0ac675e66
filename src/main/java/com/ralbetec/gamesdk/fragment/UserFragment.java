/*
 * Shows a dialog with two tabs, login and register, paged by a ViewPager and linked to a
 * TabPageIndicator. initVariables builds the localized tab titles, and the adapter's page count
 * and titles come from that array. Only the login page receives this dialog's arguments.
 */
package com.ralbetec.gamesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.widget.vpi.TabPageIndicator;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentPagerAdapter;
import com.ralbetec.support.v4.view.ViewPager;

public class UserFragment extends BaseDialogFragment {

	private String[] TITLE;

	private ViewPager viewPager;
	private TabPageIndicator indicator;

	private RalbetecDatabaseHelper db;
	
	private String lang;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_activity_login, null);

		viewPager = (ViewPager) mParent.findViewById(R.id.com_ralbetec_pager);
		indicator = (TabPageIndicator) mParent
				.findViewById(R.id.com_ralbetec_indicator);

		// The adapter is given the activity's support fragment manager, so the pages are managed
		// there and not by a child manager of this dialog.
		FragmentPagerAdapter adapter = new RalbetecPagerAdapter(
				getActivity().getSupportFragmentManager());
		viewPager.setAdapter(adapter);

		indicator.setViewPager(viewPager);

		return mParent;
	}

	private class RalbetecPagerAdapter extends FragmentPagerAdapter {

		public RalbetecPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Position 0 is the login page and receives this dialog's arguments; every other
			// position creates a register page without arguments.
			if (position == 0) {
				fragment = new LoginFragment();
				fragment.setArguments(getArguments());
			} else {
				fragment = new RegisterFragment();
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position].toUpperCase();
		}

		@Override
		public int getCount() {
			// The page count follows the title array, which initVariables fills with exactly two
			// entries.
			return TITLE.length;
		}
	}

	@Override
	protected void initVariables() {
		RalbetecPreferenceHelper helper = RalbetecPreferenceHelper.getInstance()
				.init(mContext);
		lang = helper.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		
		TITLE = new String[] {
				Util.getTextString(mContext, lang, R.string.com_ralbetec_login,
						db),
				Util.getTextString(mContext, lang, R.string.com_ralbetec_register,
						db) };
	}

	@Override
	protected void initActions() {
	}
}
