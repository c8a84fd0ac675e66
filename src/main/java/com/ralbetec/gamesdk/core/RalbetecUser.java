/*
 * Static shortcuts that read the current user's id and name from the shared preference store,
 * initializing that store with the given context when needed. Each returns an empty string when
 * nothing has been saved.
 */
package com.ralbetec.gamesdk.core;

import android.app.ProgressDialog;
import android.content.Context;

public class RalbetecUser {
	private static RalbetecPreferenceHelper preferenceHelper;
	public static final String LOGIN_RALBETEC = "LOGIN_RALBETEC";
	public static final String LOGIN_SOCIALS = "LOGIN_SOCIAL";
	public static final String LOGIN_RALBETEC_FAST = "LOGIN_FAST";
	private static ProgressDialog dialog;
	
	/**
	 * Returns the current user id
	 * @param context
	 */
	public static String getUserId(Context context){
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
		return preferenceHelper.getUserId();
	}
	
	/**
	 * Returns the current user name
	 * @param context
	 */
	public static String getUserName(Context context){
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);		
		return preferenceHelper.getUserName();
	}
	
}
