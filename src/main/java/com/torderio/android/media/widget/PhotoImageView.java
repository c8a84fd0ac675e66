package com.torderio.android.media.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Photo thumbnail of the media grids: as tall as the column is wide.
 */
public class PhotoImageView extends ImageView {

	public PhotoImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
