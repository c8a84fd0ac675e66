package com.torderio.android.core.interfaces;

/**
 * The chat lists' name for OnLoadMoreListener; it behaves the same.
 */
public class LoadMoreScrollListener extends OnLoadMoreListener {

	public interface LoadMoreListener extends OnLoadMoreListener.LoadMoreListener {
	}

	public LoadMoreScrollListener(LoadMoreListener listener) {
		super(listener);
	}
}
