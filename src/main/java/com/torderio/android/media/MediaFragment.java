/*
 * Shows a full-screen media dialog with a close button, a camera button, a tab strip and a view
 * pager whose pages come from MediaPagerAdapter. setContentView builds the whole view tree in
 * code, and onViewCreated then sets the header image. Closing goes through dismiss(), so it
 * reaches onDismiss, which posts FinishTordeRioActivity. The camera button posts the same event
 * without dismissing the dialog.
 */
package com.torderio.android.media;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralbetec.support.v4.view.ViewPager;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.media.adapter.MediaPagerAdapter;

/**
 * context, daoManager and imgHeader are not declared here, so they come from TordeRioBaseDialog.
 */
public class MediaFragment extends TordeRioBaseDialog implements OnClickListener {

	private static final String COLOR_TAB = "#1d67f1";
	private static final String COLOR_BACKGROUND = "#f4f4f6";

	private ViewPager vp;
	private PagerSlidingTabStrip tab;

	private ImageView imgClose;
	private ImageView imgCamera;

	public static MediaFragment newInstance() {
		MediaFragment mf = new MediaFragment();
		return mf;
	}

	public MediaFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected View setContentView() {
		// Both buttons are 48dp by 36dp, and the tab strip reuses the 36dp height so the strip
		// lines up with the button row.
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		// Every child gets an id before any addRule call reads it, because the BELOW rules for the
		// tab strip and the pager refer to getId() of the view above.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		LayoutParams lpClose = new LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		imgCamera = new ImageView(context);
		ResourceUtil.setViewId(imgCamera);
		ResourceUtil.setImageBitmap(imgCamera, daoManager, "btn_menu_camera.png");
		LayoutParams lpInfo = new LayoutParams(width, height);
		// The camera button mirrors the close button: the same top margin, but with the side
		// margin on the right and aligned to the parent's right edge.
		lpInfo.setMargins(0, padding, padding, 0);
		lpInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgCamera.setLayoutParams(lpInfo);
		imgCamera.setClickable(true);
		imgCamera.setOnClickListener(this);

		tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor(COLOR_TAB));
		tab.setGravity(Gravity.CENTER);
		tab.setUnderlineColor(Color.parseColor("#e8eaf1"));
		LayoutParams lpTab = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		// The chain goes from the close button to the tab strip and then to the pager, so the
		// pager fills whatever height is left under the strip.
		lpTab.addRule(RelativeLayout.BELOW, imgClose.getId());
		tab.setLayoutParams(lpTab);

		vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		LayoutParams lpVp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		// The child fragment manager makes the pager's page fragments belong to this dialog rather
		// than to the activity.
		vp.setAdapter(new MediaPagerAdapter(getChildFragmentManager()));

		// The strip is linked to the pager only after the pager has its adapter.
		tab.setViewPager(vp);

		root.addView(imgClose);
		root.addView(imgCamera);
		root.addView(tab);
		root.addView(vp);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_media.png");
	}

	/**
	 * Every dismissal, including the close button, posts FinishTordeRioActivity on the default event
	 * bus.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		} else if (v == imgCamera) {
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

			// The photo path is the formatted local photo folder followed by the current time in
			// milliseconds and ".png", for example the folder followed by 123.png.
			String recordFolder = String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY, context.getPackageName());
			String recordPath = new StringBuilder(recordFolder).append(System.currentTimeMillis()).append(".png").toString();
		}
	}
}
