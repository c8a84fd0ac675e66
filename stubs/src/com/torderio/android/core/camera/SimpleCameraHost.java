/*
 * Replaces SimpleCameraHost of the CWAC-Camera library (commonsware/cwac-camera, vendored here
 * under core.camera): a CameraHost that opens the back camera (or the front one when
 * useFrontFacingCamera says so), saves each picture as a JPEG in the public Pictures folder and
 * has the media scanner index it. Subclasses override what they need; Builder sets the options.
 */
package com.torderio.android.core.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimpleCameraHost implements CameraHost {

	private static final String TAG = "SimpleCameraHost";

	private final Context context;
	private boolean scanSavedImage = true;
	private boolean useSingleShotMode = false;

	public SimpleCameraHost(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public int getCameraId() {
		int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// No camera on the wanted side: the first one, if any.
		return count > 0 ? 0 : -1;
	}

	public boolean useFrontFacingCamera() {
		return false;
	}

	@Override
	public boolean useSingleShotMode() {
		return useSingleShotMode;
	}

	@Override
	public void autoFocusAvailable() {
		Log.d(TAG, "Auto-focus available");
	}

	@Override
	public void autoFocusUnavailable() {
		Log.d(TAG, "Auto-focus unavailable");
	}

	/**
	 * Plays the focus sound when the focus succeeded.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			new MediaActionSound().play(MediaActionSound.FOCUS_COMPLETE);
		}
	}

	@Override
	public void saveImage(PictureTransaction xact, byte[] image) {
		File photo = getPhotoPath();
		try {
			FileOutputStream fos = new FileOutputStream(photo);
			fos.write(image);
			fos.close();
			if (scanSavedImage()) {
				MediaScannerConnection.scanFile(context, new String[] { photo.getPath() },
						new String[] { "image/jpeg" }, null);
			}
		} catch (IOException e) {
			handleException(e);
		}
	}

	@Override
	public void onCameraFail(FailureReason reason) {
		Log.e(TAG, "Camera access failed: " + reason);
	}

	@Override
	public void handleException(Exception e) {
		Log.e(TAG, "Exception in camera host", e);
	}

	protected boolean scanSavedImage() {
		return scanSavedImage;
	}

	/**
	 * A new file in the public Pictures folder, named by the time, e.g. Photo-20240131-101500.jpg.
	 */
	protected File getPhotoPath() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		return new File(dir, "Photo-" + ts + ".jpg");
	}

	public static class Builder {
		private final SimpleCameraHost host;

		public Builder(SimpleCameraHost host) {
			this.host = host;
		}

		public Builder scanSavedImage(boolean scanSavedImage) {
			host.scanSavedImage = scanSavedImage;
			return this;
		}

		public Builder useSingleShotMode(boolean useSingleShotMode) {
			host.useSingleShotMode = useSingleShotMode;
			return this;
		}

		public SimpleCameraHost build() {
			return host;
		}
	}
}
