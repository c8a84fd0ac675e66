/*
 * Singleton entry point that a game calls to start the SDK, open its screens, submit scores and
 * log out. Startup runs as a chain of callbacks: initTordeRioSDK or initialize first fills the
 * image table from the bundled images text if it is empty, then sends a track request. The track
 * result, or its cached copy, feeds initLanguage, whose language download callback calls
 * addSDKButton. addSDKButton starts the chat service, broadcasts subscription topics, creates the
 * floating button and fires the init callback. Preferences, the web service and the current
 * activity are shared fields set during initialization, so every other public method expects one
 * of the two init methods to have run first. Login, session, track and subscription data are
 * cached in files under the package name, and the logout paths delete them.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.aaa.OCHotspot;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.data.DownloadXMLTask;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.view.WelcomeView;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TordeRioSDK {

	private static final String TAG = TordeRioSDK.class.getSimpleName();

	private final static String STATUS = "status";
	private final static String ERROR_CODE = "errorCode";
	/**
	 * Values accepted by setUseFramework; USING_FRAMEWORK picks where loadImages reads the bundled
	 * images text from.
	 */
	public static final int NATIVE_FRAMEWORK = 0;
	public static final int UNITY_FRAMEWORK = 1;
	public static final int ANE_FRAMEWORK = 2;
	// Default init for unity
	public static int USING_FRAMEWORK = UNITY_FRAMEWORK;
	/**
	 * Created lazily by getInstance; all state below lives on this one object and is shared by
	 * every caller.
	 */
	private static TordeRioSDK instance;
	private TordeRioInitCallback callback = null;
	private String[] features;
	private String language;
	/**
	 * Stays empty until initialize loads the stored token; when none is stored, the app key from
	 * Util.getApiKey is used for the track request instead.
	 */
	private String accessToken = "";
	private TordeRioPreferences pref;

	private DaoManager daoManager;
	private ImageDao imageDao;
	private TordeRioWS ws;
	/**
	 * The latest activity passed to an init method; later calls use it for toasts, activity
	 * launches, storage paths and broadcasts.
	 */
	private Activity context;
	private TordeRioProgress loading;
	private OCHotspot ocHotspot;
	/**
	 * Pending welcome set by parserResponse; addSDKButton posts it and then clears it.
	 */
	private TordeRioEvent.Welcome welcome;
	private CheckUserReceiver checkUserReceiver;
	/**
	 * Guards registerListeners and destroy, so the receiver and event bus registration are added
	 * and removed at most once per pair of calls.
	 */
	private boolean isEventBusRegistered = false;
	/**
	 * Read only when addSDKButton creates the button, so a change affects only buttons created
	 * afterwards.
	 */
	private boolean draggable = true;

	/**
	 * When status is true and errorCode is 0, the raw response is cached to track.tordeRio, and
	 * data.languages drives initLanguage. A missing errorCode counts as 0. Any other response
	 * falls back to English only.
	 */
	private Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Track request success");
			TordeRioLog.d(response.toString());
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				Util.writeToFile(context.getPackageName(), response.toString(),
						"track.tordeRio");
				// If data or languages is missing, the exception is only printed, so on this path
				// initLanguage is not reached and gaId and gameId are not saved.
				try {
					JSONObject data = response.getJSONObject("data");
					JSONArray langArr = data.getJSONArray("languages");
					initLanguage(langArr);
					pref.setGaId(JSONUtil.getString(data, "gaId", ""));
					pref.saveGameId(JSONUtil.getString(data, "gameId", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				initLanguage(null);
			}
		}
	};

	/**
	 * After a failed track request, the track.tordeRio copy from an earlier success is replayed
	 * the same way, so languages and ids still load without the server.
	 */
	private Response.ErrorListener trackErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Track request error");
			error.printStackTrace();
			if (loading != null) {
				loading.dismiss();
			}
			try {
				String savedTrack = Util.getStringFromFile(
						context.getPackageName(), "track.tordeRio");
				if (!TextUtils.isEmpty(savedTrack)) {
					try {
						JSONObject data = new JSONObject(savedTrack)
								.getJSONObject("data");
						JSONArray langArr = data.getJSONArray("languages");
						initLanguage(langArr);
						pref.setGaId(JSONUtil.getString(data, "gaId", ""));
						pref.saveGameId(JSONUtil.getString(data, "gameId", ""));
					} catch (JSONException e) {
						initLanguage(null);
						e.printStackTrace();
					}
				} else {
					// With no cached copy, startup continues with English only and the user sees
					// request_error in the current language.
					initLanguage(null);
					Toast.makeText(
							context,
							daoManager.getStringByKey("request_error", language),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Any exception while reading or parsing the cache also ends in the English-only
				// path, so startup still goes on to addSDKButton.
				initLanguage(null);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Rewrites the cached subs.torderio and broadcasts the server's topic names under
	 * subscribeTopics. This is the same shape addSDKButton first sends from the cache.
	 */
	private Response.Listener<JSONObject> subscriptionListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Subsciption request success");
			TordeRioLog.d(response.toString());
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				Util.writeToFile(context.getPackageName(), response.toString(),
						"subs.torderio");

				Subscription subscription = JSONUtil.parseSubscriptions(response);
				Intent intent = new Intent("com.torderio.android.services.subscribe");
				ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;

				ArrayList<String> topicNameList = new ArrayList<String>();
				for (Subscription.SubscribeTopic topic : topics) {
					topicNameList.add(topic.topicName);
				}
				Bundle data = new Bundle();
				data.putStringArrayList("subscribeTopics", topicNameList);
				intent.putExtras(data);
				context.sendBroadcast(intent);
			}
		}
	};

	private Response.ErrorListener subscriptionErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Subscription request error");
			error.printStackTrace();

		}
	};

	/**
	 * Score results are only logged; the game is not told whether the score was accepted.
	 */
	private Response.Listener<JSONObject> submitPointListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Submit score request success");
			TordeRioLog.d(response.toString());

		}
	};

	private Response.ErrorListener submitPointErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Submit score request error");
			error.printStackTrace();

		}
	};

	/**
	 * Used only by the convert path of initTordeRioSDK. parserResponse stores the session, then
	 * initialize resumes the normal startup with the saved features.
	 */
	private Response.Listener<JSONObject> convertAccessTokenListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "convert accessToken request success");
			TordeRioLog.d(response.toString());
			pref.setLogin(true);
			boolean success = parserResponse(response);
			if (success) {
				initialize(context, features);
			} else {
				Toast.makeText(context,
						"Cannot initialize tordeRioSDK, plaese check your configuration",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Shows request_error in the stored language; startup stops here, so no button is added.
	 */
	private Response.ErrorListener convertAccessTokenErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			TordeRioLog.i(context, "convert accessToken request error");
			Toast.makeText(
					context,
					daoManager.getStringByKey("request_error",
							pref.getCurrentLanguage()), Toast.LENGTH_SHORT)
					.show();

		}
	};

	/**
	 * On a confirmed logout, the login flag is cleared and the five cached files are deleted, so
	 * the next start has no session. On a server error, the message is shown, defaulting to
	 * "Logout error". In both cases the button is hidden and its reference dropped.
	 */
	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Logout request success");
			TordeRioLog.d(response.toString());
			// loading is created by logoutTordeRio before the request is sent, so it is set here.
			loading.dismiss();
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			String message = JSONUtil.getString(response, "message", "Logout error");

			if (status && errorCode == 0) {
				pref.clearLogin();
				String packageName = context.getPackageName();
				Util.deleteStoreFile(packageName, "track.tordeRio");
				Util.deleteStoreFile(packageName, "session.tordeRio");
				Util.deleteStoreFile(packageName, "user.tordeRio");
				Util.deleteStoreFile(packageName, "subs.torderio");
				Util.deleteStoreFile(packageName, "game.tordeRio");
			} else {
				TordeRioToast toast = new TordeRioToast(context, "Error: " + message);
				toast.show();
			}
			if (ocHotspot != null) {
				ocHotspot.hideHotspot();
				ocHotspot = null;
			}
		}
	};

	/**
	 * A network failure leaves the login and the cached files untouched; only the progress dialog
	 * is closed.
	 */
	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Logout request error");
			error.printStackTrace();
			loading.dismiss();
			TordeRioToast toast = new TordeRioToast(context, "Logout error!");
			toast.show();
		}
	};

	/**
	 * TordeRioSDK instance
	 * 
	 * @return The instance of TordeRioSDK
	 */
	public static TordeRioSDK getInstance() {
		// Double-checked creation: the lock is taken only while no instance exists, and the inner
		// check stops two threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (TordeRioSDK.class) {
				if (instance == null) {
					instance = new TordeRioSDK();
				}
			}
		}
		return instance;
	}

	/**
	 * Starts the SDK for a game login passed as JSON with access_token and, optionally, email,
	 * require_update_password and username. A missing require_update_password counts as true. For
	 * example, {access_token:"t", email:"a@b", require_update_password:false} converts the token
	 * on the server first. {access_token:"t", username:"u"} skips conversion, stores the values
	 * and starts at once; addSDKButton then opens UPDATE_INFO because the email is empty.
	 */
	public void initTordeRioSDK(Activity activity, final String[] features,
			String tordeRioUser, TordeRioInitCallback callback) {
		// Offline calls store nothing and fire no callback; the caller has to call again.
		if (!Util.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "Network is not available",
					Toast.LENGTH_SHORT).show();
		} else {
			this.context = activity;
			this.callback = callback;
			this.features = features;
			daoManager = DaoManager.getInstance(context);
			ws = TordeRioWS.getInstance().initialize(activity);
			pref = TordeRioPreferences.getInstance().init(activity);
			// Marks the game-login origin: initialize then skips the screen-view hit, and
			// addSDKButton checks whether account details must be completed.
			pref.setFromGameSDK(true);

			try {
				JSONObject jsonObject = new JSONObject(tordeRioUser);
				String gameSDKAccessToken = jsonObject.getString("access_token");
				String emailFromGameSDK = "";
				boolean shouldUpdatePassword = true;
				if (jsonObject.has("email")) {
					emailFromGameSDK = jsonObject.getString("email");
				}

				if (jsonObject.has("require_update_password")) {
					shouldUpdatePassword = jsonObject
							.getBoolean("require_update_password");
				}
				if (!TextUtils.isEmpty(emailFromGameSDK)
						&& !shouldUpdatePassword) {
					pref.saveRequireUpdatePassword(false);
					pref.saveEmailFromGameSDK(emailFromGameSDK);
					ws.convertAccessToken(gameSDKAccessToken,
							convertAccessTokenListener,
							convertAccessTokenErrorListener);
				} else {
					pref.saveRequireUpdatePassword(shouldUpdatePassword);
					pref.saveEmailFromGameSDK(emailFromGameSDK);
					// getString throws when username is absent; the catch only prints it, so
					// initialize is not called in that case.
					pref.saveUserNameFromSDK(jsonObject.getString("username"));
					pref.saveGameSDKAccessToken(gameSDKAccessToken);
					pref.setLogin(true);
					initialize(activity, features);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The method to initialize SDK, this method should be called when the game
	 * is launching
	 * 
	 * @param context
	 *            Activity the current activity
	 * @param features
	 *            The feature use in SDK button.
	 */
	public void initialize(Activity context, String[] features) {

		// Same network gate as initTordeRioSDK; offline calls change no state.
		if (!Util.isNetworkAvailable(context)) {
			Toast.makeText(context, "Network is not available",
					Toast.LENGTH_SHORT).show();

		} else {
			this.context = context;
			this.features = features;
			daoManager = DaoManager.getInstance(context);

			// Registered before any request is sent, so events posted later in startup, such as
			// Welcome and HideSDKButton, reach this object.
			registerListeners();

			try {
				// Creates the per-package folder that the session, track and subscription files
				// are written to.
				StorageUtil.mkdir(context.getPackageName());

				ws = TordeRioWS.getInstance().initialize(context);
				pref = TordeRioPreferences.getInstance().init(context);

				if (!pref.getFromGameSDK()) {
					ws.sendGaScreenView(Util.getAppName(context));
				}

				// language is used here only to pick the translated request_error string.
				language = pref.getCurrentLanguage();
				accessToken = pref.getAccessToken();
				if (TextUtils.isEmpty(accessToken)) {
					accessToken = Util.getApiKey(context);
				}

				imageDao = daoManager.getImageDao();
				// An empty image table means the bundled images must be stored first, and tracking
				// waits for that. Otherwise the track request goes out directly, with an empty tag
				// instead of TAG.
				if (imageDao.count() <= 0) {
					downloadImagesAsync();
				} else {
					ws.track("", accessToken, trackListener, trackErrorListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Listens for the companion app's user and the SDK's events, once; destroy() undoes it.
	 */
	private void registerListeners() {
		// Later initialize calls, such as the one after switchAccount, skip this block, so the
		// receiver is not registered twice.
		if (!isEventBusRegistered) {
			checkUserReceiver = new CheckUserReceiver();
			// Registered on the application context, not the activity; destroy unregisters it on
			// the same context.
			context.getApplicationContext().registerReceiver(checkUserReceiver, new IntentFilter(
					"com.ralbetec.torderio.checkUser"));
			EventBus.getDefault().register(this);
			isEventBusRegistered = true;
		}
	}

	/**
	 * Call this when the game is terminate
	 */
	public void destroy() {
		// The button is torn down first. The listener block runs only if registerListeners ran, so
		// an unregistered receiver is never removed.
		if (ocHotspot != null) {
			ocHotspot.destroy();
			ocHotspot = null;
		}
		if (isEventBusRegistered) {
			context.getApplicationContext().unregisterReceiver(checkUserReceiver);
			EventBus.getDefault().unregister(this);
			isEventBusRegistered = false;
		}
	}

	/**
	 * Submit the score to TordeRio server.
	 * 
	 * @param leaderboardId
	 *            String the leader board ID
	 * @param score
	 *            float the score
	 */
	public void submitScore(String leaderboardId, float score) {
		// Check if user is logged in
		if (pref.isLogin()) {
			// Calls from logged-out users are ignored. The current time in milliseconds is sent
			// with the score.
			ws.submitScore(TAG, leaderboardId, score,
					System.currentTimeMillis(), submitPointListener,
					submitPointErrorListener);
		}
	}

	/**
	 * Method to enable the tordeRio home
	 */
	public void showHome() {
		// Check if user is logged in
		if (pref.isLogin()) {
			// Opens TordeRioActivity with the HOME screen selected by the DialogType extra. The
			// HideSDKButton post makes onEventMainThread hide the floating button.
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra("com.torderio.android.DialogType", "HOME");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			// runOnUiThread makes the toast get created on the UI thread, whichever thread calls
			// this.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TordeRioToast toast = new TordeRioToast(context,
							"You need login first");
					toast.show();
				}
			});
		}
	}

	/**
	 * Method to start the tordeRio chat room
	 */
	public void showChat() {
		// Check if user is logged in
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			// Same flow as showHome, with the CHAT screen.
			intent.putExtra("com.torderio.android.DialogType", "CHAT");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TordeRioToast toast = new TordeRioToast(context,
							"You need login first");
					toast.show();
				}
			});
		}
	}

	/**
	 * Method to show leader board screen
	 */
	public void showLeaderBoard() {
		// Check if user is logged in
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			// Same flow as showHome, with the LEADERBOARD screen.
			intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TordeRioToast toast = new TordeRioToast(context,
							"You need login first");
					toast.show();
				}
			});
		}
	}

	/**
	 * pref is created on demand, so this can be called before startup completes, but it uses the
	 * context stored by an earlier init method.
	 */
	public void enableLogout(boolean enableLogout) {
		if (pref == null) {
			pref = TordeRioPreferences.getInstance().init(context);
		}
		pref.saveEnableLogout(enableLogout);
	}

	/**
	 * Shows a non-cancelable progress dialog that the logout listeners close. An init method must
	 * already have set context and ws.
	 */
	public void logoutTordeRio() {
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		ws.logout(TAG, 0, logoutListener, logoutErrorListener);
	}

	/**
	 * The features become the button's pie items the next time addSDKButton creates the button; an
	 * existing button is not changed.
	 */
	public void setType(String[] type) {
		this.features = type;
	}

	public String[] getType() {
		return this.features;
	}

	/**
	 * Stores the user id the companion app sends back; a broadcast without the userId extra stores
	 * null.
	 */
	private class CheckUserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TordeRioLog.d("onReceive: " + intent.getStringExtra("userId"));
			String tordeRioAppUserId = intent.getStringExtra("userId");
			pref.saveTordeRioAppUserId(tordeRioAppUserId);

		}

	}

	/**
	 * Event bus handlers, active between registerListeners and destroy; they do nothing while no
	 * button exists.
	 */
	public void onEventMainThread(TordeRioEvent.ShowSDKButton e) {
		if (ocHotspot != null) {
			ocHotspot.showHotspot();
		}
	}

	public void onEventMainThread(TordeRioEvent.HideSDKButton e) {
		if (ocHotspot != null) {
			ocHotspot.hideHotspot();
		}
	}

	/**
	 * The WelcomeView is shown for every Welcome event; the button's own welcome is shown only
	 * when the isWelcome preference is set and the button exists.
	 */
	public void onEventMainThread(TordeRioEvent.Welcome e) {
		new WelcomeView(context, e.getName(), e.getAvatar());
		if (pref.isWelcome() && ocHotspot != null) {
			ocHotspot.showWelcome();
		}
	}

	/**
	 * Last step of startup, reached from a language download callback once strings are in the
	 * database.
	 */
	private void addSDKButton(Activity activity) {
		context.startService(new Intent(context, ChatService.class));

		// When the companion app is installed, it is asked for its user; a reply on the action
		// registered in registerListeners is stored by CheckUserReceiver.
		if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
			context.sendBroadcast(new Intent("com.torderio.android.checkUser"));
		}
		TordeRioLog.d(context, "Start SDK Service");
		if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
			// Cached topics are broadcast right away, and getSubscriptions also starts a server
			// refresh whose listener broadcasts the fresh list. With no cache, only the refresh
			// broadcast happens.
			Subscription subscription = getSubscriptions();
			if (subscription != null) {
				Intent intent = new Intent("com.torderio.android.services.subscribe");
				ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;
				ArrayList<String> topicNameList = new ArrayList<String>();
				for (Subscription.SubscribeTopic topic : topics) {
					topicNameList.add(topic.topicName);
				}
				Bundle data = new Bundle();
				data.putStringArrayList("subscribeTopics", topicNameList);
				intent.putExtras(data);
				context.sendBroadcast(intent);
			}
		} else {
			// Without the companion app, a check.otherservices broadcast carries this package's
			// name instead.
			Intent checkOtherServiceRunning = new Intent(
					"com.torderio.android.check.otherservices");
			checkOtherServiceRunning.putExtra("packageName",
					context.getPackageName());
			context.sendBroadcast(checkOtherServiceRunning);
			TordeRioLog.d(context, "Check other services running");
		}

		// A new button is built each time startup completes; switchAccount destroys the old one
		// before running startup again.
		ocHotspot = new OCHotspot(context);
		ocHotspot.setPie(features);
		ocHotspot.setDraggable(draggable);
		// Cleared after posting, so a later startup does not post the same welcome again.
		if (welcome != null) {
			EventBus.getDefault().post(welcome);
			welcome = null;
		}
		// Reached only through a download callback, so a startup that never gets one never calls
		// onInited.
		if (callback != null) {
			callback.onInited();
		}
		// Game logins with a password still to update, or with no email, open UPDATE_INFO with the
		// saved values. Two examples: require_update_password true with any email, or false with
		// an empty email.
		if (pref.getFromGameSDK() && (pref.getRequireUpdatePassword() || TextUtils.isEmpty(pref.getEmailFromGameSDK()))) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra("com.torderio.android.DialogType", "UPDATE_INFO");
			intent.putExtra("access_token", pref.getGameSDKAccessToken());
			intent.putExtra("email", pref.getEmailFromGameSDK());
			intent.putExtra("username", pref.getUserNameFromGameSDK());
			intent.putExtra("shouldUpdatePassword", pref.getRequireUpdatePassword());
			intent.putExtra("fromGameSDK", true);
			context.startActivity(intent);
		}
	}

	/**
	 * Reads the whole bundled images text, joining lines with no separator, so records have to be
	 * split by pipes rather than line breaks. NATIVE_FRAMEWORK reads it as a class resource beside
	 * this class; UNITY_FRAMEWORK reads it from the app's assets. Errors are logged, and whatever
	 * text was read is returned.
	 */
	private String loadImages() {
		StringBuilder returnString = new StringBuilder();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferReader = null;
		try {
			if (USING_FRAMEWORK == NATIVE_FRAMEWORK) {
				inputStream = this.getClass().getResourceAsStream("images");
			} else if (USING_FRAMEWORK == UNITY_FRAMEWORK) {
				inputStream = context.getAssets().open("images");
			}

			inputStreamReader = new InputStreamReader(inputStream);
			bufferReader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = bufferReader.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			TordeRioLog.d(e.getMessage());
		} finally {
			try {
				if (null != inputStreamReader) {
					inputStreamReader.close();
				}
				if (null != inputStream) {
					inputStream.close();
				}
				if (null != bufferReader) {
					bufferReader.close();
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
		return returnString.toString();
	}

	/**
	 * Reads the images text off the main thread, saves each record to the image table, then sends
	 * the track request that continues startup.
	 */
	private void downloadImagesAsync() {
		Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {

				return loadImages();
			}
		}).continueWithTask(new Continuation<String, Task<Void>>() {
			@Override
			public Task<Void> then(Task<String> result) throws Exception {
				TordeRioLog.d("save images");
				// Records are split on three pipes and fields on one. "a|x|||b|y" gives records
				// "a|x" and "b|y", saved as images a=x and b=y. A record like "c" with fewer than
				// two fields is skipped, and fields past the second are ignored.
				String[] nameAndData = result.getResult().split("\\|{3}");
				Image image;
				int size = nameAndData.length;
				for (int i = 0; i < size; i++) {
					String[] splitted = nameAndData[i].split("\\|");
					if (splitted.length < 2) {
						continue;
					}
					image = new Image();
					image.setName(splitted[0]);
					image.setValue(splitted[1]);
					// insertOrReplace means a name that appears twice keeps the value read last.
					imageDao.insertOrReplace(image);
				}
				return null;
			}
		}).onSuccess(new Continuation<Void, Void>() {
			// onSuccess runs only if the earlier steps did not fail; after a failure, the track
			// request is not sent and startup stops.
			@Override
			public Void then(Task<Void> task) throws Exception {
				ws.track(TAG, accessToken, trackListener, trackErrorListener);

				return null;
			}
		});
	}

	/**
	 * Returns the cached subscription at once, or null when nothing is cached, while the server
	 * refresh runs in the background.
	 */
	private Subscription getSubscriptions() {
		Subscription subs = getCachedSubscription();
		ws.getSubscriptions(TAG, subscriptionListener, subscriptionErrorListener);
		return subs;
	}

	/*
	 * Method to get cached subscription object
	 */
	private Subscription getCachedSubscription() {
		// Any read or parse error is printed and gives null, which addSDKButton treats as no
		// cache.
		Subscription subscription = null;
		try {
			String savedUser = Util.getStringFromFile(context.getPackageName(),
					"subs.torderio");
			if (!TextUtils.isEmpty(savedUser)) {
				JSONObject subs = new JSONObject(savedUser);
				subscription = JSONUtil.parseSubscriptions(subs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscription;
	}

	/**
	 * Registers the available languages and downloads their string files. Only one download per
	 * call is built with the callback flag, so addSDKButton runs once per startup rather than once
	 * per language.
	 */
	private void initLanguage(JSONArray langArr) {
		boolean isCallback = true;
		// null means the server list is unavailable. English alone is registered and fetched, and
		// its callback closes any progress dialog and adds the button whatever flag it receives.
		if (langArr == null) {
			List<Language> langs = new ArrayList<>();
			langs.add(new Language("English", "en"));
			daoManager.addLanguageToDB(langs);
			DownloadXMLTask task = new DownloadXMLTask(context, "en", true, true);
			task.setCallback(new DownloadXMLTask.DownloadLangCallback() {
				@Override
				public void onDownloadFinish(boolean isCallback) {
					if (loading != null) {
						loading.dismiss();
					}
					addSDKButton(context);
				}
			});
			task.execute("");
		} else {
			List<Language> langs = JSONUtil.parseLanguage(langArr);
			daoManager.addLanguageToDB(langs);
			// Only languages with a download URL that checkLangExists accepts get a task. The
			// first such task is built with true and the rest with false; with en, vi and th all
			// qualifying, only en's task carries true. If none qualifies, no task runs and
			// addSDKButton is not reached from here.
			for (Language lang : langs) {
				if (!TextUtils.isEmpty(lang.getDownloadUrl())
						&& daoManager.checkLangExists(lang.getCode())) {
					DownloadXMLTask task = new DownloadXMLTask(context,
							lang.getCode(), false, isCallback);
					isCallback = false;
					task.setCallback(new DownloadXMLTask.DownloadLangCallback() {
						@Override
						public void onDownloadFinish(boolean isCallback) {
							// This isCallback is the value the task passes back, not the local
							// variable above.
							if (isCallback) {
								addSDKButton(context);
							}
						}
					});
					task.execute(lang.getDownloadUrl());
				}
			}
		}
	}

	/**
	 * On status true and errorCode 0, the raw response becomes session.tordeRio, and the token,
	 * user id, expiry, display name and avatar under data.torderio go to preferences. Any other
	 * response stores nothing and returns false.
	 */
	private boolean parserResponse(JSONObject response) {
		boolean isSuccess = true;
		boolean status = JSONUtil.getBoolean(response, STATUS, false);
		int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
		if (status && errorCode == 0) {
			// Save session file
			Util.writeToFile(context.getPackageName(), response.toString(),
					"session.tordeRio");
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");

			// Save old sdk session file
			if (jsoData.has("ralbetec")) {
				// An extra object in data under the legacy key is also written to the older
				// session file.
				JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData,
						"ralbetec");
				Util.writeToOldFile(jsoRalbetec.toString(),
						StorageUtil.OLD_SDK_SESSION_FILE);
			}

			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData,
					"torderio");
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token",
					""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));

			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			pref.setQuick(false);

			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio,
					"subscription");
			JSONUtil.getString(jsoSubscription, "host", "");
			JSONUtil.getInt(jsoSubscription, "port", 0);
			JSONUtil.getString(jsoSubscription, "encrypt", "");
			JSONUtil.getString(jsoSubscription, "clientId", "");
			JSONUtil.getString(jsoSubscription, "publicKey", "");
			// Posted by addSDKButton, once initialize() has stored the strings the banner shows
			welcome = new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar());

			// Posted only after the session and preferences are saved, so subscribers see the
			// stored values.
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Logs out, then restarts with another game login JSON, reusing the saved features and init
	 * callback. Unlike logoutListener, the old button is destroyed rather than hidden, because
	 * startup builds a new one. The restart runs even when the server reports a logout error; a
	 * network failure goes to logoutErrorListener and no restart happens.
	 */
	public void switchAccount(final String tordeRioUser) {
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		ws.logout(TAG, 0, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "Logout request success");
				TordeRioLog.d(response.toString());
				loading.dismiss();
				boolean status = JSONUtil.getBoolean(response, STATUS, false);
				int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
				String message = JSONUtil.getString(response, "message",
						"Logout error");

				if (status && errorCode == 0) {
					pref.clearLogin();
					String packageName = context.getPackageName();
					Util.deleteStoreFile(packageName, "track.tordeRio");
					Util.deleteStoreFile(packageName,
							"session.tordeRio");
					Util.deleteStoreFile(packageName, "user.tordeRio");
					Util.deleteStoreFile(packageName, "subs.torderio");
					Util.deleteStoreFile(packageName, "game.tordeRio");
				} else {
					TordeRioToast toast = new TordeRioToast(context, "Error: " + message);
					toast.show();
				}
				if (ocHotspot != null) {
					ocHotspot.destroy();
					ocHotspot = null;
				}

				initTordeRioSDK(context, features, tordeRioUser, callback);
			}
		}, logoutErrorListener);
	}

	public void hideTordeRioButton() {
		if (ocHotspot != null) {
			ocHotspot.hideHotspot();
		}
	}

	public void showTordeRioButton() {
		if (ocHotspot != null) {
			ocHotspot.showHotspot();
		}
	}

	/**
	 * Takes effect when addSDKButton next builds the button, so call it before startup finishes to
	 * affect the first one.
	 */
	public void setTordeRioButtonDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/**
	 * Unlike the startup listeners, status and errorCode are read strictly here. A response
	 * missing either key throws, and the translated request_error string is reported instead. On
	 * success, the whole response JSON is passed on as text.
	 */
	public void getUserInfo(final TordeRioUserInfoCallback callback) {
		ws.getUserInfo("", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						callback.onGetUserInfoSuccess(response.toString());
					} else {
						callback.onGetUserInfoError(response
								.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onGetUserInfoError(daoManager.getStringByKey(
							"request_error", language));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				callback.onGetUserInfoError(daoManager.getStringByKey(
						"request_error", language));
			}
		});
	}

	/**
	 * limit and cursor are passed unchanged to the request for paging; results are reported the
	 * same way as in getUserInfo.
	 */
	public void getFriendList(int limit, String cursor,
			final TordeRioFriendListCallback callback) {
		ws.getFriendList(limit, cursor, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						callback.onGetFriendListSuccess(response.toString());
					} else {
						callback.onGetFriendListError(response
								.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onGetFriendListError(daoManager.getStringByKey(
							"request_error", language));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				callback.onGetFriendListError(daoManager.getStringByKey(
						"request_error", language));
			}
		});
	}

    /**
     * Chooses where loadImages reads the bundled images. The field is static, so it has to be set
     * before the first initialize that finds the image table empty. Values other than 0, 1 and 2
     * throw IllegalArgumentException and leave the setting unchanged.
     */
    public void setUseFramework(int framework) {
    	if (framework != NATIVE_FRAMEWORK && framework != UNITY_FRAMEWORK && framework != ANE_FRAMEWORK) {
    		throw new IllegalArgumentException("invalid frame work");
    	}
        USING_FRAMEWORK = framework;
    }
}
