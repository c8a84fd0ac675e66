package com.torderio.android.chat.widget;

/**
 * Listener called back on the start and end of a row addition animation
 *
 */
public interface OnRowAdditionAnimationListener {
	
	/**
	 * Called back when the animation for a row addition to the ListView of a
	 * ListView Container begins.
	 */
	public void onRowAdditionAnimationStart();

	/**
	 * Called back when the animation for a row addition to the ListView of a
	 * ListView Container has ended.
	 */
	public void onRowAdditionAnimationEnd();

}
