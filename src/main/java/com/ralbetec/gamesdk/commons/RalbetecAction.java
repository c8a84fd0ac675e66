/*
 * Holds action strings for payment, login, switch, logout and user-info events, plus
 * LOGIN_FAIL_ACTION; code that sends one of these actions and code that listens for it must use
 * the same constant.
 */
package com.ralbetec.gamesdk.commons;

public class RalbetecAction {

	public static final String PAYMENT_SUCCESS_ACTION = "com.ralbetec.payment.success";
	public static final String LOGIN_SUCCESS_ACTION = "com.ralbetec.login.success";
	public static final String UPDATE_USER_INFO_ACTION = "com.torderio.updateUserInfo";
	// SAME AS FACEBOOK
	public static final String LOGIN_FAIL_ACTION = "com.ralbetec.login.facebook.fail";
	public static final String SWITCH_SUCCESS_ACTION = "com.ralbetec.switch.success";
	public static final String LOGOUT_SUCCESS_ACTION = "com.ralbetec.logout.success";
}
