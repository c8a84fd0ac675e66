package com.torderio.android.core.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout as tall as it is wide, for grid cells.
 */
public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
