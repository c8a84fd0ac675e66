/*
 * Drives the SDK's init, its logins and its register paths the way a player would. Each test plays
 * script lines on a fresh Play device, then reads the results back: the Lua events the engine
 * received, the session file, the top activity and the social SDK's flag. Static helpers hold the
 * shared steps, so the tests read as short scripts. toLoginScreen has to come before login,
 * because login only types into the screen's fields and taps its button. Each test stores its
 * device in play, and the @After method stops it.
 */
package com.ralbetec.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.quanolor.android.MyActivity;
import com.quanolor.android.host.Device;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.Twitter;
import com.ralbetec.facebook.Session;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDK;
import com.ralbetec.gamesdk.fragment.UpdateUserInfoFragment;
import com.ralbetec.gamesdk.widget.FirstLoginDialog;
import com.ralbetec.gamesdk.widget.RegisterDialog;
import com.torderio.android.SocialPlay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Init, the login screen's logins, register, and their results in Lua. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class LoginJobsTest {

	/**
	 * The init line the game plays; a test replays the same string after a restart, so init can
	 * pick up the session saved by the first run.
	 */
	static final String INIT = "RalbetecGameSDK_Init(\"https://api.example/config.json\",\"k\",\"sk\")";
	/**
	 * Exact event strings Lua receives for a login result; count compares whole strings, so any
	 * change in field order or spacing brings the counts to 0.
	 */
	static final String LOGIN_OK = "gGameInstance.bridge_RalbetecGameSDK_Event {action=login,status=success}";
	static final String LOGIN_FAIL = "gGameInstance.bridge_RalbetecGameSDK_Event {action=login,status=fail}";
	/**
	 * Suffix counter for new user names; being static, it gives each test in one run a different
	 * name, e.g. hero1 and then champ2, where a name must still be free on the server.
	 */
	private static int names = 0;

	Play play;

	/** A new device with the app installed: no files, preferences or SDK state of earlier tests. */
	static Play device(String name) throws Exception {
		return SocialPlay.device(name);
	}

	/** A new account of the game API, with the password "secret1" and an email; its user name. */
	static String account() {
		return SocialPlay.account("player@mail.example").username;
	}

	/** The game starts, inits the SDK and asks for a login: the login screen, on a device without accounts. */
	static void toLoginScreen(Play play) throws Exception {
		play.start();
		play.line(INIT);
		play.line("RalbetecGameSDK_Login()");
	}

	/**
	 * Types into the two fields of the login screen and taps its button, asserting nothing, so
	 * callers check the events, toast or saved session themselves.
	 */
	static void login(Play play, String username, String password) throws Exception {
		play.line("type com_ralbetec_edit_username " + username);
		play.line("type com_ralbetec_edit_password " + password);
		play.line("tap com_ralbetec_btn_login");
	}

	/** The saved session (session.sdk), or null. */
	static JSONObject savedUser() throws Exception {
		// Reads session.sdk from the app's files for its package name; the stored JSON keeps the
		// user under data, so callers read username, login_type or email from that object.
		String saved = Util.getStringFromFile(RuntimeEnvironment.getApplication().getPackageName(), "session.sdk");
		// An empty read means no session, and null lets a test assert that a failed login left no
		// user behind.
		return saved.isEmpty() ? null : new JSONObject(saved).getJSONObject("data");
	}

	/** Plays the line with the device offline: every request of the app finds no server. */
	static void offline(Play play, String line) throws Exception {
		// Both ports are saved first so the finally can put them back even if the line throws;
		// otherwise every later line in this JVM would also find no server.
		String port = System.getProperty("play.port"), proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("play.port", "1");
		System.setProperty("http.proxyPort", "1");
		try {
			play.line(line);
		} finally {
			System.setProperty("play.port", port);
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	/** The dialog of this class that is showing, or null. */
	static Dialog shown(Class<?> type) {
		// Walks every dialog shown so far and keeps one of the given type that is still on screen,
		// so a dismissed dialog of that type yields null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d) && d.isShowing())
				return d;
		return null;
	}

	static boolean tordeRioStarted() {
		// Reads the game's activity from the static field s_Activity, then its isTordeRioInited
		// flag, both by reflection.
		Object activity = ReflectionHelpers.getStaticField(MyActivity.class, "s_Activity");
		return ReflectionHelpers.<Boolean>getField(activity, "isTordeRioInited");
	}

	static int count(String event) {
		int n = 0;
		// Counts whole-string matches, e.g. two identical LOGIN_FAIL events give 2; the walk holds
		// Engine.received's monitor, so a writer locking the same list waits until it ends.
		synchronized (Engine.received) {
			for (String e : Engine.received)
				n += e.equals(event) ? 1 : 0;
		}
		return n;
	}

	@After
	public void stop() throws Exception {
		// Runs after each test, passed or failed, so no device outlives its test.
		play.stop();
	}

	@Test
	public void initThenAutoLoginFromTheSavedSession() throws Exception {
		play = device("auto-login");
		String name = account();
		toLoginScreen(play);
		assertEquals(1, count("gGameInstance.bridge_RalbetecGameSDK_Event {action=init,status=success}"));
		login(play, name, "secret1");
		// Stopping ends the first run; the second run relies on session.sdk from the login above
		// still being there.
		play.stop();
		// the game starts again: init logs the saved user in, without a screen
		play.start();
		// Both counts are 1 again after the restart, so they cover the new run only, and the one
		// login success comes from init alone, with no login call or screen.
		play.line(INIT);
		assertEquals(1, count("gGameInstance.bridge_RalbetecGameSDK_Event {action=init,status=success}"));
		assertEquals(1, count(LOGIN_OK));
		assertTrue(play.top() instanceof MyActivity);
		assertTrue(tordeRioStarted());
	}

	@Test
	public void initChainGoesOnWhenTheDomainCallFails() throws Exception {
		play = device("init-domain-fails");
		play.start();
		// Only init runs offline; it still reports success, so a request inside init that fails
		// does not stop the init chain.
		offline(play, INIT);
		assertEquals(1, count("gGameInstance.bridge_RalbetecGameSDK_Event {action=init,status=success}"));
	}

	@Test
	public void accountLoginStartsTheSocialSdk() throws Exception {
		play = device("account-login");
		String name = account();
		toLoginScreen(play);
		// Before the login the SDK's UserActivity is on top; after it the game's MyActivity is
		// back.
		assertTrue(play.top() instanceof UserActivity);
		login(play, name, "secret1");
		assertEquals(1, count(LOGIN_OK));
		assertEquals(name, savedUser().getString("username"));
		assertEquals("ralbetec", savedUser().getString("login_type"));
		assertTrue(play.top() instanceof MyActivity);
		assertTrue(tordeRioStarted());
	}

	@Test
	public void accountLoginRefusesEmptyFieldsWrongPasswordAndNetworkFailure() throws Exception {
		play = device("account-login-errors");
		String name = account();
		toLoginScreen(play);
		// A tap with both fields empty stops at the form and flags the user name field.
		play.line("tap com_ralbetec_btn_login");
		TextView username = (TextView) play.top().findViewById(R.id.com_ralbetec_edit_username);
		assertEquals("This field is required", String.valueOf(username.getError()));
		// The wrong-password attempt clears that field error, fails at the server and sends
		// exactly one fail event.
		login(play, name, "wrong");
		assertNull(username.getError());
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(LOGIN_FAIL));
		// The same tap with no server shows the generic payment error string and a second fail
		// event, while the screen stays open and no session is written.
		offline(play, "tap com_ralbetec_btn_login");
		assertEquals(play.top().getString(R.string.com_ralbetec_payment_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(LOGIN_FAIL));
		assertTrue(play.top() instanceof UserActivity);
		assertEquals(null, savedUser());
	}

	@Test
	public void quickLoginAndTheProfileForm() throws Exception {
		play = device("quick-login");
		toLoginScreen(play);
		play.line("tap com_ralbetec_btn_quick_login");
		assertEquals(1, count(LOGIN_OK));
		// Quick login makes a guest account, so the saved name starts with guest.
		assertTrue(savedUser().getString("username").startsWith("guest"));
		// the social SDK asks the guest for a password; the user closes that
		play.line("back");
		// first login: the profile form, where the guest picks a name
		assertTrue(((UserActivity) play.top()).getSupportFragmentManager().findFragmentByTag("dialog") instanceof UpdateUserInfoFragment);
		// The guest's new name has to be free, hence the counter suffix.
		String name = "hero" + (++names);
		play.line("type com_ralbetec_edit_username " + name);
		play.line("tap com_ralbetec_btn_update");
		// The profile form's update replaces the saved guest name with the chosen one.
		assertEquals(name, savedUser().getString("username"));
		assertTrue(play.top() instanceof MyActivity);
		assertTrue(tordeRioStarted());
	}

	@Test
	public void sdkQuickLoginShowsTheFirstLoginDialog() throws Exception {
		play = device("sdk-quick-login");
		play.start();
		play.line(INIT);
		play.line("call RalbetecGameSDK.getInstance().quickLogin()");
		assertEquals(1, count(LOGIN_OK));
		// The SDK's own quickLogin shows FirstLoginDialog in place of the screen's profile
		// fragment; once the name is updated the dialog is gone.
		assertTrue(shown(FirstLoginDialog.class) != null);
		play.line("back");
		String name = "champ" + (++names);
		play.line("type com_ralbetec_edit_username " + name);
		play.line("tap com_ralbetec_btn_update");
		assertNull(shown(FirstLoginDialog.class));
		assertEquals(name, savedUser().getString("username"));
		// after a logout the quick login reuses the saved guest login (guest.sdk): its token still
		// works, so the social SDK's request for a password goes through
		play.line("RalbetecGameSDK_Logout()");
		play.line("call RalbetecGameSDK.getInstance().quickLogin()");
		// isUserLogin is already true after the second quickLogin, before the social SDK's form is
		// filled.
		assertTrue(RalbetecGameSDK.getInstance().isUserLogin(RuntimeEnvironment.getApplication()));
		SocialPlay.fill("Password", "pw12345");
		SocialPlay.fill("Confirm password", "pw12345");
		SocialPlay.fill("Email", "guest@mail.example");
		SocialPlay.fill("Display name", "Guest Two");
		play.line("tap Update");
		// Reading the user info back from the social SDK checks the display name typed into its
		// form, taken from the last string the engine received.
		play.line("TordeRio_GetUserInfo()");
		assertTrue(Engine.last().contains("\"fullname\":\"Guest Two\""));
	}

	@Test
	public void registerOnTheScreenAndInTheDialog() throws Exception {
		play = device("register");
		toLoginScreen(play);
		play.line("tap REGISTER");
		String name = "newbie" + (++names);
		play.line("type com_ralbetec_edit_username " + name);
		play.line("type com_ralbetec_edit_password pw-g4");
		play.line("type com_ralbetec_edit_re_password pw-g5");
		play.line("tap com_ralbetec_btn_register");
		TextView confirm = (TextView) play.top().findViewById(R.id.com_ralbetec_edit_re_password);
		// Mismatched passwords stop at the form with an error on the confirm field, and no login
		// event is counted yet.
		assertEquals("The two entries do not match", String.valueOf(confirm.getError()));
		play.line("type com_ralbetec_edit_re_password pw-g4");
		play.line("type com_ralbetec_edit_email " + name + "@mail.example");
		play.line("tap com_ralbetec_btn_register");
		assertEquals(1, count(LOGIN_OK));
		assertEquals(name, savedUser().getString("username"));
		assertTrue(play.top() instanceof MyActivity);
		// the SDK's register dialog; the name is taken now
		play.line("call RalbetecGameSDK.getInstance().showRegister()");
		play.line("type com_ralbetec_edit_username " + name);
		play.line("type com_ralbetec_edit_password pw-g4");
		play.line("type com_ralbetec_edit_re_password pw-g4");
		play.line("type com_ralbetec_edit_email " + name + "b@mail.example");
		play.line("tap com_ralbetec_btn_register");
		// The taken name fails with a toast and one fail event, while the earlier success count
		// stays at 1.
		assertEquals("Username already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(LOGIN_FAIL));
		play.line("type com_ralbetec_edit_username " + name + "b");
		// Only the name changes, as the other fields keep what was typed; the second success
		// closes the register dialog.
		play.line("tap com_ralbetec_btn_register");
		assertEquals(2, count(LOGIN_OK));
		assertEquals(name + "b", savedUser().getString("username"));
		assertNull(shown(RegisterDialog.class));
	}

	@Test
	public void facebookLogin() throws Exception {
		play = device("facebook-login");
		toLoginScreen(play);
		play.line("tap com_ralbetec_btn_facebook");
		play.line("tap Log in as Local User");
		assertEquals(1, count(LOGIN_OK));
		assertEquals("facebook", savedUser().getString("login_type"));
		// the game stays logged in to Facebook
		assertTrue(Session.getActiveSession().isOpened());
		play.line("back");
		// After the Facebook login the profile form is offered as it is for a guest; skipping it
		// still lands in the game with the social SDK started.
		assertTrue(((UserActivity) play.top()).getSupportFragmentManager().findFragmentByTag("dialog") instanceof UpdateUserInfoFragment);
		play.line("tap com_ralbetec_btn_skip");
		assertTrue(play.top() instanceof MyActivity);
		assertTrue(tordeRioStarted());
	}

	@Test
	public void googleLogin() throws Exception {
		play = device("google-login");
		// The Google account is added before the screen opens, so the account chooser can list it.
		Device.addGoogleAccount("g6player@gmail.com");
		toLoginScreen(play);
		play.line("tap com_ralbetec_btn_google");
		play.line("tap g6player@gmail.com");
		assertEquals(1, count(LOGIN_OK));
		assertEquals("google", savedUser().getString("login_type"));
		assertEquals("g6player@gmail.com", savedUser().getString("email"));
	}

	@Test
	public void twitterLogin() throws Exception {
		play = device("twitter-login");
		toLoginScreen(play);
		play.line("tap com_ralbetec_btn_twitter");
		// the user taps "Authorize app" on Twitter's page in the login dialog
		Twitter.authorize();
		// settle lets the login steps that follow the authorization run before the checks read the
		// events and session.
		play.settle();
		assertEquals(1, count(LOGIN_OK));
		assertEquals("twitter", savedUser().getString("login_type"));
		assertEquals("localtweeter", savedUser().getString("username"));
	}
}
