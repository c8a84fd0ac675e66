package com.quanolor.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the Gideros export template's GiderosGLSurfaceView (the engine's GL view): a
 * GLSurfaceView whose renderer, GiderosRenderer, runs the engine stand-in and captures the
 * view's frame to PNG files.
 */
public class GiderosGLSurfaceView extends GLSurfaceView {

	public GiderosRenderer mRenderer;

	public GiderosGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		mRenderer = new GiderosRenderer(this);
		setRenderer(mRenderer);
	}
}
