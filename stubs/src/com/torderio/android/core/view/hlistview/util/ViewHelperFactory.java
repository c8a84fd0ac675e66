/*
 * Replaces ViewHelperFactory of the HListView library (sephiroth74/HorizontalVariableListView,
 * vendored here under core.view.hlistview): the base of the per-API View helpers ViewHelper14 and
 * ViewHelper16, with the fallbacks for platforms that lack those View methods.
 */
package com.torderio.android.core.view.hlistview.util;

import android.view.View;

public class ViewHelperFactory {

	public static abstract class ViewHelper {
		protected View view;

		protected ViewHelper(View view) {
			this.view = view;
		}

		public abstract void setScrollX(int value);

		public abstract boolean isHardwareAccelerated();

		public abstract void postOnAnimation(Runnable action);
	}

	public static class ViewHelperDefault extends ViewHelper {

		public ViewHelperDefault(View view) {
			super(view);
		}

		@Override
		public void setScrollX(int value) {
			view.scrollTo(value, view.getScrollY());
		}

		@Override
		public boolean isHardwareAccelerated() {
			return false;
		}

		@Override
		public void postOnAnimation(Runnable action) {
			view.post(action);
		}
	}
}
