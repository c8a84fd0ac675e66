package com.torderio.android.core.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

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

/** T2: the floating SDK button, its pie and its trash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class HotspotJobsTest {

	private Play play;

	@After
	public void stop() throws Exception {
		play.stop();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		SocialPlay.hotspot().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap on the closed button (-1), or on the open pie's button at this index (HOME, CHAT, LEADERBOARD, SUPPORT). */
	private void tap(int pieButton) throws Exception {
		float x = OCHotspot.SPOT_SIZE / 2, y = x;
		if (pieButton >= 0) {
			// the open pie's window fills the screen: its anchor is in screen coordinates
			double angle = Math.toRadians(-90 + 180.0 * (pieButton + 0.5) / 4);
			float radius = (OCHotspot.SMALL_PIE_SIZE - OCHotspot.BUTTON_SIZE) / 2f;
			x = SocialPlay.hotspot().hotspotAnchorPoint.x + (float) (radius * Math.cos(angle));
			y = SocialPlay.hotspot().hotspotAnchorPoint.y + (float) (radius * Math.sin(angle));
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		play.settle();
	}

	/** Drags the button from the left edge onto the trash at the bottom centre. */
	private void dropOnTrash() throws Exception {
		int size = OCHotspot.SPOT_SIZE / 2, dx = 160 - OCHotspot.SPOT_SIZE / 2, dy = 421 - 80;
		touch(MotionEvent.ACTION_DOWN, size, size);
		touch(MotionEvent.ACTION_MOVE, size + dx / 2, size + dy / 2);
		touch(MotionEvent.ACTION_MOVE, size + dx, size + dy);
		touch(MotionEvent.ACTION_UP, size + dx, size + dy);
		play.settle();
	}

	@Test
	public void pieButtonsOpenTheirScreens() throws Exception {
		play = SocialPlay.device("hotspot-pie");
		SocialPlay.login(play, "pie@mail.example");
		tap(-1);
		assertEquals(OCHotspot.HotspotPieState.OpenSmallPie, OCHotspot.state);
		tap(3);
		assertEquals("This feature is not supported yet", ShadowToast.getTextOfLatestToast());
		assertEquals(OCHotspot.HotspotPieState.Close, OCHotspot.state);
		tap(-1);
		tap(0);
		assertNotNull(SocialPlay.shown("Invite friends"));
		assertFalse(SocialPlay.hotspot().isShown());
		play.line("back");
		assertNull(SocialPlay.shown("Invite friends"));
		assertTrue(SocialPlay.hotspot().isShown());
	}

	@Test
	public void buttonDroppedOnTheTrashHidesAfterConfirming() throws Exception {
		play = SocialPlay.device("hotspot-trash");
		SocialPlay.login(play, "trash@mail.example");
		dropOnTrash();
		SocialPlay.dump();
		assertFalse(SocialPlay.hotspot().isShown());
		assertNotNull(SocialPlay.shown("Tap the button to open the menu, drag it to move it"));
		play.line("tap Don't show again");
		play.line("tap OK");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		play.line("TordeRio_SetTordeRioButtonVisible(\"true\")");
		assertTrue(SocialPlay.hotspot().isShown());
		ShadowDialog.reset();
		dropOnTrash();
		assertFalse(SocialPlay.hotspot().isShown());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
