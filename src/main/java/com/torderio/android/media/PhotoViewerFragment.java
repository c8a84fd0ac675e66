/*
 * Shows one image in a zoomable dialog, taking the image location from its arguments. newInstance
 * stores the url and the local flag in a bundle, and onCreate reads them back under the same keys.
 * onCreateView builds a full-size ImageViewTouch. onActivityCreated has Picasso load either a file
 * or a URL into it, and onStart sizes the window to the screen orientation.
 */
package com.torderio.android.media;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralbetec.support.v4.app.DialogFragment;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.media.widget.ImageViewTouch;
import com.torderio.android.media.widget.ImageViewTouchBase;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhotoViewerFragment extends DialogFragment {

	private Context context;
	private boolean isFromLocal;
	private String imagePath;

	private ImageViewTouch image;

	public static PhotoViewerFragment newInstance(String url, boolean isFromLocal) {
		PhotoViewerFragment pvf = new PhotoViewerFragment();
		Bundle bundle = new Bundle();
		bundle.putString("IMAGE_URL", url);
		bundle.putBoolean("isFromLocal", isFromLocal);
		pvf.setArguments(bundle);
		return pvf;
	}

	public PhotoViewerFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// In portrait the window is the screen width minus two paddings by two thirds of the
		// height. For example, 1080x1920 with 8dp = 24px gives 1032x1280. Landscape swaps the
		// roles, so 1920x1080 gives 1280x1032. Any other orientation value keeps the WRAP_CONTENT
		// size.
		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.dimAmount = 0.2f;
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// Assigning the flags replaces all existing flags. FLAG_NOT_TOUCH_MODAL lets
				// touches outside the window reach the windows behind it.
				lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				lp.width = LayoutParams.WRAP_CONTENT;
				lp.height = LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);

				int width = DeviceUtil.getScreenWidth(context);
				int height = DeviceUtil.getScreenHeight(context);
				int padding = DeviceUtil.convertDpToPixel(context, 8);
				int screenOrientation = Util.getScreenOrientation(context);

				if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
					window.setLayout(width - 2 * padding, 2 * height / 3);
				} else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					window.setLayout(2 * width / 3, height - 2 * padding);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		this.isFromLocal = getArguments().getBoolean("isFromLocal");
		this.imagePath = getArguments().getString("IMAGE_URL");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Android requires requestFeature before the window gets its content, and onCreateView
		// runs before DialogFragment sets that content.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		Context context = getActivity();

		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		image = new ImageViewTouch(context);
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		LayoutParams lpImage = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setLayoutParams(lpImage);

		root.addView(image);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When the flag is true the path is opened as a file. Otherwise it is handed to Picasso as
		// a URI string, which is how OnlinePhotoFragment uses it.
		if (isFromLocal) {
			Picasso.with(context).load(new File(imagePath)).into(image);
		} else {
			Picasso.with(context).load(imagePath).into(image);
		}
	}
}
