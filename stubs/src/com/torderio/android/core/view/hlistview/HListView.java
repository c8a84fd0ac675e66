/*
 * Replaces HListView of the HListView library (sephiroth74/HorizontalVariableListView, vendored
 * here under core.view.hlistview): a horizontal list of a ListAdapter's views with a gap between
 * items. Item views are made as the list is scrolled, up to one view width past the visible end,
 * so a long adapter (a photo gallery) is not built at once.
 */
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {

	private final LinearLayout row;
	private ListAdapter adapter;
	private int dividerWidth;
	/** Width of the items made so far, dividers included. */
	private int filledWidth;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	private final Runnable fillRunnable = new Runnable() {
		@Override
		public void run() {
			fill();
		}
	};

	public HListView(Context context) {
		super(context);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setDividerWidth(int width) {
		dividerWidth = width;
		reset();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
	}

	private void reset() {
		row.removeAllViews();
		filledWidth = 0;
		scrollTo(0, 0);
		fill();
	}

	/**
	 * Adds item views until they reach one view width past the right edge of what is shown.
	 */
	private void fill() {
		if (adapter == null || getWidth() == 0) {
			return;
		}
		int target = getScrollX() + 2 * getWidth();
		int count = adapter.getCount();
		while (row.getChildCount() < count && filledWidth < target) {
			final int position = row.getChildCount();
			View item = adapter.getView(position, null, row);
			LinearLayout.LayoutParams lp = item.getLayoutParams() == null
					? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
					: new LinearLayout.LayoutParams(item.getLayoutParams());
			if (position > 0) {
				lp.leftMargin = dividerWidth;
			}
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(v, position, adapter.getItemId(position));
				}
			});
			row.addView(item, lp);
			item.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					0, lp.width), getChildMeasureSpec(
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0, lp.height));
			filledWidth += lp.leftMargin + item.getMeasuredWidth();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(fillRunnable);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		fill();
	}
}
