/*
 * Replaces AbsHListView of the HListView library (sephiroth74/HorizontalVariableListView,
 * vendored here under core.view.hlistview): the list base over a ListAdapter, with the
 * LayoutParams its item views take.
 */
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

	public AbsHListView(Context context) {
		super(context);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
