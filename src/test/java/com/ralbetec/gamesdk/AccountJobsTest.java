/*
 * Tests the device's accounts, logout, unlink and switch, through the helpers of LoginJobsTest.
 * Each test gets its Play from device, and @After stops whichever one the test assigned. Results
 * are counted with count on the events sent to Lua, and read from savedUser, from the SDK's login
 * state and from whether TordeRio is running. A count rises only when an event arrives, so the
 * expected totals follow the order of the logins in each test.
 */
package com.ralbetec.gamesdk;

import static com.ralbetec.gamesdk.LoginJobsTest.INIT;
import static com.ralbetec.gamesdk.LoginJobsTest.LOGIN_OK;
import static com.ralbetec.gamesdk.LoginJobsTest.account;
import static com.ralbetec.gamesdk.LoginJobsTest.count;
import static com.ralbetec.gamesdk.LoginJobsTest.device;
import static com.ralbetec.gamesdk.LoginJobsTest.login;
import static com.ralbetec.gamesdk.LoginJobsTest.savedUser;
import static com.ralbetec.gamesdk.LoginJobsTest.toLoginScreen;
import static com.ralbetec.gamesdk.LoginJobsTest.tordeRioStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanolor.android.MyActivity;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.ralbetec.gamesdk.core.RalbetecGameSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The accounts of the device, logout, unlink and switch, and their results in Lua. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class AccountJobsTest {

	private static final String LOGOUT = "gGameInstance.bridge_RalbetecGameSDK_Event {action=logout,status=success}";
	private Play play;

	@After
	public void stop() throws Exception {
		play.stop();
	}

	/**
	 * Asks the SDK whether a user is logged in on this application context.
	 */
	private static boolean loggedIn() {
		return RalbetecGameSDK.getInstance().isUserLogin(RuntimeEnvironment.getApplication());
	}

	@Test
	public void bridgeLoginStateAndLogout() throws Exception {
		play = device("bridge-logout");
		String name = account();
		play.start();
		// before init the login call does nothing
		play.line("RalbetecGameSDK_Login()");
		assertEquals(0, count(LOGIN_OK) + count(LoginJobsTest.LOGIN_FAIL));
		play.line(INIT);
		play.line("RalbetecGameSDK_Login()");
		login(play, name, "secret1");
		assertTrue(loggedIn());
		// A login starts TordeRio, and logout stops it again.
		assertTrue(tordeRioStarted());
		play.line("RalbetecGameSDK_Logout()");
		assertEquals(1, count(LOGOUT));
		assertFalse(loggedIn());
		assertFalse(tordeRioStarted());
	}

	@Test
	public void deviceWithNoneOneAndSeveralAccounts() throws Exception {
		play = device("device-accounts");
		String a = account(), b = account();
		// no account on the device: the login screen
		toLoginScreen(play);
		login(play, a, "secret1");
		play.line("RalbetecGameSDK_Logout()");
		// one: it logs in by itself
		play.line("RalbetecGameSDK_Login()");
		// Two successes so far: the login screen login, then this automatic login with the one
		// account on the device.
		assertEquals(2, count(LOGIN_OK));
		assertEquals(a, savedUser().getString("username"));
		assertTrue(play.top() instanceof MyActivity);
		play.line("RalbetecGameSDK_Logout()");
		play.line("call RalbetecGameSDK.getInstance().showLoginForm()");
		login(play, b, "secret1");
		play.line("RalbetecGameSDK_Logout()");
		// several: the user picks one
		play.line("RalbetecGameSDK_Login()");
		// With two accounts on the device, a picker dialog is shown, and tapping the name logs in
		// as that account.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		play.line("tap " + b);
		// Four successes: the first account twice, the second from the form, and then the pick.
		assertEquals(4, count(LOGIN_OK));
		assertEquals(b, savedUser().getString("username"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void logoutAndUnlinkAfterSettingThePassword() throws Exception {
		play = device("logout-unlink");
		toLoginScreen(play);
		// Quick login makes a guest. Back and skip return to the game without setting anything.
		play.line("tap com_ralbetec_btn_quick_login");
		play.line("back");
		play.line("tap com_ralbetec_btn_skip");
		play.line("call RalbetecGameSDK.getInstance().setShowUserFunctionButtons(true)");
		play.line("call RalbetecGameSDK.getInstance().showUserInfo()");
		play.line("tap com_ralbetec_btn_logout");
		play.line("tap com_ralbetec_check_unlink");
		play.line("tap OK");
		// a guest has no password: it must set one before it leaves the device
		play.line("type com_ralbetec_edit_password pw-g9");
		play.line("type com_ralbetec_edit_confirm_pass pw-g9");
		// Unlinking a guest needs a password first, so the form is filled before the button that
		// updates and removes.
		play.line("tap com_ralbetec_btn_update_and_remove");
		assertEquals(1, count(LOGOUT));
		// After unlinking, no user is saved and the UserActivity screen stays on top.
		assertNull(savedUser());
		assertTrue(play.top() instanceof UserActivity);
		GameApi api = Network.get(GameApi.class);
		// The guest's name is unknown to the test, so it is found by the password just set. The
		// device lists must no longer hold its id.
		GameApi.User guest = api.users.values().stream().filter(u -> "pw-g9".equals(u.password)).findFirst().get();
		assertFalse(api.devices.values().stream().anyMatch(users -> users.contains(guest.userId)));
	}

	@Test
	public void switchAccount() throws Exception {
		play = device("switch-account");
		String a = account(), b = account();
		toLoginScreen(play);
		login(play, a, "secret1");
		play.line("RalbetecGameSDK_Logout()");
		play.line("call RalbetecGameSDK.getInstance().showLoginForm()");
		login(play, b, "secret1");
		play.line("call RalbetecGameSDK.getInstance().switchAccount()");
		play.line("tap " + a);
		// Exactly one switch event, and the saved user is now the chosen account, with TordeRio
		// running for it.
		assertEquals(1, count("gGameInstance.bridge_RalbetecGameSDK_Event {action=switch,status=success}"));
		assertEquals(a, savedUser().getString("username"));
		assertTrue(tordeRioStarted());
	}
}
