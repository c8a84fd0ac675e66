package com.torderio.android.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralbetec.support.v4.view.ViewPager;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.home.adapter.HomePagerAdapter;

/**
 * The game's players and clans (HomePagerAdapter's two pages) under a tab strip, with a close
 * button; laid out as MediaFragment.
 */
public class GameFragment extends TordeRioBaseDialog implements View.OnClickListener {

	private ImageView imgClose;

	public static GameFragment newInstance() {
		return new GameFragment();
	}

	@Override
	protected View setContentView() {
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor("#f4f4f6"));
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		LayoutParams lpClose = new LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		PagerSlidingTabStrip tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor("#1d67f1"));
		tab.setGravity(Gravity.CENTER);
		tab.setUnderlineColor(Color.parseColor("#e8eaf1"));
		LayoutParams lpTab = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		lpTab.addRule(RelativeLayout.BELOW, imgClose.getId());
		tab.setLayoutParams(lpTab);

		ViewPager vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		LayoutParams lpVp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		vp.setAdapter(new HomePagerAdapter(getChildFragmentManager(), context));
		tab.setViewPager(vp);

		root.addView(imgClose);
		root.addView(tab);
		root.addView(vp);
		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		}
	}
}
