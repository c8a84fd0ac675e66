package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks its listener for the next page when the user scrolls to the last row, and
 * shows a progress footer until onLoadMoreComplete is called.
 */
public class RalbetecLoadmoreListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadMoreListener onLoadMoreListener;
	private ProgressBar progressFooter;
	private boolean isLoadingMore = false;
	private int scrollState = SCROLL_STATE_IDLE;

	public RalbetecLoadmoreListView(Context context) {
		super(context);
		init(context);
	}

	public RalbetecLoadmoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RalbetecLoadmoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The footer row stays in the list; only the progress inside it is shown or hidden.
		FrameLayout footer = new FrameLayout(context);
		progressFooter = new ProgressBar(context);
		progressFooter.setVisibility(View.GONE);
		footer.addView(progressFooter, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void onLoadMoreComplete() {
		isLoadingMore = false;
		progressFooter.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Only a scroll by the user loads more, and only when the list is longer than the screen.
		if (onLoadMoreListener == null || isLoadingMore || scrollState == SCROLL_STATE_IDLE
				|| visibleItemCount == totalItemCount) {
			return;
		}
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoadingMore = true;
			progressFooter.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
