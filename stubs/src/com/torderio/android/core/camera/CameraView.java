/*
 * Replaces CameraView of the CWAC-Camera library (commonsware/cwac-camera, vendored here under
 * core.camera): a view that shows the live preview of the camera its CameraHost chooses and takes
 * pictures for it. The owner calls onResume() and onPause() with its own lifecycle (the camera is
 * held only in between) and takePicture(PictureTransaction) to shoot; the JPEG goes to the
 * transaction's host.
 */
package com.torderio.android.core.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraView extends ViewGroup {

	private CameraHost host;
	private PreviewStrategy previewStrategy;
	private Camera camera;
	private int cameraId = -1;
	private boolean inPreview = false;
	private boolean autoFocus = false;
	private int displayOrientation = 0;

	public CameraView(Context context) {
		super(context);
		if (context instanceof CameraHostProvider) {
			setHost(((CameraHostProvider) context).getCameraHost());
		}
	}

	public CameraHost getHost() {
		return host;
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	/**
	 * Opens the host's camera and shows the preview once the preview surface is ready.
	 */
	public void onResume() {
		previewStrategy = new SurfacePreviewStrategy(this);
		addView(previewStrategy.getWidget());
		cameraId = host.getCameraId();
		if (cameraId < 0) {
			host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
			return;
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
		}
	}

	/**
	 * Stops the preview and releases the camera for other apps.
	 */
	public void onPause() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
		removeView(previewStrategy.getWidget());
	}

	/**
	 * Focuses first when the camera can, then takes the picture. Does nothing while there is no
	 * preview (no camera, or a picture being taken).
	 */
	public void takePicture(final PictureTransaction xact) {
		if (camera == null || !inPreview) {
			return;
		}
		inPreview = false;
		if (autoFocus) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera cam) {
					host.onAutoFocus(success, cam);
					shoot(xact);
				}
			});
		} else {
			shoot(xact);
		}
	}

	private void shoot(final PictureTransaction xact) {
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				xact.getHost().saveImage(xact, data);
				if (!host.useSingleShotMode() && camera != null) {
					camera.startPreview();
					inPreview = true;
				}
			}
		});
	}

	/**
	 * Called by the preview strategy when the surface has its size: sets up the camera for it
	 * and starts the preview.
	 */
	void startPreview(int width, int height) {
		if (camera == null) {
			return;
		}
		stopPreview();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getDisplayRotationDegrees();
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The preview is turned to match the screen (mirrored for the front camera), and the JPEG
		// is tagged with the same turn.
		if (front) {
			displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			displayOrientation = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(displayOrientation);

		Camera.Parameters params = camera.getParameters();
		params.setRotation(front ? (info.orientation + degrees) % 360
				: (info.orientation - degrees + 360) % 360);
		boolean turned = displayOrientation == 90 || displayOrientation == 270;
		Camera.Size size = closestPreviewSize(params.getSupportedPreviewSizes(),
				turned ? height : width, turned ? width : height);
		params.setPreviewSize(size.width, size.height);
		autoFocus = params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
		if (autoFocus) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(params);

		try {
			previewStrategy.attach(camera);
		} catch (IOException e) {
			host.handleException(e);
			return;
		}
		camera.startPreview();
		inPreview = true;
		if (autoFocus) {
			host.autoFocusAvailable();
		} else {
			host.autoFocusUnavailable();
		}
	}

	void stopPreview() {
		if (camera != null && inPreview) {
			camera.stopPreview();
		}
		inPreview = false;
	}

	private int getDisplayRotationDegrees() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * The supported size whose shape is nearest width:height, the larger one on a tie.
	 */
	private static Camera.Size closestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		double wanted = (double) width / height;
		Camera.Size best = sizes.get(0);
		for (Camera.Size s : sizes) {
			double diff = Math.abs((double) s.width / s.height - wanted);
			double bestDiff = Math.abs((double) best.width / best.height - wanted);
			if (diff < bestDiff || (diff == bestDiff && s.width * s.height > best.width * best.height)) {
				best = s;
			}
		}
		return best;
	}

	/**
	 * Takes all the room it is given, whatever its layout params.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
