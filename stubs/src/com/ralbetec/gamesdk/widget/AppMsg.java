/*
 * Replaces the AppMsg library (devspark) as modified for the game SDK: a short message shown over
 * the top of an activity's content for a while.
 */
package com.ralbetec.gamesdk.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AppMsg {

	/** Info message on a translucent dark background, shown for 3 seconds. */
	public static final Style STYLE_INFO_TRANS = new Style(3000, 0xb3000000);

	private Activity activity;
	private TextView view;
	private int duration;
	private FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);

	private AppMsg(Activity activity, CharSequence text, Style style, View.OnClickListener clickListener) {
		this.activity = activity;
		this.duration = style.duration;
		int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
		view = new TextView(activity);
		view.setText(text);
		view.setTextColor(0xffffffff);
		view.setGravity(Gravity.CENTER);
		view.setPadding(padding, padding, padding, padding);
		view.setBackgroundColor(style.background);
		view.setOnClickListener(clickListener);
	}

	public static AppMsg makeText(Activity context, CharSequence text, Style style,
			View.OnClickListener clickListener) {
		return new AppMsg(context, text, style, clickListener);
	}

	public static AppMsg makeText(Activity context, int resId, Style style, View.OnClickListener clickListener) {
		return makeText(context, context.getText(resId), style, clickListener);
	}

	/**
	 * Places the message within the activity's content, e.g. Gravity.CENTER_HORIZONTAL for a
	 * centred message sized to its text.
	 */
	public AppMsg setLayoutGravity(int gravity) {
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		return this;
	}

	/**
	 * Adds the message over the activity's content and removes it when its duration has passed.
	 */
	public void show() {
		activity.addContentView(view, layoutParams);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}, duration);
	}

	public static class Style {

		private final int duration;
		private final int background;

		/**
		 * @param duration time shown, in milliseconds
		 * @param background ARGB background colour
		 */
		public Style(int duration, int background) {
			this.duration = duration;
			this.background = background;
		}
	}
}
