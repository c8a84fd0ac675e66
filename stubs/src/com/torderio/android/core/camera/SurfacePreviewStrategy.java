/*
 * Replaces SurfacePreviewStrategy of the CWAC-Camera library (commonsware/cwac-camera, vendored
 * here under core.camera): shows a CameraView's preview in a SurfaceView and tells the view when
 * the surface is ready or gone.
 */
package com.torderio.android.core.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

class SurfacePreviewStrategy implements PreviewStrategy, SurfaceHolder.Callback {

	private final CameraView cameraView;
	private final SurfaceView widget;

	SurfacePreviewStrategy(CameraView cameraView) {
		this.cameraView = cameraView;
		widget = new SurfaceView(cameraView.getContext());
		widget.getHolder().addCallback(this);
	}

	@Override
	public View getWidget() {
		return widget;
	}

	@Override
	public void attach(Camera camera) throws IOException {
		camera.setPreviewDisplay(widget.getHolder());
	}

	@Override
	public void attach(MediaRecorder recorder) {
		recorder.setPreviewDisplay(widget.getHolder().getSurface());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The preview starts in surfaceChanged, once the surface has its size.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		cameraView.startPreview(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraView.stopPreview();
	}
}
