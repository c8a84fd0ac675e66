package com.ralbetec.gamesdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralbetec.gamesdk.callback.ShortenUrlCallback;
import com.ralbetec.gamesdk.callback.TransactionStatusCallback;
import com.ralbetec.gamesdk.commons.Constants;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.model.TransactionResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game SDK's HTTP client (Volley requests on RalbetecVolley's queue).
 * <p>
 * Wire format of the game API:
 * <ul>
 * <li>URL: base + a Constants endpoint, with %1$s = the API key (the access token where the path
 * says access_token) and %2$s = the language of the preferences ("en", "vi", "in"). Base is
 * "https://" + the domain that getDomain's reply gave (saved in the preferences), else
 * Constants.DOMAIN_ENDPOINT. The API key is the sandbox key in a debuggable build when one is
 * given, else the API key.</li>
 * <li>Request: POST, JSON body (application/json) with "device_id" (a UUID kept in the
 * preferences and in did.sdk) and the method's fields below.</li>
 * <li>Reply: a JSON object with "status" (boolean), "error_code" (int, 0 = ok) and "message"
 * (text shown to the user), plus the fields below.</li>
 * <li>user: {access_token, refresh_token, expire_date ("yyyy-MM-dd HH:mm:ss"), user_id, username,
 * email, login_type, require_update_password (boolean)}.</li>
 * <li>transaction: {transaction_id, amount, currency, type, time ("yyyy-MM-dd HH:mm:ss"), status
 * (boolean, true = paid)}.</li>
 * <li>target = "username:NAME|userid:ID", state = the host's string, notice_url = the game
 * server's callback.</li>
 * </ul>
 * Methods: path {body} -&gt; reply fields read.
 * <ul>
 * <li>getDomain: DOMAIN_ENDPOINT {api_key} -&gt; domain (a host name).</li>
 * <li>clientTracking: client/track?api_key= {package_name, app_version, os_version, sdk_version}
 * -&gt; data {payment_method [method names], location {countrycode}, ga_id, debug (present: logging
 * on)}.</li>
 * <li>getRemoteConfiguration(url): GET url -&gt; {loginMethods [LOGIN_RALBETEC, LOGIN_FAST,
 * LOGIN_SOCIAL], autoCheckUpdate, gameCurrency {type ("STRING" or image), data}, paymentMethods
 * [{name (PAYMENT_*), paymentOptions [{currency, country, amounts [{amount, gameCurrencyAmount}]}],
 * gpItems [{productId, itemName, price, gameCurrencyAmount}]}]}, paymentConfig {EWALLET [{key,
 * logo, name, type, vendor, amounts [text]}], SMS [{vendor [carrier names], logo, type ("MOMT"),
 * name}]} (kept in the preferences for the e-wallet and SMS type lists), languages [{lang, xmlUrl
 * (an Android strings.xml), flag, nation}]; no status envelope.</li>
 * <li>checkUpdate: client/check_version {package_name, version_code} -&gt; data {status, update
 * {update_type (force_update, normal_update, other), version, changelog, install_url}}.</li>
 * <li>checkDevice: game/checkDeviceId {} -&gt; data [user] (the accounts used on this device).</li>
 * <li>quickLogin: game/quickLogin {} -&gt; first_login (0/1), data [user].</li>
 * <li>login: game/login {username, password} -&gt; first_login (optional), data user.</li>
 * <li>register: game/register {username, password, email} -&gt; data user.</li>
 * <li>loginFacebook, loginGoogle: game/login_facebook, game/login_google {token} -&gt; first_login
 * (optional), data user.</li>
 * <li>loginTwitter: game/login_twitter {token, token_secret} (the user's Twitter OAuth token)
 * -&gt; first_login (optional), data user.</li>
 * <li>loginFacebookWeb: ACCESS_TOKEN_ENDPOINT (absolute) {request_token, client_id,
 * client_secret} -&gt; data user; the token comes from the page of Util.makeLoginFacebookUrl.</li>
 * <li>logout: game/logout?access_token= {}.</li>
 * <li>removeAccount: game/removeDevice?access_token= {force (0/1)}; error_code 2 = the profile
 * must be completed first.</li>
 * <li>getUserInfo: game/get_user_info?access_token= {} -&gt; data {email, phone}.</li>
 * <li>updateUserInfo: game/update_profile?access_token= {data (JSON text {username, email, phone,
 * password}, each optional)}.</li>
 * <li>getTransactionLog: game/getTransactionList?access_token= {start} (pages of 20) -&gt; data
 * [transaction].</li>
 * <li>makeCardPayment: payment/inapp_card {serial, code, vendor, state, target, notice_url} -&gt;
 * transaction.</li>
 * <li>makeUniPinPayment: UNIPIN_PAYMENT_ENDPOINT (absolute) {serial, code, state, target,
 * notice_url} -&gt; transaction.</li>
 * <li>makeBankPayment: payment/inapp_bank {amount, state, target, notice_url} -&gt; transaction
 * {transaction_id}, banks [{bank ("smartlink", "onepay"), url, amount, currency}].</li>
 * <li>makeSMSPayment: payment/inapp_sms {state, target, notice_url} -&gt; transaction
 * {transaction_id}, sms [{amount (as in the config), send_number, syntax}].</li>
 * <li>makeEwalletPayment: payment/inapp_ewallet {vendor ("baokim", "nganluong"), amount (as in the
 * config), state, target, notice_url} -&gt; transaction {transaction_id}, url (the wallet's payment
 * page).</li>
 * <li>confirmPayment: payment/confirm {type ("google"), purchase_data, signature, state, target,
 * notice_url} -&gt; transaction.</li>
 * <li>checkTransactionStatus: payment/inapp {transaction_id} -&gt; transaction; asked again while
 * its status is false.</li>
 * <li>sendTimeOnApp: client/time_on_app {api_key, seconds}.</li>
 * </ul>
 * Outside the game API: shortenUrl POSTs JSON {longUrl} to GOOGLE_SHORTENER_URL and reads "id";
 * the analytics hits POST the form v=1, tid (GA id), cid (device id), an (app name) and t=event, ec
 * (app name), ea (action) or t=screenview, cd (screen) to GOOGLE_ANALYTICS_URL, reply unread.
 */
public class RalbetecNetworkHelper {
	private static final String TAG = "RalbetecNetworkHelper";
	private static final String DOMAIN_KEY = "com.ralbetec.gamesdk.payment.domain";
	private static final int TIMEOUT_MS = 15000;

	private static RalbetecNetworkHelper defaultInstance;

	private Context context;
	private RalbetecPreferenceHelper preferenceHelper;
	private SharedPreferences preferences;
	private RalbetecLogger logger;
	private String apiKey;
	private String sandboxApiKey;
	private Handler handler = new Handler(Looper.getMainLooper());

	public static RalbetecNetworkHelper getInstance() {
		if (defaultInstance == null) {
			synchronized (RalbetecNetworkHelper.class) {
				if (defaultInstance == null) {
					defaultInstance = new RalbetecNetworkHelper();
				}
			}
		}
		return defaultInstance;
	}

	public RalbetecNetworkHelper init(Context context, String apiKey, String sandboxApiKey) {
		this.context = context.getApplicationContext();
		this.apiKey = apiKey;
		this.sandboxApiKey = sandboxApiKey;
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
		preferences = new SecurePreferences(context);
		logger = new RalbetecLogger(context);
		return this;
	}

	private String getApiKey() {
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		return debuggable && !TextUtils.isEmpty(sandboxApiKey) ? sandboxApiKey : apiKey;
	}

	private String getBaseUrl() {
		if (preferences.contains(DOMAIN_KEY)) {
			return "https://" + preferenceHelper.getDomain() + "/";
		}
		return Constants.DOMAIN_ENDPOINT;
	}

	private String url(String endpoint, String key) {
		return getBaseUrl() + String.format(endpoint, key, preferenceHelper.getLang());
	}

	/**
	 * A UUID made on first use, kept in the preferences and in did.sdk, which outlives a reinstall.
	 */
	private String getDeviceId() {
		String deviceId = preferenceHelper.getDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			try {
				deviceId = Util.getStringFromFile(context.getPackageName(), Constants.DID_FILE_NAME);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = UUID.randomUUID().toString();
				Util.writeToFile(deviceId, context.getPackageName(), Constants.DID_FILE_NAME);
			}
			preferenceHelper.saveDeviceId(deviceId);
		}
		return deviceId;
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(Request<?> request) {
		request.setShouldCache(false);
		// no retry: a payment must not be sent twice
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		RalbetecVolley.getRequestQueue().add(request);
	}

	/**
	 * POSTs the names and values, with the device id, as a JSON object.
	 */
	private void post(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
			Object... namesAndValues) {
		JSONObject body = new JSONObject();
		try {
			body.put("device_id", getDeviceId());
			for (int i = 0; i < namesAndValues.length; i += 2) {
				body.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		logger.info(TAG, url);
		send(new JsonObjectRequest(Method.POST, url, body, listener, errorListener));
	}

	public void getDomain(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(Constants.DOMAIN_ENDPOINT, listener, errorListener, "api_key", getApiKey());
	}

	public void clientTracking(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(getBaseUrl() + String.format(Constants.TRACK_CLIENT_ENDPOINT, getApiKey()), listener, errorListener,
				"package_name", context.getPackageName(), "app_version", getPackageInfo().versionName,
				"os_version", Constants.OS_VERSION, "sdk_version", Constants.SDK_VERSION);
	}

	public void getRemoteConfiguration(String configUrl, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		send(new JsonObjectRequest(Method.GET, configUrl, null, listener, errorListener));
	}

	public void checkUpdate(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.CHECK_UPDATE_ENDPOINT, getApiKey()), listener, errorListener,
				"package_name", context.getPackageName(), "version_code", getPackageInfo().versionCode);
	}

	public void checkDevice(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.CHECK_DEVICE_ENDPOINT, getApiKey()), listener, errorListener);
	}

	public void quickLogin(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.QUICK_LOGIN_ENDPOINT, getApiKey()), listener, errorListener);
	}

	public void login(String username, String password, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.LOGIN_ENDPOINT, getApiKey()), listener, errorListener,
				"username", username, "password", password);
	}

	public void register(String username, String password, String email, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.REGISTER_ENDPOINT, getApiKey()), listener, errorListener,
				"username", username, "password", password, "email", email);
	}

	public void loginFacebook(String fbAccessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.LOGIN_FACEBOOK_ENDPOINT, getApiKey()), listener, errorListener, "token", fbAccessToken);
	}

	public void loginGoogle(String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.GOOGLE_LOGIN_ENDPOINT, getApiKey()), listener, errorListener, "token", googleToken);
	}

	public void loginTwitter(String token, String tokenSecret, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.TWITTER_LOGIN_ENDPOINT, getApiKey()), listener, errorListener, "token", token,
				"token_secret", tokenSecret);
	}

	/**
	 * Trades the request token of the web Facebook login for the user's session.
	 */
	public void loginFacebookWeb(String requestToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(Constants.ACCESS_TOKEN_ENDPOINT, listener, errorListener, "request_token", requestToken,
				"client_id", preferenceHelper.getClientId(), "client_secret", preferenceHelper.getClientSecret());
	}

	public void logout(String accessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.LOGOUT_ENDPOINT, accessToken), listener, errorListener);
	}

	/**
	 * Unlinks the account from this device; force 1 also when the profile is incomplete.
	 */
	public void removeAccount(String accessToken, int force, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.REMOVE_ACCOUNT_ENDPOINT, accessToken), listener, errorListener, "force", force);
	}

	public void getUserInfo(String accessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.GET_USER_INFO_ENDPOINT, accessToken), listener, errorListener);
	}

	public void updateUserInfo(String accessToken, String data, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.UPDATE_INFO_ENDPOINT, accessToken), listener, errorListener, "data", data);
	}

	public void getTransactionLog(String accessToken, int start, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(url(Constants.TRANSACTION_LOG_ENDPOINT, accessToken), listener, errorListener, "start", start);
	}

	public void makeCardPayment(String serial, String code, String vendor, String state, String target,
			String noticeUrl, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.CARD_PAYMENT_ENDPOINT, getApiKey()), listener, errorListener, "serial", serial,
				"code", code, "vendor", vendor, "state", state, "target", target, "notice_url", noticeUrl);
	}

	public void makeUniPinPayment(String serial, String code, String state, String target, String noticeUrl,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(String.format(Constants.UNIPIN_PAYMENT_ENDPOINT, getApiKey(), preferenceHelper.getLang()), listener,
				errorListener, "serial", serial, "code", code, "state", state, "target", target,
				"notice_url", noticeUrl);
	}

	public void makeBankPayment(int amount, String state, String target, String noticeUrl,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.BANK_PAYMENT_ENDPOINT, getApiKey()), listener, errorListener, "amount", amount,
				"state", state, "target", target, "notice_url", noticeUrl);
	}

	public void makeSMSPayment(String state, String target, String noticeUrl,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.SMS_PAYMENT_ENDPOINT, getApiKey()), listener, errorListener, "state", state,
				"target", target, "notice_url", noticeUrl);
	}

	public void makeEwalletPayment(String vendor, String amount, String state, String target, String noticeUrl,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.EWALLET_PAYMENT_ENDPOINT, getApiKey()), listener, errorListener, "vendor", vendor,
				"amount", amount, "state", state, "target", target, "notice_url", noticeUrl);
	}

	/**
	 * Has the server check a store purchase (type "google": Google Play's purchase data and its
	 * signature) and credit it.
	 */
	public void confirmPayment(String type, String purchaseData, String signature, String state, String target,
			String noticeUrl, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(url(Constants.CONFIRM_PAYMENT_ENDPOINT, getApiKey()), listener, errorListener, "type", type,
				"purchase_data", purchaseData, "signature", signature, "state", state, "target", target,
				"notice_url", noticeUrl);
	}

	/**
	 * Asks for the transaction until it is paid, up to Constants.MAX_ATTEMPTS times, waiting
	 * BACKOFF_MILLI_SECONDS and then twice as long before each new attempt. A refusal of the server
	 * ends at once with its message.
	 */
	public void checkTransactionStatus(String transactionId, TransactionStatusCallback callback) {
		checkTransactionStatus(transactionId, 1, callback);
	}

	private void checkTransactionStatus(final String transactionId, final int attempt,
			final TransactionStatusCallback callback) {
		post(url(Constants.CHECK_TRANSACTION_ENDPOINT, getApiKey()), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				try {
					if (!response.getBoolean("status") || response.getInt("error_code") != 0) {
						callback.onTransactionError(response.getString("message"));
						return;
					}
					TransactionResult result = JsonUtil.parseConfirmPayment(response);
					if (result.status) {
						callback.onTransactionSuccess(result);
					} else {
						retryTransactionStatus(transactionId, attempt, callback, response.optString("message"));
					}
				} catch (JSONException e) {
					callback.onTransactionError(e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				retryTransactionStatus(transactionId, attempt, callback, String.valueOf(error.getMessage()));
			}
		}, "transaction_id", transactionId);
	}

	private void retryTransactionStatus(final String transactionId, final int attempt,
			final TransactionStatusCallback callback, String message) {
		if (attempt >= Constants.MAX_ATTEMPTS) {
			callback.onTransactionError(message);
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkTransactionStatus(transactionId, attempt + 1, callback);
			}
		}, (long) Constants.BACKOFF_MILLI_SECONDS << (attempt - 1));
	}

	public void shortenUrl(String longUrl, final ShortenUrlCallback callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("longUrl", longUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(new JsonObjectRequest(Method.POST, Constants.GOOGLE_SHORTENER_URL, body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						String shortUrl = response.optString("id");
						if (TextUtils.isEmpty(shortUrl)) {
							callback.error();
						} else {
							callback.success(shortUrl);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.error();
					}
				}));
	}

	public void sendTimeOnApp(String seconds, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(getBaseUrl() + Constants.ONLINE_TIME_ENDPOINT, listener, errorListener, "api_key", getApiKey(),
				"seconds", seconds);
	}

	public void sendGaEvent(String gaId, String action) {
		Map<String, String> hit = newGaHit(gaId, "event");
		hit.put("ec", Util.getAppName(context));
		hit.put("ea", action);
		sendGa(hit);
	}

	public void sendGaScreenView(String gaId, String screenName) {
		Map<String, String> hit = newGaHit(gaId, "screenview");
		hit.put("cd", screenName);
		sendGa(hit);
	}

	private Map<String, String> newGaHit(String gaId, String type) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("v", "1");
		hit.put("tid", gaId);
		hit.put("cid", getDeviceId());
		hit.put("an", Util.getAppName(context));
		hit.put("t", type);
		return hit;
	}

	/**
	 * POSTs a Measurement Protocol hit as a form.
	 */
	private void sendGa(final Map<String, String> hit) {
		send(new StringRequest(Method.POST, Constants.GOOGLE_ANALYTICS_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				logger.info(TAG, "GA hit sent: " + hit);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logger.error(TAG, "GA hit failed: " + error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return hit;
			}
		});
	}
}
