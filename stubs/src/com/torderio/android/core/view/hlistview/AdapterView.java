/*
 * Replaces AdapterView of the HListView library (sephiroth74/HorizontalVariableListView, vendored
 * here under core.view.hlistview): the base of the horizontal list, holding its item click
 * listener. The list scrolls sideways, so it is built on HorizontalScrollView.
 */
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public AdapterView(Context context) {
		super(context);
	}

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	protected void performItemClick(View view, int position, long id) {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(this, view, position, id);
		}
	}
}
