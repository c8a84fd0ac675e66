/*
 * Opens each login dialog of TordeRioActivity by its DialogType intent and drives account, quick,
 * app, social and sign-up logins, then reads the session's player back from the SocialApi players
 * map under its lock. A login counts as done when TordeRioActivity is no longer on top and me()
 * shows the expected username, link prefix or name. Views without text are tapped through their
 * private fields by tap, which settles the session after the click. ConsentFirst shadows
 * AccountManager in one test so that an account's first token request returns a consent intent.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.quanolor.android.host.Device;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.quanolor.android.host.TordeRioApp;
import com.quanolor.android.host.Twitter;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.torderio.android.SocialPlay;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The login dialogs and the update-info dialog, started by their intents; the TordeRio app absent but for its own login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class LoginDialogsTest {

	/**
	 * Prefix of the script line that starts TordeRioActivity; the DialogType value is appended, as
	 * in DIALOG + "UPDATE_INFO".
	 */
	private static final String DIALOG = "intent com.torderio.android.core.TordeRioActivity com.torderio.android.DialogType=";
	/**
	 * Static, so each test's generated usernames differ from those of earlier tests in the same
	 * run; registerInTwoStepsAndOnOnePage alone takes two numbers.
	 */
	private static int names = 0;
	private Play play;

	@After
	public void stop() throws Exception {
		SocialPlay.stop(play);
	}

	/** The social player the SDK's session is of. */
	private static SocialApi.Player me() {
		SocialApi social = Network.get(SocialApi.class);
		synchronized (social) {
			// Looks the player up by the user id the preferences hold, so it follows the latest
			// login of the session.
			return social.players.get(TordeRioPreferences.getInstance().getUserId());
		}
	}

	/** The text of the last toast the SDK showed (its own toast has a custom view). */
	private static boolean toasted(String text) {
		return SocialPlay.find(ShadowToast.getLatestToast().getView(), text) != null;
	}

	/** Taps a view of the open dialog (or its page) that has neither text nor id name. */
	private void tap(Fragment fragment, String field) throws Exception {
		// Reads the private view field by reflection, so renaming that field in the fragment
		// breaks these tests.
		ReflectionHelpers.<View>getField(fragment, field).performClick();
		// Settles after the click so whatever it started has run before the next step checks
		// anything.
		play.settle();
	}

	private Fragment dialog(String tag) {
		// The tag is the same string as the DialogType value used to open the dialog.
		return ((RalbetecActivity) play.top()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	private boolean dialogClosed() {
		// Closed means only that TordeRioActivity is no longer on top, whichever activity is.
		return !(play.top() instanceof TordeRioActivity);
	}

	@Test
	public void accountAndQuickLoginOfTheDialogWithoutTheApp() throws Exception {
		play = SocialPlay.device("login-without");
		SocialPlay.login(play, "without@mail.example");
		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		// Log in with empty fields must toast for the username first; a wrong password gets its
		// own toast before the right one logs in.
		play.line("tap Log in");
		assertTrue(toasted("Please enter your username"));
		SocialPlay.fill("Username", "alice");
		SocialPlay.fill("Password", "wrong");
		play.line("tap Log in");
		assertTrue(toasted("Wrong username or password"));
		SocialPlay.fill("Password", "alice-pass");
		play.line("tap Log in");
		assertTrue(dialogClosed());
		assertEquals("alice", me().username);
		// An account login leaves the quick flag off; the quick login below sets it and links the
		// player to the device.
		assertFalse(TordeRioPreferences.getInstance().isQuick());

		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		play.line("tap Quick login");
		assertTrue(dialogClosed());
		assertTrue(me().link.startsWith("device:"));
		assertTrue(TordeRioPreferences.getInstance().isQuick());
	}

	@Test
	public void loginThroughTheTordeRioApp() throws Exception {
		play = SocialPlay.device("login-app");
		SocialPlay.login(play, "app@mail.example");
		// Installs the TordeRio app with the username given, so the app login must end with that
		// name as the session's player.
		TordeRioApp.install("bob");
		play.line(DIALOG + "LOGIN_WITH_TORDERIO");
		play.line("tap Log in with TordeRio");
		assertTrue(dialogClosed());
		assertEquals("bob", me().username);
	}

	@Test
	public void facebookGoogleAndTwitterLogins() throws Exception {
		play = SocialPlay.device("login-social");
		// A Google account on the device, so the Google login can pick it after OK.
		Device.addGoogleAccount("dialogs@gmail.com");
		SocialPlay.login(play, "social@mail.example");

		play.line(DIALOG + "LOGIN_WITH_TORDERIO");
		// The social buttons are images without text, so they are tapped through their fields.
		tap(dialog("LOGIN_WITH_TORDERIO"), "imgFaceBook");
		// Each provider must leave its name as the prefix of the player's link.
		play.line("tap Log in as Local User");
		assertTrue(dialogClosed());
		assertTrue(me().link.startsWith("facebook:"));

		play.line(DIALOG + "LOGIN_WITH_TORDERIO");
		tap(dialog("LOGIN_WITH_TORDERIO"), "imgGoogle");
		play.line("tap OK");
		assertTrue(dialogClosed());
		assertTrue(me().link.startsWith("google:"));

		play.line(DIALOG + "LOGIN_WITH_TORDERIO");
		tap(dialog("LOGIN_WITH_TORDERIO"), "imgTwitter");
		// the user taps "Authorize app" on Twitter's page in the login dialog
		Twitter.authorize();
		play.settle();
		assertTrue(dialogClosed());
		assertTrue(me().link.startsWith("twitter:"));

		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		// In the dialog without the app the social buttons sit in its first child fragment, not in
		// the dialog fragment itself.
		tap(dialog("LOGIN_WITHOUT_TORDERIO").getChildFragmentManager().getFragments().get(0), "imgFaceBook");
		play.line("tap Log in as Local User");
		assertTrue(dialogClosed());
		assertTrue(me().link.startsWith("facebook:"));
	}

	/** Google's consent screen: an account's first token request asks the user, later ones get the token. */
	@Implements(AccountManager.class)
	public static class ConsentFirst extends ShadowAccountManager {
		/**
		 * Action of the intent handed back on the first request; the test matches the intent sent
		 * to other apps against it.
		 */
		static final String CONSENT = "com.google.android.gms.auth.CONSENT";
		/**
		 * Static, so the set outlives any one AccountManager instance within the test.
		 */
		private static final Set<String> asked = new HashSet<String>();

		@Implementation
		@Override
		protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, Activity activity,
				AccountManagerCallback<Bundle> callback, Handler handler) {
			// add returns false for a name already present, so a second request for the same
			// account, after consent, gets the normal ShadowAccountManager answer.
			if (!asked.add(account.name))
				return super.getAuthToken(account, type, options, activity, callback, handler);
			// An AccountManager result holding KEY_INTENT tells the caller the user must act
			// before a token is given.
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, new Intent(CONSENT));
			// A future that is already done, always returns the consent bundle and never cancels.
			AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
				public boolean cancel(boolean mayInterrupt) {
					return false;
				}

				public boolean isCancelled() {
					return false;
				}

				public boolean isDone() {
					return true;
				}

				public Bundle getResult() {
					return result;
				}

				public Bundle getResult(long timeout, TimeUnit unit) {
					return result;
				}
			};
			// The callback runs later on the given handler, as AccountManager callbacks do, not
			// inside this call.
			handler.post(() -> callback.run(future));
			return future;
		}
	}

	@Test
	@Config(shadows = { Engine.class, ConsentFirst.class })
	public void googleLoginGoesOnAfterTheConsentScreen() throws Exception {
		play = SocialPlay.device("login-google-consent");
		Device.addGoogleAccount("consent@gmail.com");
		SocialPlay.login(play, "consent@mail.example");
		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		tap(dialog("LOGIN_WITHOUT_TORDERIO").getChildFragmentManager().getFragments().get(0), "imgGoogle");
		play.line("tap OK");
		// The consent intent must be the newest one sent to other apps, with ConsentFirst's
		// action.
		Intent consent = play.toOtherApps.get(play.toOtherApps.size() - 1);
		assertEquals(ConsentFirst.CONSENT, consent.getAction());
		// Delivers RESULT_OK for the consent intent to the top activity, as when the user accepts;
		// the retried request then gets its token from ShadowAccountManager.
		shadowOf(play.top()).receiveResult(consent, Activity.RESULT_OK, new Intent());
		play.settle();
		assertTrue(dialogClosed());
		assertTrue(me().link.startsWith("google:"));
	}

	@Test
	public void googleLoginWithNoAccountOnTheDevice() throws Exception {
		play = SocialPlay.device("login-google-none");
		SocialPlay.login(play, "none@mail.example");

		play.line(DIALOG + "LOGIN_WITH_TORDERIO");
		tap(dialog("LOGIN_WITH_TORDERIO"), "imgGoogle");
		play.line("tap OK");
		// With no Google account the dialog stays open after OK; only back closes it.
		assertFalse(dialogClosed());
		play.line("back");
		assertTrue(dialogClosed());

		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		tap(dialog("LOGIN_WITHOUT_TORDERIO").getChildFragmentManager().getFragments().get(0), "imgGoogle");
		play.line("tap OK");
		assertFalse(dialogClosed());
		// After the failed Google attempt the ACCELEROMETER_ROTATION system setting must read 0.
		assertEquals(0, Settings.System.getInt(play.top().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void registerInTwoStepsAndOnOnePage() throws Exception {
		play = SocialPlay.device("login-register");
		SocialPlay.login(play, "register@mail.example");
		// Two fresh usernames from the shared counter: the first for the two-step sign-up, the
		// second for the one-page form.
		String first = "newcomer" + (++names), second = "newcomer" + (++names);

		play.line(DIALOG + "LOGIN_WITH_TORDERIO");
		// Sign up asks username and password first, then email and display name after Next.
		play.line("tap Sign up");
		SocialPlay.fill("Username", first);
		SocialPlay.fill("Password", "pw1");
		play.line("tap Next");
		SocialPlay.fill("Email", first + "@mail.example");
		SocialPlay.fill("Display name", "First Newcomer");
		play.line("tap Complete");
		assertTrue(dialogClosed());
		assertEquals(first, me().username);
		// The welcome for this sign-up is read at index 1 of SocialPlay.welcomes.
		assertEquals("Welcome, First Newcomer!", SocialPlay.welcomes.get(1));

		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		play.line("tap Register");
		// Reusing the first username makes this sign-up fail with the exists toast; only the
		// username is then changed before signing up again.
		SocialPlay.fill("Username", first);
		SocialPlay.fill("Password", "pw2");
		SocialPlay.fill("Email", second + "@mail.example");
		SocialPlay.fill("Display name", "Second Newcomer");
		play.line("tap Sign up");
		assertTrue(toasted("Username already exists"));
		SocialPlay.fill("Username", second);
		play.line("tap Sign up");
		assertTrue(dialogClosed());
		assertEquals("Second Newcomer", me().fullname);
	}

	@Test
	public void quickAccountUpdatesItsInfoAndLogsOut() throws Exception {
		play = SocialPlay.device("update-info");
		SocialPlay.login(play, "update@mail.example");
		// Starts from a quick login so the update below can be seen to clear the quick flag.
		play.line(DIALOG + "LOGIN_WITHOUT_TORDERIO");
		play.line("tap Quick login");
		String name = "updated" + (++names);

		play.line(DIALOG + "UPDATE_INFO");
		SocialPlay.fill("Username", name);
		SocialPlay.fill("Password", "pw3");
		SocialPlay.fill("Confirm password", "pw3");
		SocialPlay.fill("Email", name + "@mail.example");
		SocialPlay.fill("Display name", "Updated");
		// Update must replace the username and leave the quick flag off.
		play.line("tap Update");
		assertTrue(dialogClosed());
		assertEquals(name, me().username);
		assertFalse(TordeRioPreferences.getInstance().isQuick());

		play.line(DIALOG + "UPDATE_INFO");
		// The logout button has no text, so it is tapped through its imgLogout field; OK confirms.
		tap(dialog("UPDATE_INFO"), "imgLogout");
		play.line("tap OK");
		assertTrue(dialogClosed());
		// After logout the preferences show no login, the game gets the logout success event, and
		// an activity is still on top.
		assertFalse(TordeRioPreferences.getInstance().isLogin());
		assertTrue(Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=logout,status=success}"));
		assertNotNull(play.top());
	}
}
