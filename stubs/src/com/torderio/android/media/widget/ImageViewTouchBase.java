/*
 * Replaces ImageViewTouchBase of the ImageViewTouch library (sephiroth74/ImageViewTouch, vendored
 * here under media.widget): an ImageView drawn through a matrix, made of a base matrix that places
 * the image by its DisplayType and a user matrix of zoom and pan on top of it.
 */
package com.torderio.android.media.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

	/**
	 * NONE shows the image at its own size, FIT_TO_SCREEN scales it to fit the view; both centre
	 * it.
	 */
	public enum DisplayType {
		NONE, FIT_TO_SCREEN
	}

	protected final Matrix baseMatrix = new Matrix();
	protected final Matrix userMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private DisplayType displayType = DisplayType.NONE;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		displayType = type;
		resetDisplay();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetDisplay();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetDisplay();
	}

	/**
	 * Rebuilds the base matrix for the current image and view size and drops any zoom or pan.
	 */
	protected void resetDisplay() {
		baseMatrix.reset();
		userMatrix.reset();
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0
				&& viewHeight > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			float scale = displayType == DisplayType.FIT_TO_SCREEN
					? Math.min(viewWidth / w, viewHeight / h) : 1f;
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		}
		applyMatrix();
	}

	protected float getUserScale() {
		float[] values = new float[9];
		userMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Shows the image through base and user matrices, keeping it from leaving gaps at the edges
	 * it covers.
	 */
	protected void applyMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(userMatrix);
		Drawable d = getDrawable();
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float dx = edgeShift(rect.left, rect.right,
					getWidth() - getPaddingLeft() - getPaddingRight());
			float dy = edgeShift(rect.top, rect.bottom,
					getHeight() - getPaddingTop() - getPaddingBottom());
			userMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(drawMatrix);
	}

	private static float edgeShift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
