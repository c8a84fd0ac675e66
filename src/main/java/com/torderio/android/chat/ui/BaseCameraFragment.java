package com.torderio.android.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.support.v4.app.DialogFragment;
import com.torderio.android.core.camera.CameraHost;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.camera.PictureTransaction;

/**
 * Dialog showing a camera preview. Subclasses set the CameraHost in onCreate; the camera is held
 * only between onResume and onPause.
 */
public class BaseCameraFragment extends DialogFragment {
	/**
	 * Set in onCreate, so subclasses may use it after super.onCreate.
	 */
	protected Context mContext;
	private CameraView cameraView;
	private CameraHost host;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		setStyle(STYLE_NO_TITLE, 0);
	}

	/**
	 * Returns the CameraView, bound to the host set before.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraView = new CameraView(mContext);
		cameraView.setHost(getHost());
		return cameraView;
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.onResume();
	}

	@Override
	public void onPause() {
		cameraView.onPause();
		super.onPause();
	}

	public CameraHost getHost() {
		return host;
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	/**
	 * The JPEG goes to the host's saveImage.
	 */
	public void takePicture() {
		cameraView.takePicture(new PictureTransaction(getHost()));
	}
}
