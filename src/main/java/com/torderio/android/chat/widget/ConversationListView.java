package com.torderio.android.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ralbetec.nineoldandroids.animation.Animator;
import com.ralbetec.nineoldandroids.animation.AnimatorListenerAdapter;
import com.ralbetec.nineoldandroids.animation.AnimatorSet;
import com.ralbetec.nineoldandroids.animation.ObjectAnimator;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.ui.adapter.ConversationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationListView extends ListView {

	/**
	 * The number of milliseconds to use for the addition animation.
	 */
	private static final int NEW_ROW_DURATION = 500;

	/**
	 * Cache of the list's data, used to animate row additions.
	 */
	private List<MessageItem> mData;

	/**
	 * Reference to listener that will be fired when the animation associated
	 * with a RowAddition starts and ends.
	 */
	private OnRowAdditionAnimationListener mRowAdditionAnimationListener;

	public ConversationListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ConversationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ConversationListView(Context context) {
		super(context);
		init(context);
	}

	// Shared code between different constructors
	public void init(Context context) {
		setDivider(null);

	}

	/**
	 * Animate a new row in adding the new row data to the bottom of the
	 * existing data.
	 */
	@SuppressWarnings("deprecation")
	public void addRow(final MessageItem newObj) {

		final HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) getAdapter();
		final ConversationAdapter adapter = (ConversationAdapter) headerViewListAdapter.getWrappedAdapter();

		// Save the state of the ListView prior to adding the new row
		final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
		// Get start point of visible view
		final int firstVisiblePosition = this.getFirstVisiblePosition();
		for (int listViewItemOrdinal = 0; listViewItemOrdinal < getChildCount(); ++listViewItemOrdinal) {
			// Get View
			View childView = getChildAt(listViewItemOrdinal);
			int listViewItemPosition = firstVisiblePosition + listViewItemOrdinal;
			long listViewItemId = adapter.getItemId(listViewItemPosition);
			// Get actually View position
			Rect childRect = new Rect(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
			listViewItemBounds.put(listViewItemId, childRect);
		}

		// Add new row to data
		mData.add(newObj);

		// Perform any logic needed to wrap data in object
		adapter.addStableIdForDataAtPosition(mData.size() - 1);
		adapter.notifyDataSetChanged();

		final ViewTreeObserver observer = getViewTreeObserver();
		assert observer != null;

		// Traverse the ListView to get newly added row
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);

				final ArrayList<Animator> itemAnimators = new ArrayList<Animator>();

				getChildAt(0);
				// Get start position
				int firstViewIndex = getFirstVisiblePosition();
				for (int listViewItemOrdinal = 0; listViewItemOrdinal < getChildCount(); ++listViewItemOrdinal) {
					// Get actual View
					View childView = getChildAt(listViewItemOrdinal);
					int listViewItemPosition = firstViewIndex + listViewItemOrdinal;
					long listViewItemId = adapter.getItemId(listViewItemPosition);

					// Get old position
					Rect startRect = listViewItemBounds.get(listViewItemId);
					int startTop = childView.getTop();
					ObjectAnimator anim = null;
					// Preform animation if exist in old location
					if (startRect != null) {
						// Offset between the old and the new top of the row
						int deltaYFromTop = startRect.top - startTop;

						// Animate the transition from the old top of the
						// listView item to its new
						// position
						anim = ObjectAnimator.ofFloat(childView, "translationY", deltaYFromTop, 0);
						itemAnimators.add(anim);
					} else {
						// New view slides in by its own height
						int deltaYFromTop = childView.getHeight() + getDividerHeight();
						if (listViewItemOrdinal <= 0) {
							// firstview comes from above
							deltaYFromTop = -deltaYFromTop;
						}
						deltaYFromTop = startTop + deltaYFromTop - startTop;
						// Animate the transition from the old top of the
						// listView item to its new
						// position
						anim = ObjectAnimator.ofFloat(childView, "translationY", deltaYFromTop, 0);
						itemAnimators.add(anim);

					}
					// Remove old item
					listViewItemBounds.remove(listViewItemId);
				}

				// Disable Touch
				setEnabled(false);
				mRowAdditionAnimationListener.onRowAdditionAnimationStart();

				// Play animation
				AnimatorSet animSet = new AnimatorSet();
				animSet.setDuration(NEW_ROW_DURATION);

				animSet.playTogether(itemAnimators);
				Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mRowAdditionAnimationListener.onRowAdditionAnimationEnd();
						setEnabled(true);
						invalidate();
					}
				};
				animSet.addListener(animatorListener);

				animSet.start();

				// Clear saved bounds
				listViewItemBounds.clear();

				return true;
			}
		});

	}

	/**
	 * Check if we should animate in a new row. A new row should not be animated
	 * in if it is off-screen
	 */
	public boolean shouldAnimateInNewRow() {
		int first = getFirstVisiblePosition();
		if (first == 0) {
			// No need to worry about off-screen
			return true;
		}
		return false;
	}

	/**
	 * Get absolute location of view in screen
	 * @param view
	 * @return point location on screen
	 */
	public Point getLocationOnScreen(View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int[] location = new int[2];
		view.getLocationOnScreen(location);

		return new Point(location[0], location[1]);
	}

	/**
	 * Set message data
	 * @param data
	 */
	public void setData(List<MessageItem> data) {
		this.mData = data;
	}

	/**
	 * Set row addition listener
	 * @param rowAdditionAnimationListener
	 */
	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener rowAdditionAnimationListener) {
		this.mRowAdditionAnimationListener = rowAdditionAnimationListener;
	}
}
