/*
 * Calls onReverseLoadMore when a list comes to rest at its top. onScroll records the first visible
 * position and the item count, and onScrollStateChanged checks them when scrolling stops.
 */
package com.torderio.android.chat.widget;

import android.util.Log;
import android.widget.AbsListView;

/**
 * Scroll listener for ListView
 * 
 */
public class ReverseEndlessScrollListener implements AbsListView.OnScrollListener {
	private ReverseLoadMoreListener listener;
	private int currentTotalItem = 0;
	private int currentFirstVisibleItem = 0;
	private int currentScrollState;

	public ReverseEndlessScrollListener(ReverseLoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// These values are cached because onScrollStateChanged receives no positions.
		currentTotalItem = totalItemCount;
		currentFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.currentScrollState = scrollState;
		// For example, with 20 items, first visible 0 and state idle, it fires; with first visible
		// 3 it does not, and an empty list never fires.
		if (currentFirstVisibleItem == 0 && currentTotalItem > 0
				&& currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			Log.d("LOAD MORE", "loadmore");
			if (this.listener != null) {
				listener.onReverseLoadMore();
			}
		}
	}

    /**
     * Called when the list comes to rest at its top
     *
     */
    public interface ReverseLoadMoreListener {
        void onReverseLoadMore();
    }
}
