/*
 * Builds a small clickable frame that draws a background drawable and hosts one optional content
 * view. The Builder collects the activity, size, background and content, starting from a 36 dp
 * square placed top-left, and build passes them all to the constructor. The constructor copies the
 * background, adds the content, applies the layout params and makes the frame clickable.
 */
package com.torderio.android.core.floatingactionbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SubActionButton extends FrameLayout {

	public SubActionButton(Activity activity, LayoutParams layoutParams,
			Drawable backgroundDrawable, View contentView,
			LayoutParams params) {
		super(activity);

		// mutate gives the drawable its own state, and newDrawable then makes a separate instance
		// from that state, so the button does not draw with the caller's object; null stays null.
		backgroundDrawable = (backgroundDrawable != null) ? backgroundDrawable
				.mutate().getConstantState().newDrawable()
				: backgroundDrawable;
		setBackgroundResource(backgroundDrawable);
		// Without a content view the button shows only its background.
		if (contentView != null)
			setContentView(contentView, params);
		setLayoutParams(layoutParams);
		setClickable(true);
	}

	public void setContentView(View v, LayoutParams params) {
		// Default content placement is wrap-content and centered; dpToPx of 0 yields zero margins
		// on every side.
		if (params == null) {
			params = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			final int margin = ResourceConstant.dpToPx(getContext(), 0);
			params.setMargins(margin, margin, margin, margin);
		}
		// The child does not take clicks, so touches reach this clickable frame.
		v.setClickable(false);
		addView(v, params);
	}

	public void setContentView(View v) {
		setContentView(v, null);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setBackgroundResource(Drawable drawable) {
		// setBackground exists only from API 16, so older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(drawable);
		} else {
			setBackgroundDrawable(drawable);
		}
	}

	public static class Builder {

		private Activity activity;
		private FrameLayout.LayoutParams layoutParams;
		private Drawable backgroundDrawable;
		private LayoutParams contentParams;
		private View contentView;

		public Builder(Activity activity) {
			this.activity = activity;
			// 36 dp is converted to pixels for the current screen, giving a square button at the
			// top-left corner.
			final int buttonSize = ResourceConstant.dpToPx(activity, 36);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					buttonSize, buttonSize, Gravity.TOP | Gravity.LEFT);
			setLayoutParams(params);
		}

		public Builder setLayoutParams(FrameLayout.LayoutParams layoutParam) {
			this.layoutParams = layoutParam;
			return this;
		}

		public Builder setBackgroundDrawable(Drawable drawable) {
			this.backgroundDrawable = drawable;
			return this;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		/**
		 * params is used only when a content view is set; passing null leads to the centered
		 * default.
		 */
		public Builder setContentView(View view, LayoutParams params) {
			this.contentView = view;
			this.contentParams = params;
			return this;
		}

		/**
		 * Fields never set stay null, and a null background or content view is accepted by the
		 * constructor.
		 */
		public SubActionButton build() {
			return new SubActionButton(activity, layoutParams,
					backgroundDrawable, contentView, contentParams);
		}
	}
}
