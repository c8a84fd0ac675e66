package com.ralbetec.gamesdk.commons;

import android.content.Context;
import android.util.Log;

import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;

/**
 * Logs only while logging is enabled in the preferences, which the client tracking reply turns on
 * when it carries "debug". The flag is read at each call, so a later reply takes effect at once.
 */
public class RalbetecLogger {
	private RalbetecPreferenceHelper preferenceHelper;

	public RalbetecLogger(Context context) {
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
	}

	public void info(String tag, String msg) {
		if (preferenceHelper.isEnableLogging()) {
			Log.i(tag, msg);
		}
	}

	public void error(String tag, String msg) {
		if (preferenceHelper.isEnableLogging()) {
			Log.e(tag, msg);
		}
	}
}
