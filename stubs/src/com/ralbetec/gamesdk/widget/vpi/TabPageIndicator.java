/*
 * Replaces the ViewPagerIndicator library (Jake Wharton) as renamed for the game SDK: the tab row
 * of a ViewPager, one tab per page titled by the adapter's getPageTitle.
 */
package com.ralbetec.gamesdk.widget.vpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.support.v4.view.PagerAdapter;
import com.ralbetec.support.v4.view.ViewPager;

/**
 * Tapping a tab shows its page; the tab of the page shown is selected and underlined.
 */
public class TabPageIndicator extends LinearLayout {

	private int selectedIndex;
	private Paint underlinePaint = new Paint();

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
	}

	/**
	 * Builds one tab per page of the pager's adapter and follows the pager from now on.
	 */
	public void setViewPager(final ViewPager view) {
		view.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		removeAllViews();
		PagerAdapter adapter = view.getAdapter();
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					view.setCurrentItem(index);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		selectTab(view.getCurrentItem());
	}

	private void selectTab(int position) {
		selectedIndex = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = getChildAt(selectedIndex);
		if (tab != null) {
			underlinePaint.setColor(((TextView) tab).getCurrentTextColor());
			float height = 3 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), underlinePaint);
		}
	}
}
