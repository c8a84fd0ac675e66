/*
 * Shows a fixed-height dialog whose tab strip and pager present the login pages supplied by
 * UserLoginPagerAdapter. The pages live in the child fragment manager, so onActivityResult
 * forwards results to them. onDismiss posts FinishTordeRioActivity whenever the dialog closes, and
 * a screen view is reported once the view exists.
 */
package com.torderio.android.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.view.ViewPager;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.home.adapter.UserLoginPagerAdapter;

public class LoginWithoutTordeRioFragment extends BaseLoginDialogFragment {
	public static LoginWithoutTordeRioFragment newInstance() {
		LoginWithoutTordeRioFragment fragment = new LoginWithoutTordeRioFragment();
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs after super.onStart, which shows the dialog, so the size replaces the window's
		// default: the width wraps the content and the height is fixed at 312dp.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				DeviceUtil.convertDpToPixel(context, 312));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestFeature has to come before the dialog's content is set, which DialogFragment does
		// after onCreateView returns, so it runs first here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// tab
		tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor(COLOR_TITLE));
		tab.setUnderlineColor(Color.parseColor(COLOR_UNDERLINE));
		tab.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lpTab = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 48));
		tab.setLayoutParams(lpTab);
		// vp
		vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lpVp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The pager is placed under the strip by the strip's id, which is why setViewId is called
		// on the tab above.
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		// The child fragment manager nests the pages inside this dialog. The adapter is set before
		// setViewPager, so the strip is bound to a pager that already has its pages.
		vp.setAdapter(new UserLoginPagerAdapter(getChildFragmentManager()));
		tab.setViewPager(vp);
		// add view
		root.addView(tab);
		root.addView(vp);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ws.sendGaScreenView("login_without_torderio");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The support library hands a page's activity result (e.g. the Facebook login's) to this
		// dialog, not to the page, so the dialog passes it on to its pages.
		for (Fragment page : getChildFragmentManager().getFragments())
			if (page != null)
				page.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal, including cancel, posts FinishTordeRioActivity.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	/**
	 * These are set only in onCreateView and are the two children of the root layout.
	 */
	private ViewPager vp;
	private PagerSlidingTabStrip tab;
	private static final String COLOR_TITLE = "#1d67f1";
	private static final String COLOR_UNDERLINE = "#e8eaf1";
	private static final String COLOR_BACKGROUND = "#f4f4f6";
}
