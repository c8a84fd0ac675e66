/*
 * Exercises the floating OCHotspot button by sending synthetic MotionEvents straight to its view:
 * taps that open the small pie and pick one of its buttons, and drags onto the trash. The tap
 * helper turns a pie index into screen coordinates around the hotspot's anchor. The dropOnTrash
 * helper works out the drag from the button's current window position. Both settle the play
 * afterwards so the UI catches up before the assertions read OCHotspot.state and what is shown.
 */
package com.torderio.android.core.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Play;
import com.torderio.android.SocialPlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The floating SDK button, its pie and its trash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class HotspotJobsTest {

	private Play play;

	@After
	public void stop() throws Exception {
		SocialPlay.stop(play);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event stamped with the current uptime; it is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		SocialPlay.hotspot().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap on the closed button (-1), or on the open pie's button at this index (HOME, CHAT, LEADERBOARD, SUPPORT). */
	private void tap(int pieButton) throws Exception {
		// The closed button is hit at the centre of its own square, in view coordinates.
		float x = OCHotspot.SPOT_SIZE / 2, y = x;
		if (pieButton >= 0) {
			// the open pie's window fills the screen: its anchor is in screen coordinates
			double angle = Math.toRadians(-90 + 180.0 * (pieButton + 0.5) / 4);
			// Half the pie size less the button size gives the distance from the anchor to the
			// centres of buttons that sit against the pie's rim.
			float radius = (OCHotspot.SMALL_PIE_SIZE - OCHotspot.BUTTON_SIZE) / 2f;
			x = SocialPlay.hotspot().hotspotAnchorPoint.x + (float) (radius * Math.cos(angle));
			y = SocialPlay.hotspot().hotspotAnchorPoint.y + (float) (radius * Math.sin(angle));
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		play.settle();
	}

	/** Drags the button, wherever it is, onto the trash at the bottom centre (of the 320x470 screen). */
	private void dropOnTrash() throws Exception {
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) SocialPlay.hotspot().getLayoutParams();
		// Shifting the touch by dx and dy moves the spot's centre, at screen x equal to at.x +
		// from, to x 160 and y 421, near the bottom centre of the screen.
		int from = OCHotspot.SPOT_SIZE / 2, dx = 160 - from - at.x, dy = 421 - from - at.y;
		touch(MotionEvent.ACTION_DOWN, from, from);
		touch(MotionEvent.ACTION_MOVE, from + dx / 2, from + dy / 2);
		touch(MotionEvent.ACTION_MOVE, from + dx, from + dy);
		touch(MotionEvent.ACTION_UP, from + dx, from + dy);
		play.settle();
	}

	@Test
	public void pieButtonsOpenTheirScreens() throws Exception {
		play = SocialPlay.device("hotspot-pie");
		SocialPlay.login(play, "pie@mail.example");
		tap(-1);
		assertEquals(OCHotspot.HotspotPieState.OpenSmallPie, OCHotspot.state);
		// Index 3 is SUPPORT: it only shows a not-supported toast and closes the pie.
		tap(3);
		assertNotNull(SocialPlay.find(ShadowToast.getLatestToast().getView(), "This feature is not supported yet"));
		assertEquals(OCHotspot.HotspotPieState.Close, OCHotspot.state);
		tap(-1);
		// Index 0 is HOME: it opens the invite screen and hides the button until back closes that
		// screen.
		tap(0);
		assertNotNull(SocialPlay.shown("Invite friends"));
		assertFalse(SocialPlay.hotspot().isShown());
		play.line("back");
		assertNull(SocialPlay.shown("Invite friends"));
		assertTrue(SocialPlay.hotspot().isShown());
		tap(-1);
		tap(2);
		assertNotNull(SocialPlay.shown("Friends"));
	}

	@Test
	public void buttonDroppedOnTheTrashHidesAfterConfirming() throws Exception {
		play = SocialPlay.device("hotspot-trash");
		SocialPlay.login(play, "trash@mail.example");
		dropOnTrash();
		assertFalse(SocialPlay.hotspot().isShown());
		assertNotNull(SocialPlay.shown("Tap the button to open the menu, drag it to move it"));
		// With "Don't show again" ticked, a later drop onto the trash hides the button without
		// showing the dialog again.
		play.line("tap Don't show again");
		play.line("tap OK");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The bridge call makes the hidden button visible again.
		play.line("TordeRio_SetTordeRioButtonVisible(\"true\")");
		assertTrue(SocialPlay.hotspot().isShown());
		// Clearing the latest dialog lets the final null check prove that the second drop opened
		// no dialog.
		ShadowDialog.reset();
		dropOnTrash();
		assertFalse(SocialPlay.hotspot().isShown());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
