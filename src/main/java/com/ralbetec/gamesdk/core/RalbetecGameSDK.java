/*
 * Runs a game SDK's client side: startup, login, account switching, logout, update prompts and
 * payment screens. init queues a chain of requests: domain lookup, then client tracking, then
 * remote configuration. Each step moves on whether it succeeds or fails, and cached files stand in
 * when the network fails. Once a configuration exists, the init callback fires and, if auto-login
 * is on, getSavedUser either restores the session from the session file or asks the server which
 * accounts the device has. Every login path stores the session in preferences and in the session
 * file, then broadcasts it to the host app. Failed logins broadcast a separate fail action. Shared
 * fields such as context, the progress dialog, configuration and gaId are set by init and read by
 * the later callbacks, so init must be called first.
 */
package com.ralbetec.gamesdk.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.facebook.Settings;
import com.ralbetec.gamesdk.PaymentActivity;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.UserActivity;
import com.ralbetec.gamesdk.UserInfoActivity;
import com.ralbetec.gamesdk.callback.IDownloadUpdateCallback;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.DownloadXMLTask;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.GPItem;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentMethod;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentOption;
import com.ralbetec.gamesdk.fragment.BankPaymentFragment;
import com.ralbetec.gamesdk.fragment.CardPaymentFragment;
import com.ralbetec.gamesdk.fragment.GooglePaymentFragment;
import com.ralbetec.gamesdk.fragment.SMSMOMTFragment;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.model.SupportedLanguage;
import com.ralbetec.gamesdk.model.UpdateData;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.AppMsg;
import com.ralbetec.gamesdk.widget.RalbetecSDKButton;
import com.ralbetec.gamesdk.widget.RalbetecSDKButton.ChatheadListener;
import com.ralbetec.gamesdk.widget.BankPaymentDialog;
import com.ralbetec.gamesdk.widget.CardPaymentDialog;
import com.ralbetec.gamesdk.widget.ChangeLogDialog;
import com.ralbetec.gamesdk.widget.FirstLoginDialog;
import com.ralbetec.gamesdk.widget.GooglePaymentDialog;
import com.ralbetec.gamesdk.widget.RegisterDialog;
import com.ralbetec.gamesdk.widget.SMSPaymentDialog;
import com.ralbetec.gamesdk.widget.UnipinPaymentDialog;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.ralbetec.support.v4.app.DialogFragment;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton behind the host app's calls. It also receives update-download results,
 * clicks on the floating SDK button, and clicks on the buttons inside its own popup panel.
 */
public class RalbetecGameSDK implements IDownloadUpdateCallback, ChatheadListener,
		OnClickListener {

	/**
	 * 
	 * Pop up button type
	 * 
	 */
	public static final int SHOW_ACCOUNT_BUTTON = 0;
	/**
	 * Read by showPopup: 0 shows only the account panel, 1 only the payment panel, and any other
	 * value shows both.
	 */
	public static final int SHOW_PAYMENT_BUTTON = 1;
	public static final int SHOW_BOTH_BUTTON = 2;

	/**
	 * 
	 * Facebook login type
	 * 
	 */
	public static final int LOGIN_FACEBOOK_WEB = 0;
	/**
	 * Values meant for setLoginFacebookType, which keeps the choice in a field and in preferences.
	 */
	public static final int LOGIN_FACEBOOK_NATIVE = 1;

	// singleton
	private static RalbetecGameSDK defaultInstance = null;

	/**
	 * Creates the instance lazily. The second null check runs under the class lock, so two threads
	 * that both pass the first check cannot each build an instance.
	 */
	public static RalbetecGameSDK getInstance() {
		if (defaultInstance == null) {
			synchronized (RalbetecGameSDK.class) {
				if (defaultInstance == null)
					defaultInstance = new RalbetecGameSDK();
			}
		}
		return defaultInstance;
	}

	/*
	 * variables
	 */
	private Activity context;
	/**
	 * Preference store shared by every flow for tokens, session, state, GA id, country and payment
	 * lists; it is set up in init.
	 */
	private RalbetecPreferenceHelper preferenceHelper;
	/**
	 * Stays null until getConfigSuccess or getConfigError runs. showLogin, showLoginForm and the
	 * show*Payment methods check for null; makePayment, showUserInfo, the button handlers and
	 * getListPaymentMethod dereference it and so expect startup to have finished.
	 */
	private RalbetecGameSDKConfig configuration;
	private RalbetecSDKButton button;
	private WindowManager windowManager;
	/**
	 * Set from init and setUseSDKButton; declared volatile so a write on one thread is seen by
	 * reads on others.
	 */
	private volatile boolean isUseSDKButton = false;
	private RalbetecNetworkHelper nwHelper;
	private String username;
	/**
	 * Defaults to showing both panels in the popup.
	 */
	private int showButtonType = SHOW_BOTH_BUTTON;
	private String apiKey;
	private String sandboxApiKey;
	private String noticeUrl;
	private String configUrl;
	private RalbetecLogger logger;
	private String gaId;
	/**
	 * Passed to UserInfoActivity as the "show_button" extra.
	 */
	private boolean isShowUserFunctionButtons = false;
	private int loginFacebookType = LOGIN_FACEBOOK_NATIVE;
	/**
	 * Holds the user-selection dialog from the latest device check or switch, so its item-click
	 * handler can dismiss it.
	 */
	private AlertDialog alert;
	/**
	 * Registered in init and unregistered in finish; these two calls must stay paired.
	 */
	private TordeRioRecever tordeRioRecever;
	/**
	 * startTime is taken in init and endTime in finish; their difference, in whole seconds, is
	 * reported as time on app.
	 */
	private long startTime;
	private long endTime;
	private RalbetecDatabaseHelper db;
	/**
	 * Shared progress dialog. Several flows replace it with a new instance before showing it, and
	 * each response listener dismisses whichever instance the field holds when the response
	 * arrives.
	 */
	private ProgressDialog dialog;
	/**
	 * Optional; it stays null when the six-argument init is used directly.
	 */
	private RalbetecSDKInitCallback initCallback;

	private final String TAG = getClass().getSimpleName();

	// facebook
	private FacebookSessionStatusCallback callback = new FacebookSessionStatusCallback();

	// account
	private AccountManager mAccountManager;
	/**
	 * When true, init shows the loading dialog and both config callbacks call getSavedUser.
	 * Calling setAutoLogin(false) before init leaves login to manualLogin or showLogin.
	 */
	private boolean autoLogin = true;

	/*
	 * callback
	 */
	public interface RalbetecSDKInitCallback {
		void onInitSuccess();
	}

	/**
	 * Stores the callback before delegating, so it is already set when the asynchronous config
	 * listeners run.
	 */
	public void init(Activity context, String config, boolean isUseButton,
			String noticeUrl, String apiKey, String sandboxApiKey,
			RalbetecSDKInitCallback callback) {
		initCallback = callback;
		this.init(context, config, isUseButton, noticeUrl, apiKey, sandboxApiKey);
	}
	/**
	 * 
	 * Call this method at Main app
	 * 
	 * @param context
	 *            Activity
	 * @param isUseButton
	 *            boolean
	 */
	public void init(Activity context, String config, boolean isUseButton,
			String noticeUrl, String apiKey, String sandboxApiKey) {
		// Start of the session timer that finish reads.
		startTime = System.currentTimeMillis();
		this.context = context;
		tordeRioRecever = new TordeRioRecever();
		// The receiver only accepts broadcasts from senders holding the permission named after
		// this app's package plus ".permission.LOGOUT". A matching broadcast triggers
		// logoutAndUnlinkAccount.
		context.registerReceiver(tordeRioRecever, new IntentFilter(
				"com.torderio.android.logout"), context.getPackageName() + ".permission.LOGOUT", null);
		// Sets up the shared request queue before any request is built; the Google userinfo call
		// adds to that queue directly.
		RalbetecVolley.init(context);
		this.apiKey = apiKey;
		this.noticeUrl = noticeUrl;
		this.sandboxApiKey = sandboxApiKey;
		this.isUseSDKButton = isUseButton;
		this.configUrl = config;
		// Must come before the GA id lookup and before the network and database helpers, which are
		// built from the same context and saved values.
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
		gaId = preferenceHelper.getGaId();
		// Built here but shown only when autoLogin is true; both config callbacks dismiss it.
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.com_ralbetec_loading));
		dialog.setCancelable(false);
		nwHelper = RalbetecNetworkHelper.getInstance().init(context, apiKey,
				sandboxApiKey);
		// The database helper opens with the language saved in preferences.
		db = new RalbetecDatabaseHelper(context, preferenceHelper.getLang());
		if (autoLogin) {
			dialog.show();
		}
		// Begins the startup chain. The listeners hand off to clientTracking and then to
		// getRemoteConfiguration, so configuration is still null when init returns.
		nwHelper.getDomain(getDomainSuccess(), getDomainError());
		// The response listeners log through this field.
		logger = new RalbetecLogger(context);

		// reset the shown-update flag if a new day has started
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault());
		String todayStr = sdf.format(today);
		String saveDate = preferenceHelper.getSavedDate(todayStr);
		try {
			Date dtToday = sdf.parse(todayStr);
			Date dtSaveDate = sdf.parse(saveDate);
			if (dtToday.after(dtSaveDate)) {
				preferenceHelper.saveIsShownUpdate(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a fresh remote configuration. The raw JSON goes to the config file first, so a later
	 * failed fetch can rebuild the same configuration offline.
	 */
	private Response.Listener<JSONObject> getConfigSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				dialog.dismiss();
				logger.info(TAG, response.toString());
				// write config data to file
				Util.writeToFile(response.toString(), context.getPackageName(),
						"config.sdk");
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "get config success");
				}
				configuration = JsonUtil.parseConfiguration(response);
				try {
					// A missing or non-array "paymentMethods" throws here; only that save is
					// skipped and the rest of the handler still runs.
					JSONArray paymentArr = response.getJSONArray("paymentMethods");
					preferenceHelper.savePaymentMethods(paymentArr.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// optString yields an empty string when "paymentConfig" is absent, so the saved
				// value is replaced rather than kept.
				preferenceHelper.savePaymentConfig(response.optString("paymentConfig"));
				if (response.has("languages")) {
					downloadLangXML(response.optJSONArray("languages"));
				}
				// The API keys passed to init are saved to preferences again after the
				// configuration is parsed.
				setApiKey(apiKey);
				setSandboxApiKey(sandboxApiKey);
				// The notice URL given to init overrides whatever the parsed configuration holds.
				configuration.setNoticeUrl(noticeUrl);
				if (configuration.isAutoCheckUpdate()) {
					nwHelper.checkUpdate(checkUpdateSuccessListener(),
							checkUpdateErrorListener());
				}
				// Runs before the saved-user step, so when a session file exists the host hears
				// about init before the login-success broadcast that getSavedUser sends right
				// away.
				if (initCallback != null)
					initCallback.onInitSuccess();
				if (autoLogin) {
					getSavedUser();
				}
			}
		};
	}

	/**
	 * For hosts that turned autoLogin off; it runs the same saved-user logic that the config
	 * callbacks would have run.
	 */
	public void manualLogin() {
		getSavedUser();
	}

	/**
	 * With a non-empty session file, rebroadcasts login success with the stored session instead of
	 * showing any screen. Otherwise it opens the login activity. It does nothing before
	 * configuration exists, and read or parse errors are only printed.
	 */
	public void showLogin() {
		if (configuration != null) {
			try {
				String savedUser = Util.getStringFromFile(
						context.getPackageName(), "session.sdk");
				if (!TextUtils.isEmpty(savedUser)) {
					JSONObject json = new JSONObject(savedUser);
					RalbetecSession user = JsonUtil.parseLogin(json);
					// setPackage limits delivery to receivers inside this app.
					Intent localIntent = new Intent("com.ralbetec.login.success");
					localIntent.setPackage(context.getPackageName());
					Bundle b = new Bundle();
					b.putParcelable("com.ralbetec.gamesdk.user", user);
					localIntent.putExtras(b);
					context.sendBroadcast(localIntent);
				} else {
					Intent intent = new Intent(context, UserActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList(
							"com.ralbetec.gamesdk.login.methods",
							configuration.getLoginMethods());
					intent.putExtras(bundle);
					context.startActivity(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the login screen whether or not a session is saved; it does nothing before
	 * configuration exists.
	 */
	public void showLoginForm() {
		if (configuration != null) {
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods",
					configuration.getLoginMethods());
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	/**
	 * An empty session file means no local login, so the server is asked which accounts belong to
	 * this device, and checkDeviceSuccessListener chooses the next screen. Saved content is
	 * parsed, stored as the current session and broadcast with a welcome message.
	 */
	private void getSavedUser() {
		try {
			String savedUser = Util.getStringFromFile(
					context.getPackageName(), "session.sdk");
			if (TextUtils.isEmpty(savedUser)) {
				// A fresh dialog replaces the field, so the checkDevice listeners dismiss this
				// one.
				dialog = new ProgressDialog(context);
				dialog.setMessage(context.getString(R.string.com_ralbetec_loading));
				dialog.show();
				nwHelper.checkDevice(checkDeviceSuccessListener(),
						checkDeviceErrorListener());
			} else {
				JSONObject userObj = new JSONObject(savedUser);
				RalbetecSession user = JsonUtil.parseLogin(userObj);
				// If the saved JSON yields no session, the device check is queued, reusing the
				// dialog if it is already visible.
				if (user == null) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
					nwHelper.checkDevice(checkDeviceSuccessListener(),
							checkDeviceErrorListener());
				}

				preferenceHelper.saveSession(user);
				username = user.username;
				if (!TextUtils.isEmpty(username)) {
					// Shows a welcome banner; the empty click handler means tapping it does
					// nothing.
					AppMsg.makeText(
							context,
							String.format(context
									.getString(R.string.com_ralbetec_welcome_back_msg),
									username), AppMsg.STYLE_INFO_TRANS,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).setLayoutGravity(Gravity.CENTER_HORIZONTAL).show();
				}
				Intent localIntent = new Intent("com.ralbetec.login.success");
				localIntent.setPackage(context.getPackageName());
				Bundle b = new Bundle();
				b.putParcelable("com.ralbetec.gamesdk.user", user);
				localIntent.putExtras(b);
				context.sendBroadcast(localIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stored only in preferences; nothing in this class reads it back.
	 */
	public void setClientKey(String key) {
		preferenceHelper.setClientId(key);
	}

	public void setClientSecret(String secret) {
		preferenceHelper.setClientSecret(secret);
	}

	/**
	 * Fallback when the remote configuration cannot be fetched. With no cached file it builds a
	 * default configuration offering only the three listed login methods. With a cached file it
	 * parses that and still runs the update check. Either way the API keys are saved, auto-login
	 * runs, and the init callback fires.
	 */
	private Response.ErrorListener getConfigError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				try {
					String savedConfig = Util.getStringFromFile(
							context.getPackageName(), "config.sdk");
					// TextUtils.isEmpty already returns true for null, so the first test alone
					// decides this branch.
					if (TextUtils.isEmpty(savedConfig) || savedConfig == null) {
						configuration = new RalbetecGameSDKConfig();
						ArrayList<String> array = new ArrayList<String>();
						array.add("LOGIN_RALBETEC");
						array.add("LOGIN_FAST");
						array.add("LOGIN_SOCIAL");
						configuration.setLoginMethods(array);
						configuration.setNoticeUrl(noticeUrl);
						setApiKey(apiKey);
						setSandboxApiKey(sandboxApiKey);
						if (autoLogin) {
							getSavedUser();
						}
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"get config error, use default config");
						}
					} else {
						// Rebuilt from the last configuration that getConfigSuccess wrote to disk.
						JSONObject json = new JSONObject(savedConfig);
						configuration = JsonUtil.parseConfiguration(json);
						setApiKey(apiKey);
						setSandboxApiKey(sandboxApiKey);
						configuration.setNoticeUrl(noticeUrl);
						if (configuration.isAutoCheckUpdate()) {
							nwHelper.checkUpdate(checkUpdateSuccessListener(),
									checkUpdateErrorListener());
						}
						if (autoLogin) {
							getSavedUser();
						}

						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"get config error, use last config");
						}
					}
					if (initCallback != null)
						initCallback.onInitSuccess();
				} catch (Exception e) {
					e.printStackTrace();
				}
				error.printStackTrace();
			}
		};
	}

	/**
	 * Opens the login screen when there is no token or the saved expiry has passed. Otherwise it
	 * opens PaymentActivity, or shows a maintenance toast when the configuration lists no payment
	 * methods.
	 */
	public void makePayment() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "Make payment by their button");
		}
		String accessToken = preferenceHelper.getAccessToken();
		String expireDate = preferenceHelper.getExpireDate();
		if (TextUtils.isEmpty(accessToken) || Util.checkExpired(expireDate)) {
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods",
					configuration.getLoginMethods());
			intent.putExtras(bundle);
			context.startActivity(intent);
		} else {
			if (configuration.getPaymentMethods() != null) {
				Intent intent = new Intent(context, PaymentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("state", preferenceHelper.getState());
				bundle.putString("noticeUrl", configuration.getNoticeUrl());
				bundle.putString("configUrl", configUrl);
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				Toast.makeText(context, R.string.com_ralbetec_system_maintain,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the server to remove the account using the current token. The same listeners as logout
	 * handle the reply, so success clears local data the same way.
	 */
	public void logoutAndUnlinkAccount() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "logout by their button");
		}
		dialog.show();
		nwHelper.removeAccount(preferenceHelper.getAccessToken(), 1,
				removeSuccess(), removeError());
	}

	/**
	 * Ends the server session for the current token; removeSuccess clears local data only when the
	 * server reports success.
	 */
	public void logout() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "logout by their button");
		}
		dialog.show();
		nwHelper.logout(preferenceHelper.getAccessToken(), removeSuccess(),
				removeError());
	}

	private void setApiKey(String apiKey) {
		preferenceHelper.saveApiKey(apiKey);
	}

	private void setSandboxApiKey(String sandboxApiKey) {
		preferenceHelper.saveSandboxApiKey(sandboxApiKey);
	}

	public int getShowButtonType() {
		return showButtonType;
	}

	public void setShowButtonType(int type) {
		this.showButtonType = type;
	}

	/**
	 * Reads two nested status flags: the outer response and then "data". The update type picks the
	 * prompt: "force_update" opens the changelog dialog directly, "normal_update" shows a banner
	 * that opens it when tapped, and any other type sets the never-show flag, which stops all
	 * later prompts.
	 */
	private Response.Listener<JSONObject> checkUpdateSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					if (status) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "check update success");
						}
						JSONObject data = response.getJSONObject("data");
						boolean dataResult = data.getBoolean("status");
						if (dataResult) {
							JSONObject updateObj = data
									.getJSONObject("update");
							final UpdateData updateData = JsonUtil
									.parseUpdateData(updateObj);
							if (TextUtils.equals(updateData.getUpdateType(),
									"force_update")) {
								// showUpdateMessage records that a prompt was shown, so it is
								// called only when a prompt is about to appear.
								if (showUpdateMessage())
									showUpdate(updateData);
							} else if (TextUtils.equals(updateData
									.getUpdateType(), "normal_update")) {
								if (showUpdateMessage()) {
									AppMsg.makeText(context,
											R.string.com_ralbetec_update_notice,
											AppMsg.STYLE_INFO_TRANS,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													showUpdate(updateData);
												}
											}).show();
								}
							} else {
								preferenceHelper.saveNeverShowUpdate(true);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener checkUpdateErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "check update error");
				}
			}
		};
	}

	/**
	 * Shows the changelog. On confirm, links using the market scheme or the Play Store host open
	 * in another app. Any other URL is downloaded by DownloadUpdateTask, which reports back
	 * through onDownloadComplete or onDownloadError.
	 */
	private void showUpdate(final UpdateData updateData) {
		ChangeLogDialog cl = new ChangeLogDialog(context,
				updateData.getVersion(), updateData.getChangelog());
		cl.show(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String uri = updateData.getInstallUrl();
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "download update " + uri);
				}
				if (uri.startsWith("market")
						|| uri.contains("play.google.com")) {
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(uri)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					DownloadUpdateTask downloadTask = new DownloadUpdateTask(
							context);
					downloadTask.setDownloadCallback(RalbetecGameSDK.this);
					downloadTask.execute(uri);
				}
			}
		});
	}

	/**
	 * Installs only when the downloaded archive declares this app's own package name; any other
	 * file is handled as a failed download.
	 */
	@Override
	public void onDownloadComplete(String filePath) {
		if (!isPackageOfThisApp(filePath)) {
			onDownloadError();
			return;
		}
		Util.installAPK(context, filePath);
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "download update complete. start install");
		}
	}

	/**
	 * getPackageArchiveInfo returns null for a file it cannot read as an APK, so an unreadable,
	 * empty or missing path returns false.
	 */
	private boolean isPackageOfThisApp(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
				filePath, 0);
		return info != null
				&& TextUtils.equals(info.packageName, context.getPackageName());
	}

	/**
	 * Reuses the payment error string as the message.
	 */
	@Override
	public void onDownloadError() {
		Toast.makeText(context, R.string.com_ralbetec_payment_error,
				Toast.LENGTH_SHORT).show();
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "download update error");
		}
	}

	/**
	 * Returns true at most once per day. The never-show flag must be off, today must not be before
	 * the saved date, and the shown flag must be clear. A true result sets that flag and saves
	 * today's date, and init clears the flag on a later day. The saved date parses to midnight
	 * while today carries the current time, so on the same day compareTo is positive and only the
	 * shown flag blocks a second prompt. A parse error returns false.
	 */
	private boolean showUpdateMessage() {
		boolean result = false;
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault());
		String todayStr = sdf.format(today);
		String saveDate = preferenceHelper.getSavedDate(todayStr);
		boolean showUpdateToday = preferenceHelper.isShowUpdateToday();
		boolean neverShowUpdate = preferenceHelper.isNeverShowUpdate();

		if (!neverShowUpdate) {
			try {
				Date dtSave = sdf.parse(saveDate);
				if ((today.compareTo(dtSave) >= 0) && !showUpdateToday) {
					preferenceHelper.saveIsShownUpdate(true);
					preferenceHelper.saveTodayDate(todayStr);
					result = true;
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * When both status is true and error_code is 0, the number of device accounts picks the path:
	 * none opens the login form, exactly one is logged in directly, and several open a picker. Any
	 * other result opens the login form. A missing key is caught and printed, leaving no screen
	 * shown.
	 */
	private Response.Listener<JSONObject> checkDeviceSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"check device success");
						}
						List<RalbetecSession> users = JsonUtil
								.parseCheckDevice(response);
						if (users.size() == 0) {
							Intent intent = new Intent(context,
									UserActivity.class);
							Bundle bundle = new Bundle();
							bundle.putStringArrayList(
									"com.ralbetec.gamesdk.login.methods",
									configuration.getLoginMethods());
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else if (users.size() == 1) {
							RalbetecSession user = users.get(0);
							preferenceHelper.saveSession(user);
							username = user.username;
							Util.writeToFile(
									JsonUtil.createJsonStringFromUser(user),
									context.getPackageName(), "session.sdk");
							if (!TextUtils.isEmpty(username)) {
								AppMsg.makeText(
										context,
										String.format(
												context.getString(R.string.com_ralbetec_welcome_back_msg),
												username),
										AppMsg.STYLE_INFO_TRANS,
										new OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										}).setLayoutGravity(Gravity.CENTER_HORIZONTAL)
										.show();
							}
							Intent localIntent = new Intent(
									"com.ralbetec.login.success");
							Bundle b = new Bundle();
							b.putParcelable("com.ralbetec.gamesdk.user", user);
							localIntent.putExtras(b);
							localIntent.setPackage(context.getPackageName());
							context.sendBroadcast(localIntent);
						} else {
							// Each pick repeats the single-account steps for the chosen session
							// and then dismisses the picker through the alert field.
							alert = AlertDialogManager.showUserSelectionDialog(
									context,
									configuration.getLoginMethods(), true,
									users, nwHelper,
									new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											RalbetecSession user = (RalbetecSession) parent
													.getItemAtPosition(position);
											preferenceHelper.saveSession(user);
											username = user.username;
											Util.writeToFile(
													JsonUtil.createJsonStringFromUser(user),
													context.getPackageName(),
													"session.sdk");
											if (!TextUtils
													.isEmpty(username)) {
												AppMsg.makeText(
														context,
														String.format(
																context.getString(R.string.com_ralbetec_welcome_back_msg),
																username),
														AppMsg.STYLE_INFO_TRANS,
														new OnClickListener() {
															@Override
															public void onClick(
																	View v) {
															}
														})
														.setLayoutGravity(
																Gravity.CENTER_HORIZONTAL)
														.show();
											}
											Intent localIntent = new Intent(
													"com.ralbetec.login.success");
											localIntent.setPackage(context.getPackageName());
											Bundle b = new Bundle();
											b.putParcelable(
													"com.ralbetec.gamesdk.user",
													user);
											localIntent.putExtras(b);
											context.sendBroadcast(localIntent);
											alert.dismiss();
										}

									});
						}
					} else {
						Intent intent = new Intent(context, UserActivity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArrayList(
								"com.ralbetec.gamesdk.login.methods",
								configuration.getLoginMethods());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * On a network failure, falls back to the login form so the user is not left without a way to
	 * log in.
	 */
	private Response.ErrorListener checkDeviceErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "check device error");
				}
				Intent intent = new Intent(context, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(
						"com.ralbetec.gamesdk.login.methods",
						configuration.getLoginMethods());
				intent.putExtras(bundle);
				context.startActivity(intent);
				error.printStackTrace();
			}
		};
	}

	/**
	 * Passes true, so a successful device check opens the account picker.
	 */
	public void switchAccount() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "switch account by their button");
		}
		dialog.show();
		nwHelper.checkDevice(switchSuccessListener(true), switchErrorListener());
	}

	/**
	 * Passes false, so a successful device check only shows a basic message dialog and no picker.
	 */
	public void changeAccount() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "switch account by their button");
		}
		dialog.show();
		nwHelper.checkDevice(switchSuccessListener(false), switchErrorListener());
	}

	/**
	 * Unlike the startup device check, a pick here broadcasts the switch-success action and shows
	 * a toast; it does not update the username field. A failure reply shows the server's message
	 * and reports it to GA.
	 */
	private Response.Listener<JSONObject> switchSuccessListener(
			final boolean allowOneAccount) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"switch account success");
						}
						List<RalbetecSession> users = JsonUtil
								.parseCheckDevice(response);
						// Any number of accounts, including none, is passed to the picker.
						if (allowOneAccount) {
							alert = AlertDialogManager.showUserSelectionDialog(
									context,
									configuration.getLoginMethods(), true,
									users, nwHelper,
									new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											RalbetecSession user = (RalbetecSession) parent
													.getItemAtPosition(position);
											preferenceHelper.saveSession(user);
											Util.writeToFile(
													JsonUtil.createJsonStringFromUser(user),
													context.getPackageName(),
													"session.sdk");
											Toast.makeText(
													context,
													String.format(
															context.getString(R.string.com_ralbetec_switch_success),
															user.username),
													Toast.LENGTH_SHORT).show();
											Intent localIntent = new Intent(
													"com.ralbetec.switch.success");
											localIntent.setPackage(context.getPackageName());
											Bundle b = new Bundle();
											b.putParcelable(
													"com.ralbetec.gamesdk.user",
													user);
											localIntent.putExtras(b);
											context.sendBroadcast(localIntent);
											alert.dismiss();
										}
									});
						} else {
							AlertDialogManager.showBasicDialog(context,
									R.string.com_ralbetec_switch_one);
						}
					} else {
						Toast.makeText(context, response.getString("message"),
								Toast.LENGTH_SHORT).show();
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "switch account error "
									+ response.getString("message"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Dismisses the dialog and reports to GA only; the user sees no message.
	 */
	private Response.ErrorListener switchErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "switch account error");
				}
				error.printStackTrace();
			}
		};
	}

	/**
	 * Caches the whole response in the tracking file for offline starts, then saves the allowed
	 * payment methods, country code and GA id. Logging is turned on when a "debug" key is present,
	 * whatever its value. Config loading follows in every case, including failure replies and
	 * parse errors.
	 */
	private Response.Listener<JSONObject> trackSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					if (status && errorCode == 0) {
						Util.writeToFile(response.toString(),
								context.getPackageName(), "track.sdk");
						JSONObject data = response.getJSONObject("data");
						JSONArray payments = data
								.getJSONArray("payment_method");
						JSONObject location = data.getJSONObject("location");
						String countryCode = location.getString("countrycode");
						// Replaces the GA id from init, so GA events from here on use the server's
						// value.
						gaId = data.getString("ga_id");
						if (data.has("debug")) {
							preferenceHelper.setEnableLogging(true);
						} else {
							preferenceHelper.setEnableLogging(false);
						}
						preferenceHelper.saveCountryCode(countryCode);
						preferenceHelper.saveGaId(gaId);
						preferenceHelper.saveAllowedPaymentMethod(payments
								.toString());

						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaScreenView(gaId, "Start Game "
									+ Util.getAppName(context));
						}
					} else {
						Toast.makeText(context, response.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.com_ralbetec_error,
							Toast.LENGTH_SHORT).show();
				}
				// Outside the try block, so startup always moves on to configuration.
				nwHelper.getRemoteConfiguration(configUrl,
						getConfigSuccess(), getConfigError());
			}
		};
	}

	/**
	 * With no cached tracking data, saves a fixed default country and empty GA id and payment
	 * list. Otherwise it restores the same fields the success path saves; the logging flag is left
	 * as it was. Configuration is then requested in either case.
	 */
	private Response.ErrorListener trackError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					String lastTrack = Util.getStringFromFile(
							context.getPackageName(), "track.sdk");
					if (TextUtils.isEmpty(lastTrack)) {
						preferenceHelper.saveCountryCode("vn");
						preferenceHelper.saveGaId("");
						preferenceHelper.saveAllowedPaymentMethod("");
					} else {
						JSONObject json = new JSONObject(lastTrack);
						JSONObject data = json.getJSONObject("data");
						JSONArray payments = data
								.getJSONArray("payment_method");
						JSONObject location = data.getJSONObject("location");
						String countryCode = location.getString("countrycode");
						gaId = data.getString("ga_id");
						preferenceHelper.saveCountryCode(countryCode);
						preferenceHelper.saveGaId(gaId);
						preferenceHelper.saveAllowedPaymentMethod(payments
								.toString());
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaScreenView(gaId, "Start Game "
									+ Util.getAppName(context));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				nwHelper.getRemoteConfiguration(configUrl,
						getConfigSuccess(), getConfigError());
				error.printStackTrace();
			}
		};
	}

	/**
	 * Opens the account info screen with the configured login methods and the show-button flag.
	 */
	public void showUserInfo() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "show user info by their button");
		}
		Intent localIntent = new Intent(context, UserInfoActivity.class);
		localIntent.putStringArrayListExtra("com.ralbetec.gamesdk.login.methods",
				configuration.getLoginMethods());
		localIntent.putExtra("show_button", isShowUserFunctionButtons);
		context.startActivity(localIntent);
	}

	/**
	 * Persisted in preferences and sent as the "state" extra by every payment entry point.
	 */
	public void setState(String state) {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "set state " + state);
		}
		preferenceHelper.saveState(state);
	}

	public String getState() {
		return preferenceHelper.getState();
	}

	/**
	 * The floating button's only handled event; its drag and trash events are ignored.
	 */
	@Override
	public void onClick(RalbetecSDKButton view) {
		onSDKButtonClick();
	}

	@Override
	public void onTouch(RalbetecSDKButton view) {
	}

	@Override
	public void onDragging(RalbetecSDKButton view) {
	}

	@Override
	public void onStopDrag(RalbetecSDKButton view) {
	}

	@Override
	public void onTrashMeets(RalbetecSDKButton view) {
	}

	@Override
	public void onTrashNotMeets(RalbetecSDKButton view) {
	}

	@Override
	public void onDestoryView(RalbetecSDKButton view) {
	}

	/**
	 * Same token and expiry test as makePayment: the login form when logged out, otherwise the
	 * popup panel.
	 */
	private void onSDKButtonClick() {
		String accessToken = preferenceHelper.getAccessToken();
		String expireDate = preferenceHelper.getExpireDate();
		if (TextUtils.isEmpty(accessToken) || Util.checkExpired(expireDate)) {
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods",
					configuration.getLoginMethods());
			intent.putExtras(bundle);
			context.startActivity(intent);
		} else {
			showPopup();
		}
	}

	/**
	 * The local dialog hides the shared progress-dialog field. Both panels send clicks to
	 * onClick(View) below, which tells them apart by view id.
	 */
	private void showPopup() {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.com_ralbetec_main_layout);
		LinearLayout payment = (LinearLayout) dialog
				.findViewById(R.id.com_ralbetec_btn_payment);
		LinearLayout switchAndInfo = (LinearLayout) dialog
				.findViewById(R.id.com_ralbetec_btn_switch);

		if (showButtonType == SHOW_ACCOUNT_BUTTON) {
			switchAndInfo.setVisibility(View.VISIBLE);
			payment.setVisibility(View.GONE);
		} else if (showButtonType == SHOW_PAYMENT_BUTTON) {
			switchAndInfo.setVisibility(View.GONE);
			payment.setVisibility(View.VISIBLE);
		} else {
			switchAndInfo.setVisibility(View.VISIBLE);
			payment.setVisibility(View.VISIBLE);
		}
		payment.setOnClickListener(this);
		switchAndInfo.setOnClickListener(this);
		dialog.show();
	}

	/**
	 * The token is read again at click time because it may have expired while the popup was open.
	 * The payment button passes both the method names and the parcelable method list, and the
	 * account button opens the info screen.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		String accessToken = preferenceHelper.getAccessToken();
		String expireDate = preferenceHelper.getExpireDate();
		if (id == R.id.com_ralbetec_btn_payment) {
			if (TextUtils.isEmpty(accessToken)
					|| Util.checkExpired(expireDate)) {
				Intent intent = new Intent(context, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods",
						configuration.getLoginMethods());
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				if (configuration.getPaymentMethods() != null) {
					Intent intent = new Intent(context, PaymentActivity.class);
					Bundle bundle = new Bundle();
					ArrayList<PaymentMethod> listPayment = configuration
							.getPaymentMethods();
					ArrayList<String> listPaymentNames = new ArrayList<String>();
					// The names list keeps the same order as the method list sent beside it.
					for (PaymentMethod p : listPayment) {
						listPaymentNames.add(p.name);
					}
					bundle.putStringArrayList(
							"com.ralbetec.gamesdk.payment.methods",
							listPaymentNames);
					bundle.putParcelableArrayList(
							"com.ralbetec.gamesdk.payment", listPayment);
					bundle.putString("state", preferenceHelper.getState());
					bundle.putString("noticeUrl", configuration.getNoticeUrl());
					bundle.putParcelable("icon",
							configuration.getGameCurrency());
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, R.string.com_ralbetec_system_maintain,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (id == R.id.com_ralbetec_btn_switch) {
			Intent localIntent = new Intent(context, UserInfoActivity.class);
			localIntent.putStringArrayListExtra(
					"com.ralbetec.gamesdk.login.methods",
					configuration.getLoginMethods());
			localIntent.putExtra("show_button", isShowUserFunctionButtons);
			context.startActivity(localIntent);

		}
	}

	public void setShowUserFunctionButtons(boolean isShowUserFuntionButtons) {
		this.isShowUserFunctionButtons = isShowUserFuntionButtons;
	}

	/**
	 * Keeps the type in the field and in preferences.
	 */
	public void setLoginFacebookType(int type) {
		this.loginFacebookType = type;
		preferenceHelper.setLoginFacebookType(type);
	}

	/**
	 * Call this method to set whether the button popup is used
	 * 
	 * @param isUseSDKButton
	 *            boolean
	 */
	public void setUseSDKButton(boolean isUseSDKButton) {
		this.isUseSDKButton = isUseSDKButton;
		if (isUseSDKButton) {
			if (button != null && windowManager != null) {
				windowManager.removeView(button);
			}
		} else {
			if (button != null && windowManager != null) {
				windowManager.removeView(button);
				button = null;
				windowManager = null;
			}
		}
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	/**
	 * Call this method with FALSE to manual login and getSavedUser()
	 * 
	 * @param autoLogin
	 */
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	/**
	 * Takes the first language with a non-empty XML URL. For example, entries en without a URL and
	 * fr with one pick fr, then check table string_fr. The download starts only when that table
	 * does not exist yet, so each language's strings are fetched once.
	 */
	private void downloadLangXML(JSONArray langXml) {
		List<SupportedLanguage> langs = JsonUtil.parseLanguage(langXml);
		int len = langs.size();
		String url = "";
		String lang = "";
		for (int i = 0; i < len; i++) {
			SupportedLanguage l = langs.get(i);
			if (!TextUtils.isEmpty(l.getXmlUrl())) {
				url = l.getXmlUrl();
				lang = l.getLang();
				break;
			}
		}
		if (!TextUtils.isEmpty(url) && !new RalbetecDatabaseHelper(context, lang).isTableExists("string_" + lang)) {
			Log.d(TAG, "Starting download lang xml...");
			DownloadXMLTask downloadXml = new DownloadXMLTask(context, lang);
			downloadXml.execute(url);
		}
	}

	/**
	 * Must follow init, because it unregisters the receiver registered there. Time on app is
	 * reported in whole seconds, so a span of 125,400 ms is sent as "125".
	 */
	public void finish() {
		if (button != null && windowManager != null) {
			windowManager.removeView(button);
		}
		context.unregisterReceiver(tordeRioRecever);
		endTime = System.currentTimeMillis();
		long span = (endTime - startTime) / 1000;
		nwHelper.sendTimeOnApp(String.valueOf(span), sendSuccess(),
				sendErrorListener());
	}

	/**
	 * The time-on-app report has no retry; errors are only printed.
	 */
	private Response.ErrorListener sendErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * Logs the server reply only.
	 */
	private Response.Listener<JSONObject> sendSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
			}
		};
	}

	/**
	 * A failed domain lookup still moves startup on to client tracking.
	 */
	private Response.ErrorListener getDomainError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				nwHelper.clientTracking(trackSuccess(), trackError());
			}
		};
	}

	/**
	 * Saves the domain before tracking starts; a reply without "domain" is printed and tracking
	 * runs anyway.
	 */
	private Response.Listener<JSONObject> getDomainSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					String domain = response.getString("domain");
					preferenceHelper.saveDomain(domain);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				nwHelper.clientTracking(trackSuccess(), trackError());

			}
		};
	}

	/**
	 * Reuses an active Facebook session if there is one. Otherwise it restores one from the saved
	 * state or creates a new one, and makes it active. If a cached token was loaded, the session
	 * opens for read with email permission without any UI, and the shared callback then logs in to
	 * the backend.
	 */
	public void prepareFacebookLogin(Activity activity, Bundle savedInstanceState) {
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Session session = Session.getActiveSession();

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session
						.restoreSession(activity, null, callback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);

			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity)
						.setPermissions("email").setCallback(callback));
			}
		}
	}

	/**
	 * Dereferences the active session, so prepareFacebookLogin or another caller must have set
	 * one. A session that is neither open nor closed is opened for read with email permission;
	 * otherwise openActiveSession is called with login UI allowed. Both routes report through the
	 * shared callback.
	 */
	public void loginFacebook(Activity activity,
			List<String> permissions) {
		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity)
					.setPermissions("email").setCallback(callback));
		} else {
			Session.openActiveSession(activity, true, callback);
		}
	}

	/**
	 * Ignores states in which the session is not open. Each call with an open session sends its
	 * token to the backend.
	 */
	private class FacebookSessionStatusCallback implements
			Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Facebook login");
				}
				// A new dialog is stored in the shared field so the backend login listeners
				// dismiss it.
				dialog = new ProgressDialog(context);
				dialog.setMessage(context
						.getString(R.string.com_ralbetec_loging_in));
				dialog.show();
				nwHelper.loginFacebook(session.getAccessToken(),
						loginFacebookSuccess(session.getAccessToken()),
						loginError());
			}
		}
	}

	/**
	 * "first_login" is optional and defaults to 0. On success the session is marked as a Facebook
	 * login, the session and token are saved, the session file is written and login success is
	 * broadcast; a value of 1 also shows the first-login dialog. A failure reply or a parse error
	 * broadcasts the fail action with a message.
	 */
	private Response.Listener<JSONObject> loginFacebookSuccess(final String fbAccessToken) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					int firstLogin = 0;
					if (response.has("first_login")) {
						firstLogin = response.getInt("first_login");
					}
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login success");
						}
						RalbetecSession user = JsonUtil.parseLogin(response);
						user.loginType = "facebook";
						preferenceHelper.saveSession(user);
						preferenceHelper.saveFacebookToken(fbAccessToken);
						Util.writeToFile(
								JsonUtil.createJsonStringFromUser(user),
								context.getPackageName(), "session.sdk");
						Intent localIntent = new Intent(
								"com.ralbetec.login.success");
						localIntent.setPackage(context.getPackageName());
						Bundle b = new Bundle();
						b.putParcelable("com.ralbetec.gamesdk.user", user);
						localIntent.putExtras(b);
						context.sendBroadcast(localIntent);
						if (firstLogin == 1) {
							showDialog(user);
						}
					} else {
						String message = response.getString("message");
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login error "
									+ message);
						}
						ErrorNotifier.showToastError(context, message);
						Intent localIntent = new Intent(
								"com.ralbetec.login.facebook.fail");
						localIntent.putExtra("error", message);
						context.sendBroadcast(localIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Intent localIntent = new Intent(
							"com.ralbetec.login.facebook.fail");
					localIntent.putExtra("error",
							context.getString(R.string.com_ralbetec_payment_error));
					context.sendBroadcast(localIntent);
				}
			}
		};
	}

	/**
	 * Shared by the Facebook, Google and quick-login requests: it dismisses the dialog and
	 * broadcasts the fail action with the generic error text.
	 */
	private Response.ErrorListener loginError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ErrorNotifier.showToastError(context,
						R.string.com_ralbetec_payment_error);
				Intent localIntent = new Intent("com.ralbetec.login.facebook.fail");
				localIntent.putExtra("error", context.getString(R.string.com_ralbetec_payment_error));
				context.sendBroadcast(localIntent);
			}
		};
	}

	/**
	 * Expects an active session to have been set; it clears the cached token only when the session
	 * is not already closed.
	 */
	public void logoutFacebookAndClearTokens() {
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Lists the device's accounts for the user to choose. The chosen account requests an OAuth2
	 * token with email and profile scopes, and the result goes to OnTokenAcquired through a
	 * Handler on the calling thread. Cancelling the chooser broadcasts the fail action with the
	 * text "null".
	 */
	public void loginGoogle(final Activity activity) {
		mAccountManager = AccountManager.get(context);
		final Account[] accs = Util.getAccounts(mAccountManager);
		String[] accounts = Util.getAccountNames(accs);

		AlertDialogManager.showDialogWithItems(
				context,
				context.getString(R.string.com_ralbetec_choose_google_account),
				accounts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog = new ProgressDialog(context);
						dialog.setMessage(context
								.getString(R.string.com_ralbetec_loging_in));
						dialog.show();

						Bundle options = new Bundle();
						mAccountManager
								.getAuthToken(
										accs[which],
										"oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
										options, activity,
										new OnTokenAcquired(activity),
										new Handler());
					}
				}, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent localIntent = new Intent(
								"com.ralbetec.login.facebook.fail");
						localIntent.putExtra("error", "null");
						context.sendBroadcast(localIntent);
					}
				});
	}

	/**
	 * When the result carries KEY_INTENT, the account manager needs user consent, so that intent
	 * is started for a result on the given activity. Otherwise the token is checked against
	 * Google's userinfo endpoint before it is sent to the backend. Exceptions are only printed.
	 */
	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
		private Activity activity;

		public OnTokenAcquired(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			Bundle bundle;
			try {
				bundle = result.getResult();
				Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
				if (launch != null) {
					activity.startActivityForResult(launch, 18);
				} else {
					String googleToken = result
							.getResult()
							.getString(AccountManager.KEY_AUTHTOKEN);
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
							Method.GET,
							"https://www.googleapis.com/oauth2/v1/userinfo?access_token="
									+ googleToken, null,
							callGoogleApiSuccess(googleToken),
							callGoogleApiFail());
					RalbetecVolley.getRequestQueue().add(jsonObjectRequest);
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The userinfo body is only logged; once the call succeeds, the token itself goes to the
	 * backend.
	 */
	private Response.Listener<JSONObject> callGoogleApiSuccess(final String googleToken) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				nwHelper.loginGoogle(googleToken,
						loginGoogleSuccess(googleToken), loginError());
			}
		};
	}

	/**
	 * Same steps as the Facebook success handler, but it marks the session as a Google login and
	 * saves the Google token. It also closes any open Facebook session so only one social login
	 * stays active. A failure reply shows a toast and sends no fail broadcast.
	 */
	private Response.Listener<JSONObject> loginGoogleSuccess(final String googleToken) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					int firstLogin = 0;
					if (response.has("first_login")) {
						firstLogin = response.getInt("first_login");
					}
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login success");
						}
						RalbetecSession user = JsonUtil.parseLogin(response);
						user.loginType = "google";
						preferenceHelper.saveSession(user);
						preferenceHelper.saveGoogleToken(googleToken);
						Util.writeToFile(
								JsonUtil.createJsonStringFromUser(user),
								context.getPackageName(), "session.sdk");
						Intent localIntent = new Intent(
								"com.ralbetec.login.success");
						localIntent.setPackage(context.getPackageName());
						Bundle b = new Bundle();
						b.putParcelable("com.ralbetec.gamesdk.user", user);
						localIntent.putExtras(b);
						context.sendBroadcast(localIntent);

						// logout facebook if have active session
						Session facebookSession = Session.getActiveSession();
						if (facebookSession != null && facebookSession.isOpened()) {
							facebookSession.closeAndClearTokenInformation();
						}

						if (firstLogin == 1) {
							showDialog(user);
						}
					} else {
						String message = response.getString("message");
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login error "
									+ message);
						}
						ErrorNotifier.showToastError(context, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Shows the error's own message when it has one, and the generic text otherwise; the fail
	 * broadcast always carries the generic text.
	 */
	private Response.ErrorListener callGoogleApiFail() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error.getLocalizedMessage() != null) {
					Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, R.string.com_ralbetec_payment_error, Toast.LENGTH_SHORT)
							.show();
				}
				Intent localIntent = new Intent("com.ralbetec.login.facebook.fail");
				localIntent.putExtra("error", context.getString(R.string.com_ralbetec_payment_error));
				context.sendBroadcast(localIntent);
			}
		};
	}

	/**
	 * The local variable hides the progress-dialog field; the first-login dialog is shown to the
	 * user.
	 */
	private void showDialog(RalbetecSession user) {
		Dialog dialog = new FirstLoginDialog(context, user);
		dialog.show();
	}

	/**
	 * Cancelling registration broadcasts the fail action, the same way cancelling the Google
	 * chooser does.
	 */
	public void showRegister() {
		Dialog dialog = new RegisterDialog(context);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent localIntent = new Intent("com.ralbetec.login.facebook.fail");
				localIntent.putExtra("error", "null");
				context.sendBroadcast(localIntent);
			}
		});
		dialog.show();
	}

	/**
	 * Fragment form of the SMS entry point. It takes the last configured method named
	 * "PAYMENT_SMS" and passes its options, with state, notice URL and both API keys, in the
	 * fragment arguments. With no such method, or no configuration, it shows the error message
	 * formatted with -1.
	 */
	public void showSMSPayment(RalbetecActivity activity) {
		if (configuration != null) {
			SMSMOMTFragment smsFragment = new SMSMOMTFragment();
			PaymentMethod smsPayment = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_SMS")) {
					smsPayment = ap;
				}
			}
			if (smsPayment == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> listSMS = smsPayment.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.sms",
					listSMS);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			smsFragment.setArguments(bundle);
			doFragmentTransaction(activity, smsFragment);
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Dialog form of the SMS entry point; it builds the same bundle but shows it in
	 * SMSPaymentDialog instead of a fragment.
	 */
	public void showSMSPayment(Activity activity) {
		if (configuration != null) {
			PaymentMethod smsPayment = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_SMS")) {
					smsPayment = ap;
				}
			}
			if (smsPayment == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> listSMS = smsPayment.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.sms",
					listSMS);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			Dialog dialog = new SMSPaymentDialog(activity, bundle);
			dialog.show();
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Fragment form for the "PAYMENT_CARD" method; the lookup and error handling match the SMS
	 * version.
	 */
	public void showCardPayment(RalbetecActivity activity) {
		if (configuration != null) {
			CardPaymentFragment cardFragment = new CardPaymentFragment();
			PaymentMethod cardPayment = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_CARD")) {
					cardPayment = ap;
				}
			}
			if (cardPayment == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> listCard = cardPayment.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.card",
					listCard);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			cardFragment.setArguments(bundle);
			doFragmentTransaction(activity, cardFragment);
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Dialog form for card payments through CardPaymentDialog.
	 */
	public void showCardPayment(Activity activity) {
		if (configuration != null) {
			PaymentMethod cardPayment = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_CARD")) {
					cardPayment = ap;
				}
			}
			if (cardPayment == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> listCard = cardPayment.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.card",
					listCard);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			Dialog dialog = new CardPaymentDialog(activity, bundle);
			dialog.show();
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Fragment form for the "PAYMENT_INTERNET_BANKING" method, under the bank key.
	 */
	public void showBankPayment(RalbetecActivity activity) {
		if (configuration != null) {
			BankPaymentFragment bankFragment = new BankPaymentFragment();
			PaymentMethod bankPayment = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_INTERNET_BANKING")) {
					bankPayment = ap;
				}
			}
			if (bankPayment == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> listBank = bankPayment.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.bank",
					listBank);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			bankFragment.setArguments(bundle);
			doFragmentTransaction(activity, bankFragment);
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Dialog form for bank payments through BankPaymentDialog.
	 */
	public void showBankPayment(Activity activity) {
		if (configuration != null) {
			PaymentMethod bankPayment = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_INTERNET_BANKING")) {
					bankPayment = ap;
				}
			}
			if (bankPayment == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> listBank = bankPayment.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.bank",
					listBank);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			Dialog dialog = new BankPaymentDialog(activity, bundle);
			dialog.show();
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Fragment form for "PAYMENT_GOOGLE_PLAY". It passes the method's gpItems list instead of
	 * paymentOptions.
	 */
	public void showGooglePayment(RalbetecActivity activity) {
		if (configuration != null) {
			PaymentMethod gpMethod = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_GOOGLE_PLAY")) {
					gpMethod = ap;
				}
			}
			if (gpMethod == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<GPItem> listGp = gpMethod.gpItems;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.gp",
					listGp);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			DialogFragment gpFragment = new GooglePaymentFragment();
			gpFragment.setArguments(bundle);
			doFragmentTransaction(activity, gpFragment);
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Dialog form for Google Play; GooglePaymentDialog receives both the SDK context and the
	 * calling activity.
	 */
	public void showGooglePayment(Activity activity) {
		if (configuration != null) {
			PaymentMethod gpMethod = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_GOOGLE_PLAY")) {
					gpMethod = ap;
				}
			}
			if (gpMethod == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<GPItem> listGp = gpMethod.gpItems;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.gp",
					listGp);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			Dialog google = new GooglePaymentDialog(context, activity, bundle);
			google.show();
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Dialog-only entry point for "PAYMENT_UNIPIN"; the lookup and error handling match the other
	 * payment methods.
	 */
	public void showUnipinPayment(Activity activity) {
		if (configuration != null) {
			PaymentMethod uniPinMethod = null;
			for (PaymentMethod ap : configuration.getPaymentMethods()) {
				if (TextUtils.equals(ap.name, "PAYMENT_UNIPIN")) {
					uniPinMethod = ap;
				}
			}
			if (uniPinMethod == null) {
				Toast.makeText(
						context,
						String.format(context
								.getString(R.string.com_ralbetec_error_message),
								-1), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			ArrayList<PaymentOption> uniPinOptions = uniPinMethod.paymentOptions;
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.unipin",
					uniPinOptions);
			bundle.putString("state", preferenceHelper.getState());
			bundle.putString("noticeUrl", noticeUrl);
			bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
			bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
			bundle.putParcelable("icon", configuration.getGameCurrency());
			Dialog unipin = new UnipinPaymentDialog(activity, bundle);
			unipin.show();
		} else {
			Toast.makeText(
					context,
					String.format(
							context.getString(R.string.com_ralbetec_error_message),
							-1), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Removes any fragment tagged "dialog" in the same transaction, so only one payment dialog
	 * exists at a time. The back-stack entry lets Back close it, and show commits the transaction.
	 */
	private void doFragmentTransaction(RalbetecActivity activity,
			DialogFragment fragment) {
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		fragment.show(ft, "dialog");
	}

	/**
	 * Quick login or guest login
	 */
	public void quickLogin() {
		try {
			String savedUser = Util.getStringFromFile(
					context.getPackageName(), "guest.sdk");
			if (!TextUtils.isEmpty(savedUser)) {
				JSONObject jsonObject = new JSONObject(savedUser);
				RalbetecSession user = JsonUtil.parseLogin(jsonObject);
				preferenceHelper.saveSession(user);
				Util.writeToFile(savedUser, context.getPackageName(), "session.sdk");
				Intent localIntent = new Intent("com.ralbetec.login.success");
				localIntent.setPackage(context.getPackageName());
				Bundle b = new Bundle();
				b.putParcelable("com.ralbetec.gamesdk.user", user);
				localIntent.putExtras(b);
				context.sendBroadcast(localIntent);
			} else {
				RalbetecNetworkHelper.getInstance().init(context, apiKey,
						sandboxApiKey)
						.quickLogin(quickLoginSuccess(), loginError());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "first_login" is required here; if it is missing, the catch broadcasts the fail action. On
	 * success the first session is written to both the session and guest files, so a later
	 * quickLogin finds the guest file and needs no request. An empty list sends no broadcast.
	 */
	private Response.Listener<JSONObject> quickLoginSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					int firstLogin = response.getInt("first_login");
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Quick login success");
						}
						List<RalbetecSession> users = JsonUtil
								.parseCheckDevice(response);
						if (users.size() > 0) {
							RalbetecSession user = users.get(0);
							user.loginType = "quick";
							preferenceHelper.saveSession(user);
							// This local username is used only for the welcome banner; the
							// username field is left unchanged.
							String username = user.username;
							Util.writeToFile(
									JsonUtil.createJsonStringFromUser(user),
									context.getPackageName(), "session.sdk");
							Util.writeToFile(
									JsonUtil.createJsonStringFromUser(user),
									context.getPackageName(), "guest.sdk");
							if (!TextUtils.isEmpty(username)) {
								AppMsg.makeText(
										context,
										String.format(
												context.getString(R.string.com_ralbetec_welcome_back_msg),
												username),
										AppMsg.STYLE_INFO_TRANS,
										new OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										}).setLayoutGravity(Gravity.CENTER_HORIZONTAL)
										.show();
							}
							Intent localIntent = new Intent(
									"com.ralbetec.login.success");
							Bundle b = new Bundle();
							b.putParcelable("com.ralbetec.gamesdk.user", user);
							localIntent.putExtras(b);
							localIntent.setPackage(context.getPackageName());
							context.sendBroadcast(localIntent);
							if (firstLogin == 1) {
								showDialog(user);
							}
						}

					} else {
						String message = response.getString("message");
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login error "
									+ message);
						}
						ErrorNotifier.showToastError(context, message);
						Intent localIntent = new Intent(
								"com.ralbetec.login.facebook.fail");
						localIntent.putExtra("error", message);
						context.sendBroadcast(localIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Intent localIntent = new Intent(
							"com.ralbetec.login.facebook.fail");
					localIntent.putExtra("error",
							context.getString(R.string.com_ralbetec_payment_error));
					context.sendBroadcast(localIntent);
				}
			}
		};
	}

	/**
	 * Checks only for a non-empty session file in the package of the context passed in; token
	 * expiry is not checked.
	 */
	public boolean isUserLogin(Context context) {
		boolean result = false;
		try {
			String savedUser = Util.getStringFromFile(
					context.getPackageName(), "session.sdk");
			if (!TextUtils.isEmpty(savedUser)) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * On success, clears all preferences and deletes the session file at the SD-card path built
	 * from the package name. The guest file is left in place, so quickLogin can restore the guest
	 * after logout. A failure reply only shows the server's message.
	 */
	private Response.Listener<JSONObject> removeSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.err.println(response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					if (status && errorCode == 0) {
						Toast.makeText(context,
								R.string.com_ralbetec_logout_success,
								Toast.LENGTH_SHORT).show();
						preferenceHelper.clear();
						Util.deleteFile(Util.SDCARD_FOLDER
								+ context.getPackageName() + ".data/"
								+ "session.sdk");

						Intent localIntent = new Intent(
								"com.ralbetec.logout.success");
						context.sendBroadcast(localIntent);
					} else {
						Toast.makeText(context, response.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * The user sees the generic error toast, and local session data stays as it was.
	 */
	private Response.ErrorListener removeError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				error.printStackTrace();
				Toast.makeText(context, R.string.com_ralbetec_payment_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Keeps configured methods whose names appear in the allowed list from tracking. Names match
	 * case-insensitively and the result follows the allowed list's order. For example, allowed
	 * ["payment_card","PAYMENT_SMS"] with configured [SMS, CARD] returns [CARD, SMS]. A stored
	 * value that does not parse as a JSON array is caught, and the methods matched so far are
	 * returned.
	 */
	public List<PaymentMethod> getListPaymentMethod() {
		String json = preferenceHelper.getAllowedPaymentMethod();
		List<PaymentMethod> configured = configuration.getPaymentMethods();
		List<PaymentMethod> listMethod = new ArrayList<PaymentMethod>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				String methodName = array.getString(i);
				for (PaymentMethod method : configured) {
					if (method.name.equalsIgnoreCase(methodName)) {
						listMethod.add(method);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listMethod;
	}

	/**
	 * Writes to preferences only; the payment bundles keep using the notice URL field set by init.
	 */
	public void setNoticeUrl(String noticeUrl) {
		preferenceHelper.setNoticeUrl(noticeUrl);
	}

	/**
	 * Broadcast without a package restriction, for payment screens that listen for the close
	 * action.
	 */
	public void closePayment() {
		Intent localIntent = new Intent("com.ralbetec.gamesdk.closepayment");
		context.sendBroadcast(localIntent);
	}

	/**
	 * Triggered by the permission-guarded logout action registered in init; it runs the same
	 * unlink-and-logout flow as the host's own call, so init must have set the dialog and network
	 * helper.
	 */
	private class TordeRioRecever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.torderio.android.logout")) {
				logoutAndUnlinkAccount(); // unlink with torderio
			}
		}
	}
}
