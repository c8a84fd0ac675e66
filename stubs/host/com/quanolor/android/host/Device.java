package com.quanolor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/**
 * The device's own state that the app reads through Android, set through
 * Robolectric's shadows: Google accounts in the AccountManager, each with the auth token that the
 * SDKs' Google logins ask for and that the {@link Google} stand-in knows; other apps, installed by
 * a script, each with one activity that takes what is shared with it and views of its own URI
 * scheme; a SIM card, put in by a script, with the messaging app that sends the SMS the app
 * composes. The TordeRio companion app is absent unless a script installs it ({@link TordeRioApp}).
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

	/**
	 * In a script: another app is installed, with this activity; it takes any share (ACTION_SEND)
	 * and views (ACTION_VIEW) of URIs of this scheme (null: none), e.g. "fb" or "mailto".
	 */
	public static void installApp(String packageName, String activity, String scheme) {
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(packageName, activity);
		apps.addPackage(packageName);
		apps.addActivityIfNotPresent(component);
		IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
		share.addCategory(Intent.CATEGORY_DEFAULT);
		// the app's targeted shares name the activity and add this category; Robolectric still matches them against the filters
		share.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			share.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalArgumentException(e);
		}
		apps.addIntentFilterForActivity(component, share);
		if (scheme != null) {
			IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
			view.addCategory(Intent.CATEGORY_DEFAULT);
			view.addDataScheme(scheme);
			apps.addIntentFilterForActivity(component, view);
		}
	}

	/** In a script: the notifications on the device, each as its title and text (the Player prints them). */
	public static List<String> notifications() {
		List<String> shown = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		return shown;
	}

	/** In a script: a SIM card is put in the device and is ready. */
	public static void insertSim() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** The messaging app, with the SIM ready, sends the SMS that an smsto: intent composes; the SMS sent, or null. */
	static TextSmsParams sendSms(Intent compose) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (!Intent.ACTION_SENDTO.equals(compose.getAction()) || !"smsto".equals(compose.getScheme()) || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
			return null;
		SmsManager.getDefault().sendTextMessage(compose.getData().getSchemeSpecificPart(), null, compose.getStringExtra("sms_body"), null, null);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}
}
