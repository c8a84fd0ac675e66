/*
 * Reuses the home dialog's layout but replaces its grid with a tab strip above a two-page view
 * pager, and turns bus events from those pages into home item clicks. setContentView lets the
 * parent build the root and grid first, gives the strip the grid's layout params, then swaps the
 * grid out for the strip and pager. The fragment is on the event bus from onCreate to onDestroy,
 * so its two handlers only receive events while it exists.
 */
package com.torderio.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralbetec.support.v4.view.ViewPager;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.home.adapter.HomePagerAdapter;

/**
 * The home dialog with the game's players and clans (HomePagerAdapter's two pages) under a tab
 * strip in place of its grid. The pages' header buttons run the home's "Invite friends" and
 * "Create a clan" items.
 */
public class GameFragment extends HomeFragment {

	public static GameFragment newInstance() {
		return new GameFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected View setContentView() {
		RelativeLayout root = (RelativeLayout) super.setContentView();

		PagerSlidingTabStrip tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor("#1d67f1"));
		tab.setGravity(Gravity.CENTER);
		tab.setUnderlineColor(Color.parseColor("#e8eaf1"));
		// The strip reuses the grid's own layout params, so it takes the grid's place and rules in
		// the parent; only the height changes, to 36dp.
		LayoutParams lpTab = (LayoutParams) gv.getLayoutParams();
		lpTab.height = DeviceUtil.convertDpToPixel(context, 36);
		tab.setLayoutParams(lpTab);

		ViewPager vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		LayoutParams lpVp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The pager fills the space under the strip, which is why the strip needs the id that
		// setViewId gave it.
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		vp.setAdapter(new HomePagerAdapter(getChildFragmentManager(), context));
		tab.setViewPager(vp);

		// The grid's params object now belongs to the strip, so the grid must be removed rather
		// than left in the layout.
		root.removeView(gv);
		root.addView(tab);
		root.addView(vp);
		return root;
	}

	/**
	 * Runs the home item click for position 0 with a null parent and view, so the inherited
	 * handler must work from the position alone.
	 */
	public void onEventMainThread(TordeRioEvent.InviteUserPlayGame e) {
		onItemClick(null, null, 0, 0);
	}

	/**
	 * Same as above for position 1.
	 */
	public void onEventMainThread(TordeRioEvent.CreateNewClan e) {
		onItemClick(null, null, 1, 0);
	}
}
