/*
 * Replaces CameraHost of the CWAC-Camera library (commonsware/cwac-camera, vendored here under
 * core.camera): what a CameraView asks of its owner, which camera to open, how to take and
 * where to deliver pictures, and how failures are reported.
 */
package com.torderio.android.core.camera;

import android.hardware.Camera;

public interface CameraHost extends Camera.AutoFocusCallback {

	enum FailureReason {
		NO_CAMERAS_REPORTED, UNKNOWN
	}

	/**
	 * @return the id of the camera to open, or -1 when the device has none
	 */
	int getCameraId();

	/**
	 * true: the preview stays stopped after a picture; false: it restarts.
	 */
	boolean useSingleShotMode();

	void autoFocusAvailable();

	void autoFocusUnavailable();

	/**
	 * Receives the JPEG bytes of a picture taken for xact.
	 */
	void saveImage(PictureTransaction xact, byte[] image);

	void onCameraFail(FailureReason reason);

	void handleException(Exception e);
}
