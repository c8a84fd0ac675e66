/*
 * Runs the game-SDK host through Play scripts to check that the social SDK starts with a game
 * login and ends with a game logout. Each test makes a device with SocialPlay.device and feeds it
 * script lines through play.line. It then checks the bridge events the engine received, using
 * last, the floating button windows, using hotspots, and the requests recorded by Network. The
 * After method stops the play after each test.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.torderio.android.SocialPlay;
import com.torderio.android.core.aaa.OCHotspotView;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The social SDK starts, and ends, with the game SDK's login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class SocialStartTest {

	/**
	 * Prefix of the getuserinfo bridge event; the rest is "fail}" when there is no social session,
	 * and otherwise carries the user's JSON.
	 */
	private static final String USER_INFO = "gGameInstance.bridge_TordeRio_Event {action=getuserinfo,status=";

	private Play play;

	@After
	public void stop() throws Exception {
		SocialPlay.stop(play);
	}

	/**
	 * Scans every event the engine received and keeps the latest one with the prefix; the result
	 * is null when none matched, which the guest test uses to show that no update was sent.
	 */
	private static String last(String prefix) {
		String found = null;
		for (String event : Engine.received)
			found = event.startsWith(prefix) ? event : found;
		return found;
	}

	/**
	 * Counts the OCHotspotView windows attached to the window manager.
	 */
	private static int hotspots() {
		int n = 0;
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			n += v instanceof OCHotspotView ? 1 : 0;
		return n;
	}

	@Test
	public void accountLoginStartsTheSocialSdk() throws Exception {
		play = SocialPlay.device("social-start");
		GameApi.User u = SocialPlay.login(play, "gamer@mail.example");
		assertTrue(SocialPlay.hotspot().isShown());
		// A one-element list shows that the login greeted once, using the game account's username.
		assertEquals("[Welcome, " + u.username + "!]", SocialPlay.welcomes.toString());
		play.line("TordeRio_GetUserInfo()");
		assertTrue(last(USER_INFO).contains("\"fullname\":\"" + u.username + "\""));
		play.line("TordeRio_GetUserFriendList(\"10\",\"\")");
		assertTrue(last("gGameInstance.bridge_TordeRio_Event {action=getuserfriendlist,status=success,data=").contains("\"friends\":[]"));
		play.line("PostScore_Leaderboard(\"150\")");
		SocialApi social = Network.get(SocialApi.class);
		String userId = TordeRioPreferences.getInstance().getUserId();
		// The board is read while holding the SocialApi object's lock; board "1" must hold a score
		// of 150 for the logged-in user id, and remove also takes that score off the shared board.
		synchronized (social) {
			assertEquals(150f, social.boards.get("1").scores.remove(userId).point, 0f);
		}
	}

	@Test
	public void guestSetsAPasswordInTheUpdateDialog() throws Exception {
		play = SocialPlay.device("social-guest");
		SocialPlay.guest(play);
		assertNotNull(SocialPlay.shown("Update your account info to keep your progress"));
		SocialPlay.fill("Password", "pw12345");
		SocialPlay.fill("Confirm password", "other");
		SocialPlay.fill("Email", "guest@mail.example");
		SocialPlay.fill("Display name", "Guest One");
		play.line("tap Update");
		// The confirmation differs from the password, so the tap must not send updateuserinfo.
		assertNull(last("gGameInstance.bridge_RalbetecGameSDK_Event {action=updateuserinfo"));
		SocialPlay.fill("Confirm password", "pw12345");
		play.line("tap Update");
		assertTrue(last("gGameInstance.bridge_RalbetecGameSDK_Event {action=updateuserinfo").endsWith("displayName=Guest One}"));
		assertEquals("[Welcome, Guest One!]", SocialPlay.welcomes.toString());
		play.line("TordeRio_GetUserInfo()");
		assertTrue(last(USER_INFO).contains("\"fullname\":\"Guest One\""));
	}

	@Test
	public void gameLogoutEndsAndSwitchChangesTheSocialSession() throws Exception {
		play = SocialPlay.device("social-logout");
		play.start();
		play.line(SocialPlay.INIT);
		play.line("TordeRio_GetUserInfo()");
		// Before any login, getuserinfo reports a failure.
		assertEquals(USER_INFO + "fail}", last(USER_INFO));
		GameApi.User first = SocialPlay.account("first@mail.example"), second = SocialPlay.account("second@mail.example");
		SocialPlay.login(play, first);
		// The player switches to the second account and then back to the first; afterwards there
		// must still be exactly one floating button, and the session must belong to the first
		// user.
		play.line("call RalbetecGameSDK.getInstance().switchAccount()");
		play.line("tap com_ralbetec_btn_other_acc");
		play.line("type com_ralbetec_edit_username " + second.username);
		play.line("type com_ralbetec_edit_password secret1");
		play.line("tap com_ralbetec_btn_login");
		play.line("call RalbetecGameSDK.getInstance().switchAccount()");
		play.line("tap " + first.username);
		assertEquals(1, hotspots());
		play.line("TordeRio_GetUserInfo()");
		assertTrue(last(USER_INFO).contains("\"fullname\":\"" + first.username + "\""));
		// The logout count is taken before the logout, so the check below wants exactly one more
		// request whatever was already recorded.
		int logouts = Collections.frequency(Network.requests, "social-api.example/user/logout");
		play.line("RalbetecGameSDK_Logout()");
		assertEquals(logouts + 1, Collections.frequency(Network.requests, "social-api.example/user/logout"));
		assertEquals(0, hotspots());
		assertFalse(TordeRioPreferences.getInstance().isLogin());
		play.line("TordeRio_GetUserInfo()");
		assertEquals(USER_INFO + "fail}", last(USER_INFO));
	}
}
