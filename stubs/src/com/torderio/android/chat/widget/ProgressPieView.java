/*
 * Replaces the ProgressPieView library (filippudak/ProgressPieView, vendored here under
 * chat.widget): a round view that fills a pie slice of progress/max, clockwise from the top, with
 * an image drawn in its centre.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ProgressPieView extends View {

	private int max = 100;
	private int progress = 0;
	private Drawable image;
	private final Paint backgroundPaint;
	private final Paint progressPaint;
	private final RectF oval = new RectF();

	public ProgressPieView(Context context) {
		super(context);
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(0x66000000);
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(0xFF33B5E5);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setImageDrawable(Drawable image) {
		this.image = image;
		invalidate();
	}

	/**
	 * 0 clears the image.
	 */
	public void setImageResource(int resId) {
		setImageDrawable(resId == 0 ? null : getResources().getDrawable(resId, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		oval.set(left, top, left + size, top + size);
		canvas.drawOval(oval, backgroundPaint);
		if (max > 0 && progress > 0) {
			canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, true, progressPaint);
		}
		if (image != null) {
			// The image takes the middle half of the circle.
			int inset = size / 4;
			image.setBounds((int) left + inset, (int) top + inset, (int) left + size - inset,
					(int) top + size - inset);
			image.draw(canvas);
		}
	}
}
