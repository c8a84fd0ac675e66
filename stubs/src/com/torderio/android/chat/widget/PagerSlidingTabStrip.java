/*
 * Replaces the PagerSlidingTabStrip library (astuetz/PagerSlidingTabStrip, vendored here under
 * chat.widget and used by chat, media and home): a scrolling row of tabs for a ViewPager, one text
 * tab per page title, with an indicator under the current page that follows the pager's scroll.
 * Built without resources; the members DynamicIconTabPageIndicator extends are protected.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.support.v4.view.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * A pager adapter that gives each page an icon: a URL, or a drawable resource when the URL is
	 * empty.
	 */
	public interface DynamicIconTabProvider {
		String getPageIconUrl(int position);

		int getPageIconResId(int position);
	}

	protected LinearLayout tabsContainer;
	protected ViewPager pager;
	protected int tabCount;
	protected int currentPosition = 0;
	private float currentPositionOffset = 0f;

	private final Paint rectPaint;
	private int tabTextColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;
	private final int scrollOffset;
	private final float tabTextSize;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		tabPadding = dp(24);
		scrollOffset = dp(52);
		tabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * The pager must already have its adapter: the tabs are built from it.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			addTextTab(i, pager.getAdapter().getPageTitle(i));
		}
		updateTabStyles();
		post(new Runnable() {
			@Override
			public void run() {
				currentPosition = pager.getCurrentItem();
				scrollToChild(currentPosition, 0);
			}
		});
	}

	private void addTextTab(int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(android.view.Gravity.CENTER);
		tab.setSingleLine();
		addTab(position, tab);
	}

	protected void addIconTab(int position, int resId) {
		ImageButton tab = new ImageButton(getContext());
		tab.setBackgroundColor(0);
		tab.setImageResource(resId);
		addTab(position, tab);
	}

	protected void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	protected void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			View v = tabsContainer.getChildAt(i);
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
				tab.setTypeface(null, Typeface.BOLD);
				tab.setTextColor(tabTextColor);
				tab.setAllCaps(true);
			}
		}
	}

	/**
	 * Scrolls so the tab at position, moved by offset pixels, sits scrollOffset from the left
	 * edge (the first tab stays at the edge).
	 */
	protected void scrollToChild(int position, int offset) {
		if (tabCount == 0) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		scrollTo(newScrollX, 0);
	}

	public void setTextColor(int textColor) {
		tabTextColor = textColor;
		updateTabStyles();
		invalidate();
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
		invalidate();
	}

	/**
	 * Places the tabs inside the strip when they are narrower than it, e.g. Gravity.CENTER.
	 */
	public void setGravity(int gravity) {
		tabsContainer.setGravity(gravity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		int height = getHeight();

		// The indicator sits under the current tab and slides toward the next one while the
		// pager scrolls.
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = tabsContainer.getLeft() + currentTab.getLeft();
		float lineRight = tabsContainer.getLeft() + currentTab.getRight();
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft += currentPositionOffset * (tabsContainer.getLeft() + nextTab.getLeft() - lineLeft);
			lineRight += currentPositionOffset * (tabsContainer.getLeft() + nextTab.getRight() - lineRight);
		}
		rectPaint.setColor(tabTextColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		rectPaint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			scrollToChild(position,
					(int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(pager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			invalidate();
		}
	}
}
