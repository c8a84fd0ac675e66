/*
 * Replaces the TextDrawable library (amulyakhare/TextDrawable, vendored here under core.view): a
 * coloured round drawable with a letter in its centre, built through
 * TextDrawable.builder().beginConfig().width(w).height(h).endConfig().buildRound(text, color).
 */
package com.torderio.android.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

	private final Paint textPaint;
	private final String text;
	private final int width;
	private final int height;

	private TextDrawable(String text, int color, int width, int height) {
		super(new OvalShape());
		getPaint().setColor(color);
		this.text = text;
		this.width = width;
		this.height = height;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		// The letter is half the circle's size, centred on both axes.
		textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
		canvas.drawText(text, r.centerX(),
				r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	/**
	 * -1 (no size) unless the builder was given a width.
	 */
	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	public static class Builder {
		private int width = -1;
		private int height = -1;

		public Builder beginConfig() {
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(text, color, width, height);
		}
	}
}
