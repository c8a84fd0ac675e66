package com.torderio.android.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;

/**
 * Shared base for home tabs. Services, preferences and language are set in onCreate, so subclasses
 * can rely on them from onCreateView on.
 */
public class BaseHomeFragment extends Fragment {
	protected String cursor;
	protected int count;
	protected String language;
	protected Context context;

	protected DaoManager daoManager;
	protected TordeRioWS ws;
	protected TordeRioPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();

		// Starts empty; subclasses pass it with the first page request and replace it from each
		// response.
		cursor = "";

		daoManager = DaoManager.getInstance(context);
		ws = TordeRioWS.getInstance().initialize(context);
		pref = TordeRioPreferences.getInstance().init(context);

		language = pref.getCurrentLanguage();
	}

	/**
	 * Builds a 64dp list header row with the icon square on the left, a bold label to its right,
	 * and a 1dp divider under the label that starts after the icon.
	 */
	protected View getHeaderView(String action) {
		int size = DeviceUtil.convertDpToPixel(context, 64);

		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));

		ImageView imgInvite = new ImageView(context);
		// The icon needs an id so the RIGHT_OF and ALIGN_BOTTOM rules below can refer to it.
		ResourceUtil.setViewId(imgInvite);
		ResourceUtil.setImageBitmap(imgInvite, daoManager, "com_torderio_btn_add.png");
		// Pads by size/8 on each side; at 64dp that is 8dp, leaving a 48dp image area.
		imgInvite.setPadding(size / 8, size / 8, size / 8, size / 8);
		imgInvite.setLayoutParams(new ViewGroup.LayoutParams(size, size));

		TextView txtAction = new TextView(context);
		ResourceUtil.setViewId(txtAction);
		txtAction.setText(action);
		txtAction.setTextSize(14);
		txtAction.setTextColor(Color.parseColor("#292f33"));
		txtAction.setTypeface(txtAction.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams lpAction = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpAction.addRule(RelativeLayout.CENTER_VERTICAL);
		lpAction.addRule(RelativeLayout.RIGHT_OF, imgInvite.getId());
		txtAction.setLayoutParams(lpAction);

		View line = new View(context);
		line.setBackgroundColor(Color.parseColor("#e8eaf1"));
		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1));
		lpLine.addRule(RelativeLayout.RIGHT_OF, imgInvite.getId());
		lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, imgInvite.getId());
		line.setLayoutParams(lpLine);

		root.addView(imgInvite);
		root.addView(txtAction);
		root.addView(line);

		return root;
	}

	/**
	 * Needs lv already attached to a ViewGroup parent. It removes any earlier empty view first, so
	 * repeated calls swap the message instead of stacking views.
	 */
	protected void setEmptyList(ListView lv, String message) {
		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		if(lv.getEmptyView() != null)
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		((ViewGroup) lv.getParent()).addView(txtEmpty, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}
}
