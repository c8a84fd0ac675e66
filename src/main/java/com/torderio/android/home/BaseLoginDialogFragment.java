package com.torderio.android.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ralbetec.support.v4.app.DialogFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;

/**
 * Dialog base that loads services in onCreate and restyles the window every time the dialog
 * starts.
 */
public abstract class BaseLoginDialogFragment extends DialogFragment {
	protected String language;

	protected Context context;

	protected TordeRioWS ws;
	protected TordeRioPreferences pref;

	protected DaoManager daoManager;

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				// The background is a nine-patch image kept as base64 in the local store. Its
				// chunk defines the stretch areas, and the empty Rect gives zero padding.
				Bitmap bg = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_window_background.9.png").toString());
				window.setBackgroundDrawable(new NinePatchDrawable(getResources(), bg, bg.getNinePatchChunk(), new Rect(), null));
				WindowManager.LayoutParams params = window.getAttributes();
				params.dimAmount = 0.2f;
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// Plain assignment replaces every flag set before. FLAG_NOT_TOUCH_MODAL lets
				// touches outside the dialog reach the windows behind it.
				params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				window.setAttributes(params);
				// Fullscreen is added after setAttributes so the flag assignment above does not
				// wipe it.
				window.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
		                WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs again after rotation, before the view is rebuilt, so the context is the new activity.
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();

		ws = TordeRioWS.getInstance().initialize(context);
		pref = TordeRioPreferences.getInstance().init(context);
		daoManager = DaoManager.getInstance(context);

		language = pref.getCurrentLanguage();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept across configuration changes, so the fields set in onCreate survive rotation.
		setRetainInstance(true);
	}
}
