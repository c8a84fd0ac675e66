package com.torderio.android.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralbetec.support.v4.app.DialogFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.Util;

/**
 * Base class for TordeRioChat's small picker dialogs (stickers, photos, emoticons). Subclasses
 * give the content, the window size, the nine-patch background and where the window sits.
 * Lifecycle order for subclasses: initVariables, then setContentView, then loadData.
 */
public abstract class BaseDialogFragment extends DialogFragment {
	/**
	 * Set in onCreate before initVariables runs.
	 */
	protected Context mContext;
	protected DaoManager daoManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		daoManager = DaoManager.getInstance(mContext);
		setStyle(STYLE_NO_TITLE, 0);
		initVariables();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return setContentView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so loadData can fill the view from setContentView.
		loadData();
	}

	/**
	 * Sizes and places the window once it exists: right under the anchor plus getYPos when there
	 * is an anchor, otherwise getYPos above the bottom edge of the screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		// The image must be a compiled nine-patch, or getNinePatchChunk gives no chunk.
		Bitmap src = Util.decodeBitmapFromBase64(getWindowBackground());
		window.setBackgroundDrawable(new NinePatchDrawable(getResources(), src, src.getNinePatchChunk(), new Rect(), null));

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = getWidth();
		lp.height = getHeight();
		View anchor = getAnchor();
		if (anchor != null) {
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			lp.y = location[1] + anchor.getHeight() + getYPos();
		} else {
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			lp.y = getYPos();
		}
		window.setAttributes(lp);
	}

	/**
	 * Init fragment's variables.
	 */
	protected abstract void initVariables();

	/**
	 * Load the data shown in the content view.
	 */
	protected abstract void loadData();

	/**
	 * The view the window is placed under, or null to place it at the bottom.
	 */
	protected abstract View getAnchor();

	/**
	 * Vertical offset of the window in pixels.
	 */
	protected abstract int getYPos();

	protected abstract int getWidth();

	protected abstract int getHeight();

	/**
	 * Subclasses must provide method to set fragment's content view.
	 */
	protected abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Base64 of the nine-patch PNG drawn behind the content.
	 */
	protected abstract String getWindowBackground();
}
