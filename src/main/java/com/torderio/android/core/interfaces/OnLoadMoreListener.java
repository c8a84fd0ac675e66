package com.torderio.android.core.interfaces;

import android.widget.AbsListView;

/**
 * Scroll listener for paged lists: calls onLoadMore once each time the last item comes into view
 * with a new item count, so a page that adds nothing does not ask again.
 */
public class OnLoadMoreListener implements AbsListView.OnScrollListener {

	public interface LoadMoreListener {
		void onLoadMore();
	}

	private LoadMoreListener listener;
	private int lastTotal = -1;

	public OnLoadMoreListener(LoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount != lastTotal) {
			lastTotal = totalItemCount;
			listener.onLoadMore();
		}
	}
}
