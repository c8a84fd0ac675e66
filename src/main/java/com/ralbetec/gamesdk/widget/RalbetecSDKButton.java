/*
 * Turns raw touch events into tap, drag and drop callbacks on a ChatheadListener, and moves the
 * view by rewriting the x and y of its WindowManager.LayoutParams. ACTION_DOWN records the raw
 * pointer position and the window position, and every later ACTION_MOVE offsets from those.
 * ACTION_UP then picks exactly one of onClick, onDestoryView or onStopDrag, based on the
 * isDragging and isOnTrash flags that the moves have set.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Floating SDK button, added to the WindowManager. It can be dragged; dropping it on the trash
 * area at the bottom of the screen reports onDestoryView, and the listener removes it.
 */
public class RalbetecSDKButton extends ImageView {

	private ChatheadListener listener;
	private WindowManager windowManager;
	private int touchSlop;
	private float downX, downY;
	private int startX, startY;
	private boolean isDragging = false;
	private boolean isOnTrash = false;

	public RalbetecSDKButton(Context context, ChatheadListener listener) {
		super(context);
		this.listener = listener;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// This is the distance in pixels a touch may wander before it counts as a drag, so a shaky
		// tap still reaches onClick.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The cast requires that the view was added through a WindowManager with
		// WindowManager.LayoutParams; params of any other type would throw ClassCastException.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startX = params.x;
			startY = params.y;
			isDragging = false;
			isOnTrash = false;
			listener.onTouch(this);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - downX;
			float dy = event.getRawY() - downY;
			// Until the pointer passes touchSlop on either axis the gesture stays a tap. For
			// example, with a slop of 16 px a 10 px wobble leaves isDragging false. Once dragging
			// has started, even tiny moves update the position.
			if (!isDragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
				return true;
			}
			isDragging = true;
			// Positions are offset from the start of the gesture, not from the previous event, so
			// rounding does not add up over many moves.
			params.x = startX + (int) dx;
			params.y = startY + (int) dy;
			windowManager.updateViewLayout(this, params);
			listener.onDragging(this);
			// The trash area is the bottom fifth of the screen.
			boolean onTrash = event.getRawY() > getResources().getDisplayMetrics().heightPixels * 4 / 5;
			// The trash callbacks fire only when the pointer crosses the boundary, not on every
			// move.
			if (onTrash != isOnTrash) {
				isOnTrash = onTrash;
				if (onTrash) {
					listener.onTrashMeets(this);
				} else {
					listener.onTrashNotMeets(this);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!isDragging) {
				listener.onClick(this);
			} else if (isOnTrash) {
				listener.onDestoryView(this);
			} else {
				listener.onStopDrag(this);
			}
			return true;
		}
		// Other actions, such as ACTION_CANCEL, fall through to ImageView, so a cancelled drag
		// gets no onStopDrag.
		return super.onTouchEvent(event);
	}

	public interface ChatheadListener {
		void onClick(RalbetecSDKButton view);

		void onTouch(RalbetecSDKButton view);

		void onDragging(RalbetecSDKButton view);

		void onStopDrag(RalbetecSDKButton view);

		void onTrashMeets(RalbetecSDKButton view);

		void onTrashNotMeets(RalbetecSDKButton view);

		void onDestoryView(RalbetecSDKButton view);
	}
}
