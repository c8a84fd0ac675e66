/*
 * Stands in for the Facebook SDK's AppEventsLogger (app events sent to Facebook for ads). Nothing is
 * sent: an activation is written down in a private preferences file, the time of the last one
 * per app id, where a test can read it.
 */
package com.ralbetec.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static final String PREFERENCES = "com.ralbetec.facebook.AppEventsLogger";

	public static void activateApp(Context context, String applicationId) {
		Log.d("AppEventsLogger", "fb_mobile_activate_app " + applicationId);
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putLong("activateApp." + applicationId, System.currentTimeMillis()).apply();
	}
}
