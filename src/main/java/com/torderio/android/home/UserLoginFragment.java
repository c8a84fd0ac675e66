/*
 * Shows a login screen whose views are built in code and offers five ways in: username and
 * password, quick login, and Facebook, Google and Twitter sign-in. Each path ends in a `ws` call
 * with a paired success and error listener. Password, Google, Facebook and Twitter successes all
 * go through `parserResponse`, which saves the session, starts `ChatService` and posts events.
 * Quick login stores its own fields instead. Google runs in this order: account dialog,
 * `AMCallback`, an optional consent screen that comes back through `onActivityResult`,
 * `requestGoogleAPI`, then `loginGoogle`. Twitter runs `TwitterRequestTokenTask`, then a `WebView`
 * dialog, then `TwitterGetAccessTokenTask`, and these share the `twitter` and `requestToken`
 * fields. The single `progress` field is replaced by each flow and dismissed by whichever listener
 * answers.
 */
package com.torderio.android.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.nineoldandroids.view.ViewHelper;
import com.ralbetec.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements the click and touch listeners itself. One `onClick` dispatches by comparing the
 * tapped view with each stored widget, and one `onTouch` gives every tappable view the same
 * pressed feedback.
 */
public class UserLoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = UserLoginFragment.class.getSimpleName();
	/**
	 * Request code for the Google consent screen, so `onActivityResult` can tell that result from
	 * the others it forwards to the Facebook session.
	 */
	private static final int AMCALLBACK_REQUEST_CODE = 10;
	/**
	 * Passed to `AccountManager` as the auth token type: the `oauth2:` prefix followed by
	 * space-separated scope URLs asking for the user's email and profile.
	 */
	private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * Callback URL given when the Twitter request token is fetched. `TwitterGetAccessTokenTask`
	 * exchanges a redirect only if it starts with this value.
	 */
	private static final String TWITTER_CALLBACK_URL = "ralbetec://torderio";
	/**
	 * Query parameter that marks the redirect carrying Twitter's verifier. The `WebView` client
	 * watches every URL for it.
	 */
	private static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	/**
	 * Created by `TwitterRequestTokenTask` and reused by `TwitterGetAccessTokenTask`, so the token
	 * exchange runs on the same client that issued `requestToken`.
	 */
	private Twitter twitter;
	private RequestToken requestToken;
	/**
	 * Position of the account picked in the Google chooser. `onActivityResult` reads it again
	 * after the consent screen.
	 */
	private int indexAccount;
	/**
	 * System auto-rotate value read in `onCreate` (1 on, 0 off). The Google flow turns rotation on
	 * and writes this value back when it ends.
	 */
	private int rotationStatus;

	private EditText edtName, edtPassword;
	private Button btnQuickLogin, btnLogin;
	private TextView txtForgot, txtInstall;
	private ImageView imgFaceBook, imgGoogle, imgTwitter;

	private DaoManager daoManager;
	private String language;
	private TordeRioWS ws;

	/**
	 * Only one progress dialog is tracked at a time. Each flow assigns a new one here, and the
	 * listener that answers dismisses whatever is stored at that moment.
	 */
	private TordeRioProgress progress;
	private Context context;
	private TordeRioPreferences pref;
	private String googleAccessToken;
	private String facebookAccessToken;

	/**
	 * Takes no arguments. Everything the fragment needs is fetched from singletons in `onCreate`.
	 */
	public static UserLoginFragment newInstance() {
		UserLoginFragment fragment = new UserLoginFragment();
		return fragment;
	}

	/**
	 * Sets up the services and preferences once, then makes sure a Facebook session is active
	 * before `onStart` registers `statusCallback` on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Read before any login, so it holds the user's own setting rather than the one the Google
		// flow sets.
		rotationStatus = getRotationStatus();
		ws = TordeRioWS.getInstance().initialize(context);
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();

		// restore the session
		Session session = Session.getActiveSession();

		// With no active session, one is restored from the saved state when there is one, or else
		// created, and then made active. `onActivityResult`, `onStart`, `onStop` and
		// `onSaveInstanceState` all call `Session.getActiveSession()` and depend on this.
		if (session == null) {
			TordeRioLog.d("Session null");
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		} else {
			TordeRioLog.d("Session not null");
			// An active session that is not closed is closed with its token cleared and replaced
			// by a new one, so Facebook login starts from a session without cached token data. A
			// session that is already closed is kept as it is.
			if (!session.isClosed()) {
				TordeRioLog.d("fb logout");
				session.closeAndClearTokenInformation();
				Session session1 = new Session(getActivity());
				Session.setActiveSession(session1);
			}
		}
	}

	/**
	 * Writes the device-wide `ACCELEROMETER_ROTATION` system setting (1 or 0), not a setting for
	 * this screen alone.
	 */
	public void setAutoOrientationEnabled(boolean enabled) {
		android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	public int getRotationStatus() {
		// Returns 0 when the setting is absent, which `rotationStatus == 1` later treats as
		// rotation off.
		return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	/**
	 * Builds the whole view tree in code. The root stacks four rows: the input box, the two login
	 * buttons, the social icons, and the forgot-password and install links.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// `height` (48dp) sizes every row and the logo, and `padding` (8dp) drives the margins.
		// For example, `padding * 2` gives 16dp side margins on each row.
		int height = DeviceUtil.convertDpToPixel(context, 48);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are `MATCH_PARENT` and `WRAP_CONTENT`; the same literals are used throughout
		// this method.
		root.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

		// create input layout

		RelativeLayout layoutWrapperInput = new RelativeLayout(context);
		ResourceUtil.setViewBackgroundNinePatch(context, layoutWrapperInput, daoManager, "com_torderio_btn_white.9.png");
		LinearLayout.LayoutParams lpWraperInput = new LinearLayout.LayoutParams(-1, -2);
		lpWraperInput.setMargins(padding * 2, padding, padding * 2, 0);
		layoutWrapperInput.setLayoutParams(lpWraperInput);

		// create line separator

		View line = new View(context);
		// Views get ids so `RelativeLayout` rules can reference them. `LEFT_OF` uses the logo's id
		// and `BELOW` uses the name field's id.
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor("#8e8e93"));
		// A 1-pixel line centred vertically. The box holds two rows of `height`, name on top and
		// password below, so the line falls on the seam between the fields.
		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(-1, 1);
		lpLine.addRule(RelativeLayout.CENTER_VERTICAL);
		line.setLayoutParams(lpLine);

		// create TordeRio image view

		ImageView imgTordeRio = new ImageView(context);
		ResourceUtil.setViewId(imgTordeRio);
		ResourceUtil.setImageBitmap(imgTordeRio, daoManager, "circle_ralbetec.png");
		// Square logo of `height` x `height` at the right edge, centred across both rows. Both
		// fields are laid out `LEFT_OF` it, so their -1 width stops at the logo.
		RelativeLayout.LayoutParams lpTordeRio = new RelativeLayout.LayoutParams(height, height);
		lpTordeRio.setMargins(padding / 2, 0, padding, 0);
		lpTordeRio.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTordeRio.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgTordeRio.setLayoutParams(lpTordeRio);

		edtName = new EditText(context);
		ResourceUtil.setViewId(edtName);
		// The background is cleared so the white nine-patch of the wrapper shows through and the
		// separator line stays visible under the fields.
		ResourceUtil.setViewBackground(edtName, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtName, daoManager, "ic_sdk_username.png");
		edtName.setCompoundDrawablePadding(padding);
		edtName.setHint(daoManager.getStringByKey("username", language));

		edtName.setTextColor(Color.BLACK);
		edtName.setHintTextColor(Color.parseColor("#8e8e93"));
		edtName.setTextSize(14);

		RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(-1, height);
		lpName.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		edtName.setLayoutParams(lpName);

		edtPassword = new EditText(context);
		ResourceUtil.setViewId(edtPassword);
		ResourceUtil.setViewBackground(edtPassword, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtPassword, daoManager, "ic_sdk_password.png");
		edtPassword.setCompoundDrawablePadding(padding);
		edtPassword.setHint(daoManager.getStringByKey("password", language));

		edtPassword.setTextColor(Color.BLACK);
		edtPassword.setHintTextColor(Color.parseColor("#8e8e93"));
		edtPassword.setTextSize(14);
		// Class plus password variation masks the typed text.
		edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		RelativeLayout.LayoutParams lpPw = new RelativeLayout.LayoutParams(-1, height);
		lpPw.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		lpPw.addRule(RelativeLayout.BELOW, edtName.getId());
		edtPassword.setLayoutParams(lpPw);

		// The line is added first, so it is drawn beneath the fields that follow it.
		layoutWrapperInput.addView(line);
		layoutWrapperInput.addView(imgTordeRio);
		layoutWrapperInput.addView(edtName);
		layoutWrapperInput.addView(edtPassword);

		// create quick login button and login button

		LinearLayout layoutWrapperAction = new LinearLayout(context);
		layoutWrapperAction.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpWrapperAction = new LinearLayout.LayoutParams(-1, height);
		lpWrapperAction.setMargins(padding * 2, padding, padding * 2, 0);
		layoutWrapperAction.setLayoutParams(lpWrapperAction);

		btnQuickLogin = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnQuickLogin, daoManager, "com_torderio_btn_white.9.png");
		btnQuickLogin.setText(daoManager.getStringByKey("quick_login", language));

		btnQuickLogin.setTextColor(Color.parseColor("#8e8e93"));
		btnQuickLogin.setTextSize(14);
		btnQuickLogin.setTypeface(btnQuickLogin.getTypeface(), Typeface.BOLD);

		// A width of 0 with weight 1 makes the two buttons split the row equally. Their `padding /
		// 2` inner margins add up to an 8dp gap between them.
		LinearLayout.LayoutParams lpQuickLogin = new LinearLayout.LayoutParams(0, -1, 1);
		lpQuickLogin.setMargins(0, 0, padding / 2, 0);
		btnQuickLogin.setLayoutParams(lpQuickLogin);

		btnQuickLogin.setOnClickListener(this);
		btnQuickLogin.setOnTouchListener(this);

		btnLogin = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnLogin, daoManager, "com_torderio_btn_blue.9.png");
		btnLogin.setText(daoManager.getStringByKey("login", language));

		btnLogin.setTextColor(Color.WHITE);
		btnLogin.setTextSize(14);
		btnLogin.setTypeface(btnLogin.getTypeface(), Typeface.BOLD);

		LinearLayout.LayoutParams lpLogin = new LinearLayout.LayoutParams(0, -1, 1);
		lpLogin.setMargins(padding / 2, 0, 0, 0);
		btnLogin.setLayoutParams(lpLogin);

		btnLogin.setOnClickListener(this);
		btnLogin.setOnTouchListener(this);

		layoutWrapperAction.addView(btnQuickLogin);
		layoutWrapperAction.addView(btnLogin);

		// create social login button

		LinearLayout layoutWrapperSocial = new LinearLayout(context);
		layoutWrapperSocial.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lpWrapperSocial = new LinearLayout.LayoutParams(-1, height);
		lpWrapperSocial.setMargins(padding * 2, padding, padding * 2, 0);
		layoutWrapperSocial.setLayoutParams(lpWrapperSocial);

		imgFaceBook = new ImageView(context);
		imgFaceBook.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgFaceBook, daoManager, "com_torderio_btn_facebook.png");
		// All three icons take a third of the row. Facebook's right margin plus Google's left
		// margin, and Google's right plus Twitter's left, give 2 * `padding` = 16dp gaps.
		LinearLayout.LayoutParams lpFaceBook = new LinearLayout.LayoutParams(0, -1, 1);
		lpFaceBook.setMargins(0, 0, padding, 0);
		imgFaceBook.setLayoutParams(lpFaceBook);
		imgFaceBook.setClickable(true);
		imgFaceBook.setOnClickListener(this);
		imgFaceBook.setOnTouchListener(this);

		imgGoogle = new ImageView(context);
		imgGoogle.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgGoogle, daoManager, "com_torderio_btn_google.png");
		LinearLayout.LayoutParams lpGoogle = new LinearLayout.LayoutParams(0, -1, 1);
		lpGoogle.setMargins(padding, 0, padding, 0);
		imgGoogle.setLayoutParams(lpGoogle);
		imgGoogle.setClickable(true);
		imgGoogle.setOnClickListener(this);
		imgGoogle.setOnTouchListener(this);

		imgTwitter = new ImageView(context);
		imgTwitter.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgTwitter, daoManager, "com_torderio_btn_twitter.png");
		LinearLayout.LayoutParams lpTwitter = new LinearLayout.LayoutParams(0, -1, 1);
		lpTwitter.setMargins(padding, 0, 0, 0);
		imgTwitter.setLayoutParams(lpTwitter);
		imgTwitter.setClickable(true);
		imgTwitter.setOnClickListener(this);
		imgTwitter.setOnTouchListener(this);

		layoutWrapperSocial.addView(imgFaceBook);
		layoutWrapperSocial.addView(imgGoogle);
		layoutWrapperSocial.addView(imgTwitter);

		// create get text view

		LinearLayout layoutWrapperGet = new LinearLayout(context);
		layoutWrapperGet.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpWrapperGet = new LinearLayout.LayoutParams(-1, -2);
		lpWrapperGet.setMargins(padding * 2, padding, padding * 2, padding);
		layoutWrapperGet.setLayoutParams(lpWrapperGet);

		txtForgot = new TextView(context);
		txtForgot.setText(daoManager.getStringByKey("forgot", language));

		txtForgot.setTextColor(Color.parseColor("#8e8e93"));
		txtForgot.setTextSize(14);
		txtForgot.setGravity(Gravity.CENTER);
		txtForgot.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
		txtForgot.setClickable(true);
		txtForgot.setOnClickListener(this);
		txtForgot.setOnTouchListener(this);

		txtInstall = new TextView(context);
		txtInstall.setText(daoManager.getStringByKey("get_torderio", language));

		txtInstall.setTextColor(Color.parseColor("#8e8e93"));
		txtInstall.setTextSize(14);
		txtInstall.setGravity(Gravity.CENTER);
		txtInstall.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
		txtInstall.setClickable(true);
		txtInstall.setOnClickListener(this);
		txtInstall.setOnTouchListener(this);

		layoutWrapperGet.addView(txtForgot);
		layoutWrapperGet.addView(txtInstall);

		root.addView(layoutWrapperInput);
		root.addView(layoutWrapperAction);
		root.addView(layoutWrapperSocial);
		root.addView(layoutWrapperGet);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Handles the Google consent result here. Every request code, including Facebook's, is still
	 * passed to the active session afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook session. The answer to Google's consent screen asks for
		// the token again, or ends the Google login when the user declined.
		if (requestCode == AMCALLBACK_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				AccountManager accountManager = AccountManager.get(getActivity());
				// `indexAccount` still holds the choice made in the dialog. The account list is
				// fetched again here and indexed with that position.
				accountManager.getAuthToken(Util.getAccounts(accountManager)[indexAccount], GOOGLE_SCOPE, new Bundle(), getActivity(),
						new AMCallback(), new Handler());
			} else {
				// Dismisses the progress shown when OK was pressed in the account chooser.
				progress.dismiss();
				setAutoOrientationEnabled(rotationStatus == 1 ? true : false);
			}
		}
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	/**
	 * The callback is registered only while the fragment is started and removed in `onStop`. The
	 * open calls in `onClick` also pass `statusCallback` directly.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	/**
	 * Saves the session so `onCreate` can restore it through `Session.restoreSession` when
	 * `savedInstanceState` is not null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * Dispatches on the identity of the tapped view. Each branch except forgot-password, install
	 * and Google shows a progress dialog or starts a task whose listeners finish the flow.
	 * Forgot-password and install only send a `sendGaEventLogin` event and open an external
	 * screen.
	 */
	@Override
	public void onClick(View v) {

		if (v == btnQuickLogin) {
			try {
				progress = new TordeRioProgress(context);
				progress.show();
				// Quick login sends no user input. `quickListener` or `quickErrorListener`
				// dismisses the progress.
				ws.quickLogin(TAG, quickListener, quickErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (v == btnLogin) {
			String name = edtName.getText().toString();
			String pw = edtPassword.getText().toString();
			// `checkInput` returns an empty string when both fields are filled. Any other value is
			// a localized message shown as a toast, and no request is sent.
			String message = checkInput(name, pw);
			if (TextUtils.isEmpty(message)) {
				progress = new TordeRioProgress(context);
				progress.show();
				try {
					// The fields are read again here rather than reusing `name` and `pw`. The
					// values are the same unless the text changed in between.
					ws.login(TAG, edtName.getText().toString(), edtPassword.getText().toString(), loginListener, loginErrorListener);
					// Sent as soon as the request is queued, whatever its outcome. The success or
					// error event is sent later by `loginListener` or `loginErrorListener`.
					ws.sendGaEventLogin("login");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				TordeRioToast toast = new TordeRioToast(context, message);
				toast.show();
			}
		} else if (v == txtForgot) {
			ws.sendGaEventLogin("forgot_password");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/forgot_password"));
			startActivity(intent);
		} else if (v == txtInstall) {
			ws.sendGaEventLogin("get_torderio");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.ralbetec.torderio"));
			startActivity(intent);
		} else if (v == imgFaceBook) {
			ws.sendGaEventLogin("login_facebook");
			Session session = Session.getActiveSession();

			// A session that is neither opened nor closed has been created but not yet opened, so
			// it is opened for reading with the `email` permission. Any other state goes through
			// `openActiveSession` with the login UI allowed. Either way, state changes reach
			// `statusCallback`.
			if (!session.isOpened() && !session.isClosed()) {
				TordeRioLog.d("Session open4Read");
				List<String> listPermissions = Arrays.asList("email");
				session.openForRead(new Session.OpenRequest(this).setPermissions(listPermissions).setCallback(statusCallback));
			} else {
				TordeRioLog.d("Session openActive");
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		} else if (v == imgGoogle) {
			ws.sendGaEventLogin("login_google");
			// The Google flow starts from the account chooser. Progress is shown only after OK is
			// pressed.
			showChooseGoogleAccount();
		} else if (v == imgTwitter) {
			ws.sendGaEventLogin("login_twitter");
			// Each tap starts a new task, which creates a new Twitter client and request token.
			new TwitterRequestTokenTask().execute();
		}
	}

	/**
	 * Fades the touched view to 70% opacity on press and back to 100% on release.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			ViewHelper.setAlpha(v, 0.7F);
		else if (event.getAction() == MotionEvent.ACTION_UP)
			ViewHelper.setAlpha(v, 1F);
		// Returning false leaves the event unconsumed, so the view's normal click handling still
		// calls `onClick`.
		return false;
	}

	private void showChooseGoogleAccount() {
		// Rotation stays on until the dialog is cancelled, OK finds no account, the consent screen
		// is declined, or AMCallback receives a token. Only then is rotationStatus restored.
		setAutoOrientationEnabled(true);
		final AccountManager accountManager = AccountManager.get(getActivity());
		// Fetched once per dialog. The OK handler indexes this same array with `indexAccount`.
		final Account[] accounts = Util.getAccounts(accountManager);
		String[] accountName = Util.getAccountNames(accounts);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// indexAccount starts at 0 to match the item shown as selected, and changes when an item
		// is tapped.
		indexAccount = 0;
		builder.setTitle(daoManager.getStringByKey("choose_google_account", language)).setSingleChoiceItems(accountName, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				indexAccount = which;
			}
		}).setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setAutoOrientationEnabled(rotationStatus == 1 ? true : false);
				builder.create().dismiss();
			}
		}).setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no accounts the list is empty and index 0 would be out of range, so OK only
				// restores rotation and returns.
				if (accounts.length == 0) {
					setAutoOrientationEnabled(rotationStatus == 1 ? true : false);
					return;
				}
				final Bundle options = new Bundle();
				progress = new TordeRioProgress(getActivity());
				progress.show();
				// The `Handler` created here on the UI thread is where `AMCallback.run` is
				// delivered, so it may start activities and call `ws`.
				accountManager.getAuthToken(accounts[indexAccount], GOOGLE_SCOPE, options, getActivity(),
						new AMCallback(), new Handler());
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				setAutoOrientationEnabled(rotationStatus == 1 ? true : false);
			}
		}).create().show();
	}

	/**
	 * Shows Twitter's authorization page in a full-screen, untitled dialog. The page's own
	 * navigation leads to the redirect that carries the verifier.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showDialogTwitter(String url) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key cancels the dialog, but touches outside it do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		WebView wv = new WebView(context);
		wv.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				Uri uri = Uri.parse(url);
				String oAuthVerifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
				if (oAuthVerifier != null) {
					webView.stopLoading();
					new TwitterGetAccessTokenTask().execute(url);
					dialog.dismiss();
				}
				// Returns false in every case, so the `WebView` keeps handling navigation itself.
				// The verifier case has already stopped loading.
				return false;
			}
		});
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv.loadUrl(url);
		layout.addView(wv);
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Checks the name first, so with both fields empty only the username message is returned.
	 * Returns `""` when both are filled, which `onClick` treats as valid.
	 */
	private String checkInput(String name, String pw) {
		String message = "";
		if (TextUtils.isEmpty(name)) {
			message = daoManager.getStringByKey("msg_username_empty", language);
		} else if (TextUtils.isEmpty(pw)) {
			message = daoManager.getStringByKey("msg_password_empty", language);
		}
		return message;
	}

	/**
	 * Shared success path for the password and social logins. Status defaults to false, the error
	 * code to 0, and the message to `"Error"`. So `{"status":true,"errorCode":0}` is accepted,
	 * while `{"status":true,"errorCode":5,"error":"x"}` shows the toast `"x"`.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "error", "Error");
		if (status && errorCode == 0) {
			// The full response is written to the session file in the app's package before any
			// field is read from it.
			Util.writeToFile(context.getPackageName(), response.toString(), "session.tordeRio");

			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			// The `ralbetec` block is optional and written to the older session file only when
			// `data` contains it.
			if (jsoData.has("ralbetec")) {
				JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData, "ralbetec");
				Util.writeToOldFile(jsoRalbetec.toString(), StorageUtil.OLD_SDK_SESSION_FILE);
			}

			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");
			// Missing keys in the `torderio` block are saved as empty strings rather than skipped.
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token", ""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			// Marks this as a full login. `quickListener` sets the flag to true instead.
			pref.setQuick(false);

			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio, "subscription");
			JSONUtil.getString(jsoSubscription, "host", "");
			JSONUtil.getInt(jsoSubscription, "port", 0);
			JSONUtil.getString(jsoSubscription, "encrypt", "");
			JSONUtil.getString(jsoSubscription, "clientId", "");
			JSONUtil.getString(jsoSubscription, "publicKey", "");

			// Add chat service
			Intent intent = new Intent(context, ChatService.class);
			// Started only after the token and user fields are saved to the preferences.
			context.startService(intent);

			// The welcome event reads back the name and avatar just saved. The finish event is
			// posted after it.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}

	/**
	 * Called for every Facebook session state change. Only opened states send the token to the
	 * backend, each time with a new progress dialog that `facebookListener` or
	 * `facebookErrorListener` dismisses.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			TordeRioLog.i(context, "Facebook Session status callback");
			TordeRioLog.d("FB Status " + state.name());
			if (state.isOpened()) {
				facebookAccessToken = session.getAccessToken();
				progress = new TordeRioProgress(getActivity());
				progress.show();
				try {
					ws.loginFaceBook(TAG, facebookAccessToken, facebookListener, facebookErrorListener);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Receives the outcome of `getAuthToken`, from either the chooser's OK button or
	 * `onActivityResult`.
	 */
	private class AMCallback implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// When the authenticator needs the user's consent, it returns an Intent instead of
				// a token. Its result reaches onActivityResult, which then asks for the token again.
				final Intent intent = (Intent) result.getResult().get(AccountManager.KEY_INTENT);
				if (intent != null) {
					startActivityForResult(intent, AMCALLBACK_REQUEST_CODE);
				} else {
					Bundle bundle = result.getResult();
					// Rotation is restored once a token arrives. The progress from the chooser
					// stays up until the Google login listeners answer.
					setAutoOrientationEnabled(rotationStatus == 1 ? true : false);
					googleAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					// The token is kept in `googleAccessToken` because `ggAPIListener` sends it on
					// to `loginGoogle` in a second request.
					ws.requestGoogleAPI(TAG, googleAccessToken, ggAPIListener, ggAPIErrorListener);
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Quick login answers in its own format and does not go through `parserResponse`. It reads
	 * `error_code`, takes the first element of the `data` array, and stores the refresh token as
	 * well.
	 */
	private Response.Listener<JSONObject> quickListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "quick login request success");

			progress.dismiss();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "error_code", 0);

			// Any failure shows the generic cannot-connect message instead of text from the
			// server.
			if (status && errorCode == 0) {
				JSONArray jsaData = JSONUtil.getJSONArray(response, "data");
				JSONObject jsoData = JSONUtil.getJSONObject(jsaData, 0);
				JSONObject jsoToken = JSONUtil.getJSONObject(jsoData, "token");

				pref.setLogin(true);
				pref.setQuick(true);
				pref.saveUserId(JSONUtil.getString(jsoData, "user_id", ""));
				pref.saveDisplayName(JSONUtil.getString(jsoData, "username", ""));
				pref.saveAccessToken(JSONUtil.getString(jsoToken, "access_token", ""));
				pref.saveRefreshToken(JSONUtil.getString(jsoToken, "refresh_token", ""));
				pref.saveExpireDate(JSONUtil.getString(jsoToken, "expires_in", ""));

				// Unlike `parserResponse`, this branch writes no session file, starts no chat
				// service and posts no welcome event.
				EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
			} else {
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
				toast.show();
			}
		}
	};

	/**
	 * Only dismisses the progress. No toast is shown for a failed quick login.
	 */
	private Response.ErrorListener quickErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "quick login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
		}
	};

	/**
	 * The first Google step only checks that the token is accepted; its response is just logged.
	 * The same token then goes to `loginGoogle`.
	 */
	private Response.Listener<JSONObject> ggAPIListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "GoogleAPI request success");
			TordeRioLog.d(response.toString());
			try {
				ws.loginGoogle(TAG, googleAccessToken, googleListener, googleErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ends the Google flow when the first request fails, closing the progress opened by the
	 * chooser.
	 */
	private Response.ErrorListener ggAPIErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "GoogleAPI request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Sends a success or error event based on the status fields, then lets `parserResponse` decide
	 * again whether to save the session or show the server's message.
	 */
	private Response.Listener<JSONObject> googleListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Google login request success");

			progress.dismiss();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_google_success");
			} else {
				ws.sendGaEventLogin("login_google_error");
			}
			parserResponse(response);
		}
	};

	private Response.ErrorListener googleErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Google login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("login_google_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Same handling as `googleListener`, with the Facebook event names.
	 */
	private Response.Listener<JSONObject> facebookListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Facebook login request success");

			progress.dismiss();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_facebook_success");
			} else {
				ws.sendGaEventLogin("login_facebook_error");
			}
			parserResponse(response);
		}
	};

	private Response.ErrorListener facebookErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Facebook login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("login_facebook_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Fetches the OAuth request token off the UI thread, then opens the authorization dialog. It
	 * uses its own progress, so the shared `progress` field is not touched.
	 */
	private class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		private TordeRioProgress twProgress;

		protected void onPreExecute() {
			super.onPreExecute();
			twProgress = new TordeRioProgress(getActivity());
			twProgress.show();
		};

		@Override
		protected RequestToken doInBackground(Void... param) {
			RequestToken rt = null;
			try {
				ConfigurationBuilder cb = new ConfigurationBuilder();
				// The consumer key and secret come from `Util` for each new client.
				cb.setOAuthConsumerKey(Util.getTwitterConsumerKey(context));
				cb.setOAuthConsumerSecret(Util.getTwitterAPIConsumerSecret(context));

				Configuration configuration = cb.build();
				TwitterFactory twitterFactory = new TwitterFactory(configuration);
				twitter = twitterFactory.getInstance();

				// Passing the callback URL makes Twitter redirect there after authorization, which
				// is what the `WebView` client watches for.
				rt = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			// Null when Twitter threw, which `onPostExecute` reports as a toast.
			return rt;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			super.onPostExecute(result);
			// Stored even when null, because the access-token exchange reads it from this field.
			requestToken = result;
			twProgress.dismiss();
			if (result != null) {
				showDialogTwitter(result.getAuthenticationURL());
			} else {
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language));
				toast.show();
			}
		}
	}

	/**
	 * Same handling as `googleListener`, with the Twitter event names.
	 */
	private Response.Listener<JSONObject> twitterListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Twitter login request success");

			progress.dismiss();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_twitter_success");
			} else {
				ws.sendGaEventLogin("login_twitter_error");
			}
			parserResponse(response);
		}
	};

	private Response.ErrorListener twitterErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Twitter login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("login_twitter_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Handles the username and password login, sending `login_success` or `login_error` before
	 * `parserResponse` saves the session or shows the server's message.
	 */
	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Login request success");
			progress.dismiss();
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_success");
			} else {
				ws.sendGaEventLogin("login_error");
			}
			parserResponse(response);
		}
	};

	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("login_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Trades the verifier for an access token off the UI thread, then sends the token and secret
	 * to the backend.
	 */
	private class TwitterGetAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AccessToken doInBackground(String... url) {
			AccessToken accessToken = null;
			Uri uri = Uri.parse(url[0]);
			if (uri != null) {
				try {
					// A verifier on a URL that does not start with the callback URL leaves the
					// token null, which ends the flow with a toast.
					if (uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
						String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
						// Uses the `twitter` client and `requestToken` stored by
						// `TwitterRequestTokenTask`. That task always runs first because it opens
						// the dialog that starts this one.
						accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken result) {
			super.onPostExecute(result);
			// no token means the Twitter exchange failed
			if (result == null) {
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language));
				toast.show();
				return;
			}
			try {
				// The shared `progress` field is set here, so `twitterListener` or
				// `twitterErrorListener` dismisses this dialog.
				progress = new TordeRioProgress(context);
				progress.show();
				ws.loginTwitter(TAG, result.getToken(), result.getTokenSecret(), twitterListener, twitterErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
