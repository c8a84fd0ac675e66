/*
 * Collects the SDK's fixed values: device facts, preference and session keys, file names, endpoint
 * templates with format placeholders, and action strings. The Environment and Build values are
 * read in static initializers, so FOLDER and OS_VERSION are computed once, when the class is first
 * used, and do not change afterwards. The endpoint templates are filled with String.format, using
 * positional arguments.
 */
package com.ralbetec.gamesdk.commons;

import android.os.Environment;

public class Constants {

	// app specified data
	public static final int API = android.os.Build.VERSION.SDK_INT;
	/**
	 * Built from the external storage directory's absolute path plus a trailing slash, so FOLDER
	 * can append a relative path directly.
	 */
	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	/**
	 * Resolves to the external storage root followed by RalbetecSDK/Updates/, ending in a slash so
	 * a file name can be appended as is.
	 */
	public static final String FOLDER = SDCARD_ROOT + "RalbetecSDK/Updates/";
	/**
	 * Joins manufacturer, model and release with single spaces; for example manufacturer "Maker",
	 * model "M1" and release "10" give "Maker M1 10".
	 */
	public static final String OS_VERSION = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " "
			+ android.os.Build.VERSION.RELEASE;

	// shared preferences keys
	public static final String RALBETEC_PREF = "com.ralbetec.gamesdk.pref";
	/**
	 * These keys are plain strings, so they must stay distinct: two keys sharing a value would
	 * read and write the same stored entry.
	 */
	public static final String RALBETEC_PREF_APIKEY = "com.ralbetec.gamesdk.pref.apikey";
	public static final String RALBETEC_PREF_SB_APIKEY = "com.ralbetec.gamesdk.pref.sb_apikey";
	// session
	public static final String RALBETEC_SESSION_USER_NAME = "com.ralbetec.gamesdk.pref.username";
	public static final String RALBETEC_SESSION_ACCESS_TOKEN = "com.ralbetec.gamesdk.pref.accesstoken";
	public static final String RALBETEC_SESSION_REFRESH_TOKEN = "com.ralbetec.gamesdk.pref.reftoken";
	public static final String RALBETEC_SESSION_USER_ID = "com.ralbetec.gamesdk.pref.userid";
	public static final String RALBETEC_SESSION_EXPIRE_DATE = "com.ralbetec.gamesdk.pref.expire";
	public static final String RALBETEC_SESSION_LOGIN = "com.ralbetec.gamesdk.pref.login";
	// config
	public static final String RALBETEC_LANG = "com.ralbetec.gamesdk.lang";
	public static final String RALBETEC_KEY_NEVER_SHOW_UPDATE = "com.ralbetec.gamesdk.neverShowUpdate";
	public static final String RALBETEC_KEY_SHOW_UPDATE = "com.ralbetec.gamesdk.showUpdate";
	public static final String RALBETEC_KEY_DATE = "com.ralbetec.gamesdk.date";
	public static final String RALBETEC_KEY_COUNTRY_CODE = "com.ralbetec.gamesdk.countrycode";
	public static final String RALBETEC_KEY_STATE = "com.ralbetec.gamesdk.state";
	public static final String RALBETEC_KEY_ALLOWED_PAYMENT_METHOD = "com.ralbetec.gamesdk.allowed.payment";
	public static final String RALBETEC_KEY_GA_ID = "com.ralbetec.gamesdk.gaid";

	/**
	 * Takes a single %s placeholder for the api key, unlike the two-argument templates further
	 * down.
	 */
	public static final String TRACK_CLIENT_ENDPOINT = "client/track?api_key=%s";

	// GA tracking
	public static final String GOOGLE_ANALYTICS_URL = "http://www.google-analytics.com/collect";

	// features state
	public static final String SUPPORT_PAYMENTS = "com.ralbetec.gamesdk.payment";
	public static final String SUPPORT_CARD_PAYMENT = "com.ralbetec.gamesdk.payment.card";
	public static final String SUPPORT_PAYPAL_PAYMENT = "com.ralbetec.gamesdk.payment.paypal";
	public static final String SUPPORT_BANK_PAYMENT = "com.ralbetec.gamesdk.payment.bank";
	public static final String SUPPORT_SMS_PAYMENT = "com.ralbetec.gamesdk.payment.sms";
	public static final String SUPPORT_UNIPIN_PAYMENT = "com.ralbetec.gamesdk.payment.unipin";
	public static final String SUPPORT_GOOGLE_PLAY_PAYMENT = "com.ralbetec.gamesdk.payment.gp";
	public static final String SUPPORT_LOGIN_METHOD = "com.ralbetec.gamesdk.login.methods";
	public static final String SUPPORT_PAYMENT_METHOD = "com.ralbetec.gamesdk.payment.methods";

	public static final String RALBETEC_SAVED_USER = "com.ralbetec.gamesdk.user";
	public static final String RALBETEC_SESSION = "com.ralbetec.gamesdk.session";
	public static final String RALBETEC_PAYMENT_RESULT = "com.ralbetec.gamesdk.payment.result";

	public static final String CONFIG_FILE_NAME = "config.sdk";
	public static final String SESSION_FILE_NAME = "session.sdk";

	public static final String QUICK_LOGIN_FILE_NAME = "guest.sdk";
	public static final String TRACK_FILE_NAME = "track.sdk";
	public static final String DID_FILE_NAME = "did.sdk";

	// endpoint
	public static final String DOMAIN_ENDPOINT = "https://api.example/";
	/**
	 * These paths carry no scheme or host and use positional %1$s and %2$s; for example
	 * String.format(LOGIN_ENDPOINT, "k", "en") gives game/login?api_key=k&lang=en.
	 */
	public static final String LOGIN_ENDPOINT = "game/login?api_key=%1$s&lang=%2$s";
	public static final String QUICK_LOGIN_ENDPOINT = "game/quickLogin?api_key=%1$s&lang=%2$s";
	public static final String CHECK_TRANSACTION_ENDPOINT = "payment/inapp?api_key=%1$s&lang=%2$s";
	public static final String LOGIN_FACEBOOK_ENDPOINT = "game/login_facebook?api_key=%1$s&lang=%2$s";
	public static final String GOOGLE_LOGIN_ENDPOINT = "game/login_google?api_key=%1$s&lang=%2$s";
	public static final String TWITTER_LOGIN_ENDPOINT = "game/login_twitter?api_key=%1$s&lang=%2$s";
	public static final String CHECK_DEVICE_ENDPOINT = "game/checkDeviceId?api_key=%1$s&lang=%2$s";
	public static final String CHECK_UPDATE_ENDPOINT = "client/check_version?api_key=%1$s&lang=%2$s";
	/**
	 * This template and the next four take the user's access token as the first argument instead
	 * of the api key, as their query parameter names show.
	 */
	public static final String GET_USER_INFO_ENDPOINT = "game/get_user_info?access_token=%1$s&lang=%2$s";
	public static final String UPDATE_INFO_ENDPOINT = "game/update_profile?access_token=%1$s&lang=%2$s";
	public static final String TRANSACTION_LOG_ENDPOINT = "game/getTransactionList?access_token=%1$s&lang=%2$s";
	public static final String LOGOUT_ENDPOINT = "game/logout?access_token=%1$s&lang=%2$s";
	public static final String REMOVE_ACCOUNT_ENDPOINT = "game/removeDevice?access_token=%1$s&lang=%2$s";
	public static final String REFUND_ENDPOINT = "paypal/refund?api_key=%1$s&lang=%2$s";
	public static final String RESEND_VERIFICATION_ENDPOINT = "paypal/resend_mail?api_key=%1$s&lang=%2$s";
	/**
	 * Has no placeholders, so String.format returns it unchanged; any extra arguments are ignored.
	 */
	public static final String ONLINE_TIME_ENDPOINT = "client/time_on_app";
	public static final String CARD_PAYMENT_ENDPOINT = "payment/inapp_card?api_key=%1$s&lang=%2$s";
	public static final String BANK_PAYMENT_ENDPOINT = "payment/inapp_bank?api_key=%1$s&lang=%2$s";
	public static final String SMS_PAYMENT_ENDPOINT = "payment/inapp_sms?api_key=%1$s&lang=%2$s";
	public static final String EWALLET_PAYMENT_ENDPOINT = "payment/inapp_ewallet?api_key=%1$s&lang=%2$s";
	/**
	 * Unlike its neighbours, this is a complete URL with its own scheme and host, yet it takes the
	 * same two arguments.
	 */
	public static final String UNIPIN_PAYMENT_ENDPOINT = "https://payment-api.example/payment/unipin.php?api_key=%1$s&lang=%2$s";
	public static final String CONFIRM_PAYMENT_ENDPOINT = "payment/confirm?api_key=%1$s&lang=%2$s";
	public static final String REGISTER_ENDPOINT = "game/register?api_key=%1$s&lang=%2$s";

	/**
	 * A complete URL with no format placeholders.
	 */
	public static final String ACCESS_TOKEN_ENDPOINT = "https://id.example/oauth/access_token";

	// twitter
	public static final String TWITTER_CALLBACK_URL = "ralbetec://gamesdk";
	/**
	 * The standard OAuth 1.0a query parameter name that carries the verifier.
	 */
	public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	public static final String GOOGLE_SHORTENER_URL = "https://www.googleapis.com/urlshortener/v1/url";

	public static final String SDK_VERSION = "v1.3.0";
	/**
	 * A charset name accepted by standard Java encoding APIs such as URLEncoder and
	 * String.getBytes.
	 */
	public static final String ENCODE = "UTF-8";

	/**
	 * Plain numbers with no behaviour defined here; by its unit name, BACKOFF_MILLI_SECONDS of
	 * 2000 is two seconds.
	 */
	public static final int MAX_ATTEMPTS = 5;
	public static final int BACKOFF_MILLI_SECONDS = 2000;

	public static final String ACTION_CLOSE_PAYMENT = "com.ralbetec.gamesdk.closepayment";
	public static final String ACTION_GP_PURCHASE = "com.ralbetec.gamesdk.gp";
	public static final String LOGIN_TYPE = "com.ralbetec.sdk.logintype";
}
