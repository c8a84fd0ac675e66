/*
 * Builds the language settings dialog in code: a close button, a 1dp divider and a language list
 * stacked in a RelativeLayout. setContentView creates the views, and onActivityCreated fills the
 * list only after the base class's call, then sets the header image and the adapter. Tapping close
 * just dismisses; tapping a row writes that language's code to preferences and dismisses.
 */
package com.torderio.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.home.adapter.LanguageAdapter;

import java.util.ArrayList;

/**
 * Settings dialog opened from home: the language picker. It is shown over the hidden home dialog
 * on the back stack, so closing it brings home back. A picked language is stored and used by the
 * dialogs created after it.
 */
public class SettingFragment extends TordeRioBaseDialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE = "#e8eaf1";

	private ImageView imgClose;
	private ListView lv;

	public static SettingFragment newInstance() {
		SettingFragment fragment = new SettingFragment();
		return fragment;
	}

	@Override
	protected View setContentView() {
		// Sizes in dp converted to pixels: a 48 by 36 close button and 8dp spacing.
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		ResourceUtil.setViewId(imgClose);
		// The close icon is a bitmap loaded by file name through daoManager, not from Android
		// resources.
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		LayoutParams lpClose = new LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		View line = new View(context);
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		LayoutParams lpLine = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine.setMargins(0, padding, 0, 0);
		// This rule needs the id that setViewId gave the close button; the list below then hangs
		// off the line's id the same way.
		lpLine.addRule(RelativeLayout.BELOW, imgClose.getId());
		line.setLayoutParams(lpLine);

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setBackgroundColor(Color.WHITE);
		lv.setCacheColorHint(Color.TRANSPARENT);
		LayoutParams lpLv = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpLv.addRule(RelativeLayout.BELOW, line.getId());
		lv.setLayoutParams(lpLv);
		lv.setOnItemClickListener(this);

		root.addView(imgClose);
		root.addView(line);
		root.addView(lv);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "btn_settings.png");
		// The languages from daoManager are copied into a new ArrayList for the adapter.
		lv.setAdapter(new LanguageAdapter(context, new ArrayList<Language>(daoManager.getListLanguage())));
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row's item is read back through the parent and cast to Language, so the adapter must
		// hand out Language objects.
		Language lang = (Language) parent.getItemAtPosition(position);
		pref.setCurrentLang(lang.getCode());
		dismiss();
	}
}
