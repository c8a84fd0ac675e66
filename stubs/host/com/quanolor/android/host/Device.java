package com.quanolor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * The device's own state that the app reads through Android (DESIGN.md 5), set through
 * Robolectric's shadows: Google accounts in the AccountManager, each with the auth token that the
 * SDKs' Google logins ask for and that the {@link Google} stand-in knows. The TordeRio companion
 * app is absent: Robolectric's package manager knows only this app.
 */
public class Device {

	/** The token type both SDKs ask the AccountManager for. */
	public static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

	/** Adds a Google account to the device; returns its auth token. */
	public static String addGoogleAccount(String email) {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(email, "com.google");
		shadowOf(accounts).addAccount(account);
		String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
		accounts.setAuthToken(account, GOOGLE_SCOPE, token);
		Google.addToken(token, email);
		return token;
	}
}
