/*
 * Provides shared setup and view builders for search screens built as fragments. onCreate fills
 * the protected fields that both helpers read (context, web-service handle, string store, current
 * language and an empty cursor), so getHeaderView and setEmptyList must only run after it.
 * getHeaderView builds a rounded search bar and keeps its EditText in edtSearch for subclasses.
 * setEmptyList swaps in a centered message that the list shows when it has no rows.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetec.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;

public class BaseSearchFragment extends Fragment {

	protected EditText edtSearch;
	protected Context context;
	protected TordeRioWS ws;
	protected String language;
	protected DaoManager daoManager;
	/**
	 * Set to an empty string in onCreate; nothing in this class changes it afterwards.
	 */
	protected String cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		cursor = "";
		ws = TordeRioWS.getInstance().initialize(context);
		daoManager = DaoManager.getInstance(context);
		language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
	}

	/**
	 * Builds a full-width row holding one inset wrapper, with a 24dp icon on the left and a
	 * borderless 24dp-tall EditText on the right. Each call replaces edtSearch with a new
	 * EditText, so only the last header built stays reachable through that field.
	 */
	protected View getHeaderView() {
		int height = DeviceUtil.convertDpToPixel(context, 24);
		int padding = DeviceUtil.convertDpToPixel(context, 8);
		
		LinearLayout view = new LinearLayout(context);
		AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp1);

		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		// The radius passed is the 24dp content height, while the bar itself is 32dp tall once its
		// 4dp top and bottom padding is added.
		ResourceUtil.setViewBackground(wrapper, createRoundedBackground(height));
		wrapper.setGravity(Gravity.CENTER);
		wrapper.setPadding(padding, (padding / 2), padding, (padding / 2));
		LinearLayout.LayoutParams lpWrapper = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpWrapper.setMargins(padding, padding, padding, padding);
		wrapper.setLayoutParams(lpWrapper);

		ImageView img = new ImageView(context);
		ResourceUtil.setImageBitmap(img, daoManager, "head_chat.png");
		img.setLayoutParams(new LayoutParams(height, height));

		edtSearch = new EditText(context);
		edtSearch.setHint(daoManager.getStringByKey("search", language));
		edtSearch.setTextSize(13f);
		edtSearch.setTextColor(Color.parseColor("#292f33"));
		edtSearch.setHintTextColor(Color.parseColor("#8e8e93"));
		edtSearch.setSingleLine(true);
		edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edtSearch.setPadding(padding, 0, 0, 0);
		// A null background drops the field's default styling so it sits flat inside the rounded
		// wrapper.
		ResourceUtil.setViewBackground(edtSearch, null);
		edtSearch.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));

		wrapper.addView(img);
		wrapper.addView(edtSearch);
		view.addView(wrapper);
		return view;
	}
	
	/**
	 * lv must already have a ViewGroup parent, because the message is inserted there as a sibling.
	 * Any earlier empty view is removed first, so repeated calls replace the message instead of
	 * stacking views.
	 */
	protected void setEmptyList(ListView lv, String message) {
		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		if (lv.getEmptyView() != null)
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		((ViewGroup) lv.getParent()).addView(txtEmpty, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}

	/**
	 * Draws a thin border by stacking two rounded shapes: the grey outer layer carries 1dp
	 * padding, which LayerDrawable uses to inset the white layer above it. The inner radius
	 * shrinks by twice that padding; for example, if 1dp is 2px and radius is 48px, the inner
	 * shape uses 48 - 4 = 44px.
	 */
	private Drawable createRoundedBackground(int radius) {
		int pad1 = DeviceUtil.convertDpToPixel(context, 1);
		float outerRadius[] = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		RoundRectShape rr1 = new RoundRectShape(outerRadius, null, null);
		ShapeDrawable drawable1 = new ShapeDrawable(rr1);
		drawable1.getPaint().setColor(Color.parseColor("#e8eaf1"));
		drawable1.setPadding(pad1, pad1, pad1, pad1);
		
		radius = radius - (pad1 * 2);
		outerRadius = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		RoundRectShape rr2 = new RoundRectShape(outerRadius, null, null);
		ShapeDrawable drawable2 = new ShapeDrawable(rr2);
		drawable2.getPaint().setColor(Color.WHITE);
		
		LayerDrawable layers = new LayerDrawable(new Drawable[] { drawable1,
				drawable2 });
		return layers;
	}
}
