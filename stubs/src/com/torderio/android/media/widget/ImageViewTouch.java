/*
 * Replaces ImageViewTouch of the ImageViewTouch library (sephiroth74/ImageViewTouch, vendored
 * here under media.widget): an ImageViewTouchBase that zooms with a pinch (1x to 4x around the
 * fingers) and pans with a drag while zoomed.
 */
package com.torderio.android.media.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Reacts only to pinch and drag, unlike the library's ImageViewTouch, which also zooms on a double
 * tap and scrolls on a fling.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private static final float MAX_SCALE = 4f;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float current = getUserScale();
						float target = Math.max(1f,
								Math.min(MAX_SCALE, current * detector.getScaleFactor()));
						float factor = target / current;
						userMatrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
						if (scaleDetector.isInProgress() || getUserScale() <= 1f) {
							return false;
						}
						userMatrix.postTranslate(-distanceX, -distanceY);
						applyMatrix();
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
