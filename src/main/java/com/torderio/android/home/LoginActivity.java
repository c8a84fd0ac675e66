/*
 * Drives a login handshake across three asynchronous steps that must run in order. onCreate shows
 * a progress dialog and starts the external login activity with request code 1. onActivityResult
 * passes the returned accessToken to loginTordeRio. loginListener saves the raw session and hands
 * it to parserResponse, which stores the account in preferences, starts ChatService, requests user
 * info and posts the welcome, finish and dismiss events. The error listeners, like a cancelled or
 * mismatched result, dismiss the progress dialog and finish the activity.
 */
package com.torderio.android.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ralbetec.support.v4.app.RalbetecActivity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends login to the TordeRio app and waits for its result. It then exchanges the returned token
 * with the server and stores the session in preferences.
 */
public class LoginActivity extends RalbetecActivity {
	private Context mContext;
	private TordeRioPreferences pref;
	private TordeRioWS ws;
	/**
	 * Shown in onCreate and dismissed by the result and response handlers.
	 */
	private TordeRioProgress loading;

	/**
	 * Unlike parserResponse, this reads status and errorCode with getBoolean and getInt, which
	 * throw JSONException when a key is missing or cannot be converted. The catch then skips the
	 * write, and the finish below still runs.
	 */
	private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.d(response.toString());
			loading.dismiss();
			try {
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");
				if (status && errorCode == 0) {
					// User info is written to user.tordeRio only on success. The activity finishes
					// in either case.
					Util.writeToFile(mContext.getPackageName(),
							response.toString(),
							"user.tordeRio");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}
	};

	/**
	 * Shows a fixed "Server error" text, whereas a failed login in parserResponse shows the
	 * server's own message.
	 */
	private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			loading.dismiss();
			TordeRioToast toast = new TordeRioToast(mContext, "Server error");
			toast.show();
			finish();
		}
	};
	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(getApplicationContext(), "Login listener success");
			// The raw response is written to session.tordeRio before its status is checked.
			Util.writeToFile(getPackageName(), response.toString(),
					"session.tordeRio");
			parserResponse(response);
		}
	};

	/**
	 * JSONUtil's defaults make a response without status count as a failure, and a failure without
	 * message shows an empty toast. Both branches end by posting the finish and dismiss events and
	 * finishing, so a failed login still closes the login screens.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "message", "");
		if (status && errorCode == 0) {
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			// The ralbetec block is optional. When present, it is also written to the old SDK
			// session file.
			if (jsoData.has(RALBETEC)) {
				JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData, RALBETEC);
				Util.writeToOldFile(jsoRalbetec.toString(),
						StorageUtil.OLD_SDK_SESSION_FILE);
			}
			// The torderio block supplies the token, user id, display name and expiry, each saved
			// as a string with "" when absent. setLogin(true) and setQuick(false) then record a
			// full login.
			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, TORDERIO);
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, ACCESS_TOKEN,
					""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, USER_ID, ""));
			pref.saveDisplayName(JSONUtil
					.getString(jsoTorderio, FULL_NAME, ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, EXPIRES_IN,
					""));
			pref.setLogin(true);
			pref.setQuick(false);
			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio,
					SUBSCRIPTION);
			String brokerHost = JSONUtil.getString(jsoSubscription, HOST,
					"");
			int port = JSONUtil.getInt(jsoSubscription, PORT, 0);
			String encrypt = JSONUtil.getString(jsoSubscription, ENCRYPT,
					"");
			String clientId = JSONUtil.getString(jsoSubscription,
					CLIENT_ID, "");
			String publicKey = JSONUtil.getString(jsoSubscription,
					PUBLIC_KEY, "");
			// start chat service if don't run
			mContext.startService(new Intent(mContext, ChatService.class));
			// user info
			ws.getUserInfo(TAG, userInfoListener, userInfoErrorListener);
			// welcome
			EventBus.getDefault().post(
					new TordeRioEvent.Welcome(pref.getDisplayName(),
							pref.getAvatar()));
		} else {
			TordeRioToast toast = new TordeRioToast(mContext, message);
			toast.show();
		}
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		EventBus.getDefault().post(new TordeRioEvent.DismissLogin());
		finish();
	}

	/**
	 * Covers failures of the login request itself, before any session data is parsed.
	 */
	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(getApplicationContext(), "Login listener success");
			TordeRioLog.d("Request error: " + error.toString());
			loading.dismiss();
			TordeRioToast toast = new TordeRioToast(LoginActivity.this,
					"Server error");
			toast.show();
			finish();
		}
	};

	private static final String RALBETEC = "ralbetec";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String USER_ID = "userId";
	private static final String FULL_NAME = "fullname";
	private static final String PUBLIC_KEY = "publicKey";
	private static final String EXPIRES_IN = "expires_in";
	private static final String CLIENT_ID = "clientId";
	private static final String ENCRYPT = "encrypt";
	private static final String PORT = "port";
	private static final String HOST = "host";
	private static final String SUBSCRIPTION = "subscription";
	private static final String TORDERIO = "torderio";
	private static final String TAG = LoginActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// shared pref
		pref = TordeRioPreferences.getInstance().init(this);
		// ws
		ws = TordeRioWS.getInstance().initialize(this);
		// loading
		loading = new TordeRioProgress(mContext);
		loading.show();
		try {
			String apiKey = Util.getApiKey(this);
			// Pinned to the TordeRio app's package. Request code 1 is matched in onActivityResult.
			Intent login = new Intent("com.ralbetec.torderio.app.login");
			login.setData(Uri.parse("torderio://app?apiKey=" + apiKey));
			login.setPackage("com.ralbetec.torderio");
			startActivityForResult(login, 1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled. A result is accepted only with RESULT_OK, a data URI and
		// an action equal, ignoring case, to the login action. A cancel or a null data Intent
		// falls to the else branch through the null checks.
		if (requestCode == 1) {
			String action = data != null ? data.getAction() : null;
			Uri uri = data != null ? data.getData() : null;
			if (resultCode == Activity.RESULT_OK && uri != null
					&& "com.torderio.android.sdk.login".equalsIgnoreCase(action)) {
				// The token is taken from the result URI's query; for example, ...?accessToken=abc
				// yields "abc". A missing parameter gives null, which is passed on as it is.
				String tordeRioAccessToken = uri.getQueryParameter("accessToken");
				try {
					ws.loginTordeRio(TAG, tordeRioAccessToken, loginListener,
							loginErrorListener);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				loading.dismiss();
				finish();
			}
		}
	}

}
