package com.torderio.android.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralbetec.support.v4.view.ViewPager;
import com.torderio.android.chat.adapter.SearchChatPagerAdapter;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

/**
 * Compose dialog: players and clans tabs to pick someone to chat with. It is shown over the
 * hidden recent-chat dialog on the back stack, so closing it brings that dialog back.
 */
public class SearchChatFragment extends TordeRioBaseDialog implements View.OnClickListener {

	private static final String COLOR_TAB = "#1d67f1";
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE = "#e8eaf1";

	private ImageView imgClose;
	private PagerSlidingTabStrip tab;
	private ViewPager vp;

	public static SearchChatFragment newInstance() {
		SearchChatFragment fragment = new SearchChatFragment();
		return fragment;
	}

	@Override
	protected View setContentView() {
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		LayoutParams lpClose = new LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor(COLOR_TAB));
		tab.setGravity(Gravity.CENTER);
		tab.setUnderlineColor(Color.parseColor(COLOR_LINE));
		LayoutParams lpTab = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		lpTab.addRule(RelativeLayout.BELOW, imgClose.getId());
		tab.setLayoutParams(lpTab);

		// The pages are fragments, so the pager needs an id to hold them.
		vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		LayoutParams lpVp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		// The pages are nested in this dialog, so they use the child fragment manager.
		vp.setAdapter(new SearchChatPagerAdapter(getChildFragmentManager(), context));
		// The strip builds its tabs from the adapter set above.
		tab.setViewPager(vp);

		root.addView(imgClose);
		root.addView(tab);
		root.addView(vp);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_chat.png");
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		}
	}
}
