/*
 * Changes only measurement; drawing and image handling stay ImageView's own.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide.
 */
public class SquaredImageView extends ImageView {

	public SquaredImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measure runs first so getMeasuredWidth holds the width the specs allow; the
		// height spec is then ignored.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
