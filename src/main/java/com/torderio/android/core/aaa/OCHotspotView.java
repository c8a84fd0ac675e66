/*
 * Draws the floating SDK button with an unread-count badge and, while open, a translucent disc of
 * icon buttons around hotspotAnchorPoint, and turns touches into calls on its delegate. The
 * constructor registers a broadcast receiver that counts incoming chat messages and subscribes to
 * the EventBus; unregisterChatRecerver undoes both. The open or closed state lives in the static
 * OCHotspot.state, which adjustHotspot and endAdjust write and onTouchEvent reads.
 */
package com.torderio.android.core.aaa;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.Constants;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The floating SDK button (an OCButton with the unread badge) and, when open, its pie of
 * buttons around hotspotAnchorPoint. It reports drags, taps and pie choices to its delegate,
 * OCHotspot, which owns the window.
 */
public class OCHotspotView extends FrameLayout {

	public interface MXHotspotViewDelegate {
		void moveHotspot(WindowManager.LayoutParams params);

		void moveHotspotToFrame(Rect toRect, boolean animation);

		void adjustWindowSize(boolean expand);

		void openHotpot(boolean animation);

		void closeHotspot(boolean animation);

		ArrayList<OCHotspotButton> getSmallPieButtons();

		void onPieViewButtonClick(OCHotspotButton sender);
	}

	private static final int ANIMATION_DURATION = 200;
	/**
	 * ChatService's broadcast of a received MQTT message, and the event ChatFragment posts when
	 * the user has seen the chats.
	 */
	private static final String MESSAGE_ACTION = "com.ralbetec.torderio.MESSAGE";
	/**
	 * Only broadcasts whose msgtype extra equals this value are counted.
	 */
	private static final int MQTT_PUBLISH_ARRIVED = 13;
	private static final String REMOVE_UNREAD_BADGE = "RemoveUnreadBadge";

	/**
	 * The button's centre in window coordinates; OCHotspot keeps it up to date.
	 */
	public Point hotspotAnchorPoint;

	private MXHotspotViewDelegate delegate;
	private OCButton ocButton;
	private ArrayList<OCHotspotButton> pieButtons = new ArrayList<OCHotspotButton>();
	/**
	 * 0 closed to 1 fully open.
	 */
	private float pieProgress;
	private Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Finger travel in pixels before a move counts as a drag.
	 */
	private int touchSlop;
	private float downRawX, downRawY;
	private int downX, downY;
	private boolean dragging;
	private TordeRioPreferences pref;

	/**
	 * Counts one unread message for each MESSAGE payload whose sender differs from the user id in
	 * preferences; a payload lacking data or from is counted too. The count is saved, then shown:
	 * a stored 2 becomes 3.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("msgtype", 0) != MQTT_PUBLISH_ARRIVED) {
				return;
			}
			JSONObject payload = JSONUtil.createJSONObject(intent.getStringExtra("arg2"));
			if (payload == null || !"MESSAGE".equals(JSONUtil.getString(payload, "type", ""))) {
				return;
			}
			JSONObject data = JSONUtil.getJSONObject(payload, "data");
			JSONObject from = data == null ? null : JSONUtil.getJSONObject(data, "from");
			if (from != null && TextUtils.equals(JSONUtil.getString(from, "userId", ""), pref.getUserId())) {
				return;
			}
			int unread = pref.getUnreadMessageCount() + 1;
			pref.saveUnreadMessageCount(unread);
			ocButton.showBadge(unread);
		}
	};

	public OCHotspotView(Context context) {
		super(context);
		// FrameLayout skips onDraw by default; clearing this flag lets the pie be drawn.
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		piePaint.setColor(Color.argb(160, 0, 0, 0));
		pref = TordeRioPreferences.getInstance().init(context);

		ocButton = new OCButton(context);
		addView(ocButton, new FrameLayout.LayoutParams(OCHotspot.SPOT_SIZE, OCHotspot.SPOT_SIZE));
		ocButton.showBadge(pref.getUnreadMessageCount());

		IntentFilter filter = new IntentFilter(MESSAGE_ACTION);
		// Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the
		// two-argument call.
		if (Constants.API >= 33) {
			context.registerReceiver(chatReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(chatReceiver, filter);
		}
		EventBus.getDefault().register(this);
	}

	public void setHotspotViewDelegate(MXHotspotViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Undoes the constructor's registrations; OCHotspot.destroy calls it.
	 */
	public void unregisterChatRecerver() {
		getContext().unregisterReceiver(chatReceiver);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only the badge view is reset here; the stored count is left as it is.
	 */
	public void onEventMainThread(String event) {
		if (REMOVE_UNREAD_BADGE.equals(event)) {
			ocButton.showBadge(0);
		}
	}

	/**
	 * Opens the pie around the anchor (the window is already full screen) or closes it, then
	 * shrinks the window back to the button.
	 */
	public void adjustHotspot(final OCHotspot.HotspotPieState pieState, boolean animate) {
		if (pieState == OCHotspot.HotspotPieState.OpenSmallPie) {
			// The button moves from the window's corner to sit centred on the anchor: left is the
			// anchor x minus half of SPOT_SIZE.
			pieButtons = delegate.getSmallPieButtons();
			placeButton(hotspotAnchorPoint.x - OCHotspot.SPOT_SIZE / 2,
					hotspotAnchorPoint.y - OCHotspot.SPOT_SIZE / 2);
		}
		final float target = pieState == OCHotspot.HotspotPieState.OpenSmallPie ? 1f : 0f;
		if (!animate) {
			pieProgress = target;
			endAdjust(pieState);
			return;
		}
		// While Animating, moves do not drag and taps match no branch in onTouchEvent, so touches
		// are ignored until endAdjust.
		OCHotspot.state = OCHotspot.HotspotPieState.Animating;
		// Starts from the current progress, so a close begun mid-opening shrinks from where the
		// pie is.
		ValueAnimator animator = ValueAnimator.ofFloat(pieProgress, target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				pieProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				endAdjust(pieState);
			}
		});
		animator.start();
	}

	private void endAdjust(OCHotspot.HotspotPieState pieState) {
		OCHotspot.state = pieState;
		if (pieState == OCHotspot.HotspotPieState.Close) {
			// Buttons are cleared before invalidate, so the next onDraw draws nothing; the button
			// then returns to the window origin and the window shrinks to it.
			pieButtons.clear();
			placeButton(0, 0);
			delegate.adjustWindowSize(false);
		}
		invalidate();
	}

	private void placeButton(int left, int top) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ocButton.getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		ocButton.setLayoutParams(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes every touch from the OCButton child, so all gestures arrive in onTouchEvent below.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The cast holds only while this view is added straight to the WindowManager.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			downX = params.x;
			downY = params.y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (OCHotspot.state == OCHotspot.HotspotPieState.Close) {
				float dx = event.getRawX() - downRawX;
				float dy = event.getRawY() - downRawY;
				// With a touch slop of 16 px, a move of (10, 10) is 14.1 px and stays a tap, while
				// (12, 12) is 17 px and starts a drag.
				if (!dragging && Math.hypot(dx, dy) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					params.x = downX + (int) dx;
					params.y = downY + (int) dy;
					delegate.moveHotspot(params);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				// snaps to the nearer side of the screen
				int left = hotspotAnchorPoint.x < DeviceUtil.getScreenWidth(getContext()) / 2 ? 0
						: DeviceUtil.getScreenWidth(getContext()) - params.width;
				// On a 1080 px wide screen, an anchor at x = 300 snaps to left 0 and one at x =
				// 800 to 1080 minus the window width; y stays where the drag ended.
				delegate.moveHotspotToFrame(new Rect(left, params.y, left + params.width,
						params.y + params.height), true);
			} else if (OCHotspot.state == OCHotspot.HotspotPieState.Close) {
				delegate.openHotpot(true);
			} else if (OCHotspot.state == OCHotspot.HotspotPieState.OpenSmallPie) {
				// A tap on a pie icon reports that button; a tap elsewhere closes the pie.
				OCHotspotButton button = buttonAt(event.getX(), event.getY());
				if (button != null) {
					delegate.onPieViewButtonClick(button);
				} else {
					delegate.closeHotspot(true);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pieProgress <= 0 || pieButtons.isEmpty()) {
			return;
		}
		// The disc grows with progress: at 0.5 its radius is a quarter of SMALL_PIE_SIZE.
		canvas.drawCircle(hotspotAnchorPoint.x, hotspotAnchorPoint.y,
				OCHotspot.SMALL_PIE_SIZE / 2 * pieProgress, piePaint);
		float half = OCHotspot.BUTTON_SIZE / 2f;
		for (int i = 0; i < pieButtons.size(); i++) {
			OCHotspotButton button = pieButtons.get(i);
			// A button without a bitmap is not drawn but still takes its slot and can still be
			// tapped.
			if (button.bitmap != null) {
				PointF center = buttonCenter(i, pieProgress);
				canvas.drawBitmap(button.bitmap, null, new RectF(center.x - half, center.y - half,
						center.x + half, center.y + half), iconPaint);
			}
		}
	}

	/**
	 * The buttons share the half circle that faces into the screen: the right half when the
	 * button is on the left edge, the left half when it is on the right edge.
	 */
	private PointF buttonCenter(int index, float progress) {
		// Angles run clockwise because screen y points down. With 3 buttons and start -90 the
		// centres sit at -60, 0 and 60 degrees, on the right; with start 90 they sit at 120, 180
		// and 240 degrees, on the left.
		double start = OCHotspot.direction == OCHotspot.HotspotDirection.Right ? 90 : -90;
		double angle = Math.toRadians(start + 180.0 * (index + 0.5) / pieButtons.size());
		// Centres lie half a button inside the disc's edge, so fully open icons fit within it.
		float radius = (OCHotspot.SMALL_PIE_SIZE - OCHotspot.BUTTON_SIZE) / 2f * progress;
		return new PointF(hotspotAnchorPoint.x + (float) (radius * Math.cos(angle)),
				hotspotAnchorPoint.y + (float) (radius * Math.sin(angle)));
	}

	private OCHotspotButton buttonAt(float x, float y) {
		for (int i = 0; i < pieButtons.size(); i++) {
			// Hit tests use the fully open positions; the first button within its radius wins.
			PointF center = buttonCenter(i, 1f);
			if (Math.hypot(x - center.x, y - center.y) <= OCHotspot.BUTTON_SIZE / 2f) {
				return pieButtons.get(i);
			}
		}
		return null;
	}
}
