/*
 * Builds the login dialog's views in code and runs several sign-in paths from one click handler:
 * opening LoginActivity, a server quick login, and Facebook, Google and Twitter logins that each
 * end in a server call through ws. Facebook goes through the SDK Session and statusCallback;
 * Google goes through AccountManager, AMCallback, a Google API request and then the server;
 * Twitter runs two AsyncTasks around a WebView dialog. The progress field, the token fields and
 * rotationStatus are shared between these steps, and each listener that ends a flow dismisses
 * progress. The three social server responses all end in parserResponse, which saves the user and
 * posts the welcome and finish events.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.Session.StatusCallback;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.facebook.Settings;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.volley.Response.ErrorListener;
import com.torderio.android.core.volley.Response.Listener;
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
 * Login dialog offering an TordeRio account, quick login, Facebook, Google and Twitter. Every
 * successful path saves the user in pref and posts FinishTordeRioActivity. Closing the dialog posts
 * the same event unless it was closed to open sign-up.
 */
public class LoginWithTordeRioFragment extends BaseLoginDialogFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Each clickable view kept in a field is matched by reference in onClick, so a view that is
	 * not stored here cannot be told apart there.
	 */
	private ImageView imgFaceBook;
	private ImageView imgGoogle;
	private ImageView imgTwitter;
	private Button btnTordeRioLogin;
	private Button btnQuickLogin;
	private Button btnSignUp;
	private Button btnForgot;

	/**
	 * Set by statusCallback once the Facebook session opens, then sent to ws.loginFaceBook.
	 */
	private String facebookAccessToken;
	/**
	 * Set by AMCallback when the account manager returns a token. It is read again by
	 * ggAPIListener, which sends the same token to ws.loginGoogle after the Google API request
	 * succeeds.
	 */
	private String googleAccessToken;
	/**
	 * Shared by the quick, Facebook, Google and Twitter flows: each creates a new progress just
	 * before its request, and that flow's success or error listener dismisses it.
	 */
	private TordeRioProgress progress;
	/**
	 * Built in TwitterRequestTokenTask and used again by TwitterGetAccessTokenTask. The
	 * access-token exchange therefore needs the request-token task to have run first on this same
	 * fragment.
	 */
	private Twitter twitter;
	/**
	 * Saved by TwitterRequestTokenTask.onPostExecute, even when null, and read by
	 * TwitterGetAccessTokenTask together with the verifier.
	 */
	private RequestToken requestToken;
	/**
	 * Set only by the sign-up click, just before dismiss(), so onDismiss skips the finish event.
	 */
	private boolean isPressSignUp;

	/**
	 * Index into the array from Util.getAccounts. onActivityResult fetches that array again and
	 * uses the same index, so it relies on the account list keeping its order between the two
	 * calls.
	 */
	private int indexAccount;
	/**
	 * Read once in onCreate, before any Google step turns rotation on. It is restored with
	 * rotationStatus == 1, so any value other than 1 is restored as off.
	 */
	private int rotationStatus; // 0: off; 1: on

	/**
	 * Used both to launch the consent intent from AMCallback and to recognise its result in
	 * onActivityResult.
	 */
	private static final int AMCALLBACK_REQUEST_CODE = 10;
	/**
	 * Token type for AccountManager.getAuthToken: the oauth2: prefix asks for an OAuth2 access
	 * token for the space-separated scopes that follow, here the user's email and profile.
	 */
	private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * Passed as the first argument of every ws request made here.
	 */
	private static final String TAG = LoginWithTordeRioFragment.class.getSimpleName();

	/**
	 * Takes no arguments; all state is set up in onCreate and onCreateView.
	 */
	public static LoginWithTordeRioFragment newInstance() {
		LoginWithTordeRioFragment fragment = new LoginWithTordeRioFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A window feature has to be requested before the dialog's content is set, which is still
		// the case while onCreateView runs.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// height is shared by every row of buttons. Outer margins use padding * 2, and the gaps
		// between rows use padding.
		final int height = DeviceUtil.convertDpToPixel(context, 48);
		final int padding = DeviceUtil.convertDpToPixel(context, 8);

		// Rows are stacked with BELOW rules that point to the previous row's id, so each view
		// named in a rule gets an id from setViewId before its getId() is read.
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor("#f4f4f6"));
		ViewGroup.LayoutParams lpRoot = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		root.setLayoutParams(lpRoot);

		// torderio login
		btnTordeRioLogin = new Button(context);
		// Gives the button an id; without it the BELOW rule of the quick login button could not
		// point to it.
		ResourceUtil.setViewId(btnTordeRioLogin);
		ResourceUtil.setViewBackgroundNinePatch(context, btnTordeRioLogin, daoManager, "com_torderio_btn_blue.9.png");
		// Labels are looked up by key and the current language through daoManager.
		btnTordeRioLogin.setText(daoManager.getStringByKey("login_torderio", language));
		btnTordeRioLogin.setTextColor(Color.WHITE);
		btnTordeRioLogin.setTextSize(14);
		btnTordeRioLogin.setTypeface(btnTordeRioLogin.getTypeface(), Typeface.BOLD);
		// Fills the width, minus 2 * padding on each side and 2 * padding on top.
		RelativeLayout.LayoutParams lpTordeRioLogin = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		lpTordeRioLogin.setMargins(padding * 2, padding * 2, padding * 2, 0);
		btnTordeRioLogin.setLayoutParams(lpTordeRioLogin);
		btnTordeRioLogin.setOnClickListener(this);
		// The touch listener only dims the button while it is pressed; the click is still handled
		// by onClick.
		btnTordeRioLogin.setOnTouchListener(this);

		// quick login
		btnQuickLogin = new Button(context);
		ResourceUtil.setViewId(btnQuickLogin);
		ResourceUtil.setViewBackgroundNinePatch(context, btnQuickLogin, daoManager, "com_torderio_btn_white.9.png");
		btnQuickLogin.setText(daoManager.getStringByKey("quick_login", language));
		btnQuickLogin.setTextColor(Color.parseColor("#8e8e93"));
		btnQuickLogin.setTextSize(14);
		btnQuickLogin.setTypeface(btnQuickLogin.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams lpQuickLogin = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		lpQuickLogin.setMargins(padding * 2, padding, padding * 2, 0);
		// Placed under the main login button, with a smaller top margin of padding.
		lpQuickLogin.addRule(RelativeLayout.BELOW, btnTordeRioLogin.getId());
		btnQuickLogin.setLayoutParams(lpQuickLogin);
		btnQuickLogin.setOnClickListener(this);
		btnQuickLogin.setOnTouchListener(this);

		// wrapper social
		LinearLayout layoutWrapperSocial = new LinearLayout(context);
		ResourceUtil.setViewId(layoutWrapperSocial);
		layoutWrapperSocial.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lpWrapperSocial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		lpWrapperSocial.setMargins(padding * 2, padding, padding * 2, 0);
		lpWrapperSocial.addRule(RelativeLayout.BELOW, btnQuickLogin.getId());
		layoutWrapperSocial.setLayoutParams(lpWrapperSocial);

		// facebook
		imgFaceBook = new ImageView(context);
		imgFaceBook.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgFaceBook, daoManager, "com_torderio_btn_facebook.png");
		// Width 0 with weight 1.0 splits the row into three equal parts. Facebook has a right
		// margin, Google margins on both sides and Twitter a left margin, so each gap between
		// icons is 2 * padding and the outer edges line up with the buttons above.
		LinearLayout.LayoutParams lpFaceBook = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT, 1.0f);
		lpFaceBook.setMargins(0, 0, padding, 0);
		imgFaceBook.setLayoutParams(lpFaceBook);
		imgFaceBook.setClickable(true);
		imgFaceBook.setOnClickListener(this);
		imgFaceBook.setOnTouchListener(this);

		// google
		imgGoogle = new ImageView(context);
		imgGoogle.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgGoogle, daoManager, "com_torderio_btn_google.png");
		LinearLayout.LayoutParams lpGoogle = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT, 1.0f);
		lpGoogle.setMargins(padding, 0, padding, 0);
		imgGoogle.setLayoutParams(lpGoogle);
		imgGoogle.setClickable(true);
		imgGoogle.setOnClickListener(this);
		imgGoogle.setOnTouchListener(this);

		// twitter
		imgTwitter = new ImageView(context);
		imgTwitter.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgTwitter, daoManager, "com_torderio_btn_twitter.png");
		LinearLayout.LayoutParams lpTwitter = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT, 1.0f);
		lpTwitter.setMargins(padding, 0, 0, 0);
		imgTwitter.setLayoutParams(lpTwitter);
		imgTwitter.setClickable(true);
		imgTwitter.setOnClickListener(this);
		imgTwitter.setOnTouchListener(this);

		// Order of addView sets the left-to-right order of the icons: Facebook, Google, Twitter.
		layoutWrapperSocial.addView(imgFaceBook);
		layoutWrapperSocial.addView(imgGoogle);
		layoutWrapperSocial.addView(imgTwitter);

		// line
		View line1 = new View(context);
		ResourceUtil.setViewId(line1);
		line1.setBackgroundColor(Color.parseColor("#8e8e93"));
		RelativeLayout.LayoutParams lpLine1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine1.setMargins(0, padding, 0, 0);
		lpLine1.addRule(RelativeLayout.BELOW, layoutWrapperSocial.getId());
		line1.setLayoutParams(lpLine1);

		// wrapper action
		LinearLayout layoutWrapperAction = new LinearLayout(context);
		ResourceUtil.setViewId(layoutWrapperAction);
		layoutWrapperAction.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lpWrapperAction = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		lpWrapperAction.addRule(RelativeLayout.BELOW, line1.getId());
		layoutWrapperAction.setLayoutParams(lpWrapperAction);

		// sign up
		btnSignUp = new Button(context);
		btnSignUp.setText(daoManager.getStringByKey("sign_up", language));
		btnSignUp.setTextColor(Color.parseColor("#8e8e93"));
		btnSignUp.setTextSize(14);
		LinearLayout.LayoutParams lpSignUp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		btnSignUp.setLayoutParams(lpSignUp);
		ResourceUtil.setViewBackground(btnSignUp, ResourceUtil.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));
		btnSignUp.setOnClickListener(this);

		// line 2
		View line2 = new View(context);
		line2.setBackgroundColor(Color.parseColor("#8e8e93"));
		// One-dp vertical divider between the two bottom buttons, as tall as the row.
		line2.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 1), LinearLayout.LayoutParams.FILL_PARENT));

		// forgot
		btnForgot = new Button(context);
		btnForgot.setText(daoManager.getStringByKey("forgot", language));
		btnForgot.setTextColor(Color.parseColor("#8e8e93"));
		btnForgot.setTextSize(14);
		LinearLayout.LayoutParams lpForgot = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		btnForgot.setLayoutParams(lpForgot);
		ResourceUtil.setViewBackground(btnForgot, ResourceUtil.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));
		btnForgot.setOnClickListener(this);

		layoutWrapperAction.addView(btnSignUp);
		layoutWrapperAction.addView(line2);
		layoutWrapperAction.addView(btnForgot);

		// In a RelativeLayout the BELOW rules decide the position, not the order of addView.
		root.addView(btnTordeRioLogin);
		root.addView(btnQuickLogin);
		root.addView(layoutWrapperSocial);
		root.addView(line1);
		root.addView(layoutWrapperAction);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sends a screen view each time the dialog's view is created.
		ws.sendGaScreenView("login_with_torderio");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved here, before any Google step turns rotation on, so the original setting can be put
		// back later.
		rotationStatus = getRotationStatus();

		// Makes the Facebook SDK include access tokens in its log output.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();
		if (session == null) {
			TordeRioLog.d("Session null");
			// A session from saved state is restored with statusCallback attached; when nothing
			// can be restored a new, unopened session is used.
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
			}

			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		} else {
			TordeRioLog.d("Session not null");
			// An open session left over from before is closed with its token cleared and replaced
			// by a new one, so tapping Facebook always goes through login again. A closed session
			// is kept as it is, and onClick takes the openActiveSession path for it.
			if (!session.isClosed()) {
				TordeRioLog.d("fb logout");
				session.closeAndClearTokenInformation();
				Session newSession = new Session(getActivity());
				Session.setActiveSession(newSession);
			}
		}
	}

	/**
	 * Writes the system-wide auto-rotation setting (1 on, 0 off) for the whole device, not only
	 * for this dialog. Writing system settings needs the platform's WRITE_SETTINGS permission.
	 */
	public void setAutoOrientationEnabled(boolean enable) {
		android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
	}

	/**
	 * Returns 0 when the setting has never been stored.
	 */
	public int getRotationStatus() {
		return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	/**
	 * Attached in onStart and removed in onStop, and also passed to restoreSession, openForRead
	 * and openActiveSession. Only the opened state leads to a server request; every other state is
	 * logged and left alone.
	 */
	private StatusCallback statusCallback = new StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception execption) {
			TordeRioLog.i(context, "Facebook Session status callback");
			TordeRioLog.d("FB Status " + state.name());
			if (state.isOpened()) {
				facebookAccessToken = session.getAccessToken();
				TordeRioLog.d("FB Token received");

				// request torderio
				progress = new TordeRioProgress(getActivity());
				progress.show();
				try {
					ws.loginFaceBook(TAG, facebookAccessToken, facebookListener, facebookErrorListener);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The answer to Google's consent screen asks for the token again, or ends the Google login
		// when the user declined. Every result is also forwarded to the Facebook session, so it can
		// finish opening and call statusCallback.
		if (requestCode == AMCALLBACK_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				AccountManager accountManager = AccountManager.get(getActivity());
				// Asks for the token again for the account chosen earlier, now that the user has
				// answered; AMCallback handles this second answer just like the first.
				accountManager.getAuthToken(Util.getAccounts(accountManager)[indexAccount], GOOGLE_SCOPE, new Bundle(), getActivity(),
						new AMCallback(), new Handler());
			} else {
				// The user declined consent: dismiss the progress shown when OK was tapped and
				// restore the saved rotation setting.
				progress.dismiss();
				setAutoOrientationEnabled(rotationStatus == 1);
			}
		}
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// statusCallback is only attached while the fragment is started; onStop removes it again,
		// so session changes during that time do not reach it.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the Facebook session so onCreate can restore it after the fragment is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Closing the dialog any way other than through sign-up finishes the activity through the
		// event bus.
		if (!isPressSignUp) {
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnTordeRioLogin) {
			// The login screen is opened on top, and this dialog is not dismissed.
			Intent login = new Intent(context, LoginActivity.class);
			startActivity(login);
			ws.sendGaEventLogin("login_torderio");
		} else if (v == btnQuickLogin) {
			try {
				// progress is dismissed by quickListener or quickErrorListener.
				progress = new TordeRioProgress(context);
				progress.show();
				ws.quickLogin(TAG, quickListener, quickErrorListener);
				ws.sendGaEventLogin("login_torderio");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (v == btnSignUp) {
			// Must be set before dismiss(), since dismiss() runs onDismiss, which reads this flag.
			isPressSignUp = true;
			dismiss();
			// A REGISTER_1 fragment that is still present is removed in the same transaction, and
			// the new one is shown under that tag and put on the back stack.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("REGISTER_1");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack("REGISTER_1");
			RegisterStep1Fragment.newInstance().show(ft, "REGISTER_1");
		} else if (v == btnForgot) {
			ws.sendGaEventLogin("forgot_password");
			// Opens the password recovery page in an outside browser.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://id.example/forgot_password"));
			startActivity(intent);
		} else if (v == imgFaceBook) {
			ws.sendGaEventLogin("login_facebook");
			Session session = Session.getActiveSession();

			// A new session that is neither opened nor closed is opened here with the email
			// permission and statusCallback. An opened or closed session instead goes through
			// openActiveSession with the login UI allowed.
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
			// Rotation, the account picker and the token request all start from
			// showChooseGoogleAccount.
			showChooseGoogleAccount();
		} else if (v == imgTwitter) {
			ws.sendGaEventLogin("login_twitter");
			// Each tap runs a new request-token task; an AsyncTask can only be executed once.
			new TwitterRequestTokenTask().execute();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dims the view to 70% on touch down and restores full alpha on touch up. Returning false
		// leaves the event unconsumed, so the click listener still receives it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			com.ralbetec.nineoldandroids.view.ViewHelper.setAlpha(v, 0.7f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			com.ralbetec.nineoldandroids.view.ViewHelper.setAlpha(v, 1);
		}
		return false;
	}

	private void showChooseGoogleAccount() {
		// Auto-rotation stays on while the account picker and any consent screen are shown. Closing
		// the picker, OK with no account and AMCallback's token branch put back the value saved in
		// rotationStatus.
		setAutoOrientationEnabled(true);
		final AccountManager accountManager = AccountManager.get(getActivity());
		// The picker and the OK button both use this one array, so indexAccount always points into
		// it.
		final Account[] accounts = Util.getAccounts(accountManager);
		String[] accountName = Util.getAccountNames(accounts);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The list opens with the first row checked, so indexAccount starts at 0. It changes when a
		// row is tapped, and the OK button reads it.
		indexAccount = 0;
		builder.setTitle(daoManager.getStringByKey("choose_google_account", language))
				.setSingleChoiceItems(accountName, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						indexAccount = id;
					}
				}).setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setAutoOrientationEnabled(rotationStatus == 1);
						builder.create().dismiss();
					}
				}).setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no Google accounts on the device, OK only restores rotation and
						// returns; no progress is shown.
						if (accounts.length == 0) {
							setAutoOrientationEnabled(rotationStatus == 1);
							return;
						}
						Bundle options = new Bundle();
						// Dismissed later by ggAPIErrorListener, googleListener,
						// googleErrorListener, or by onActivityResult when consent is declined.
						progress = new TordeRioProgress(getActivity());
						progress.show();

						accountManager.getAuthToken(accounts[indexAccount], GOOGLE_SCOPE, options,
								getActivity(), new AMCallback(), new Handler());
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setAutoOrientationEnabled(rotationStatus == 1);
					}
				}).create().show();

	}

	/**
	 * Handles the account manager's answer on the Handler passed with the request. An answer that
	 * carries an intent needs the user's input, and that intent is started for a result handled by
	 * onActivityResult; otherwise the bundle holds the token.
	 */
	private class AMCallback implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Bundle bundle;

				Intent intent = (Intent) result.getResult().get(AccountManager.KEY_INTENT);
				if (intent != null) {
					// User input required
					startActivityForResult(intent, AMCALLBACK_REQUEST_CODE);
				} else {
					bundle = result.getResult();
					// Rotation is restored as soon as the token arrives, before the network steps
					// run.
					setAutoOrientationEnabled(rotationStatus == 1);
					googleAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					TordeRioLog.d("GG Token received");
					// The token is first checked with a Google API request; ggAPIListener then
					// starts the server login with the same token.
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

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showDialogTwitter(String url) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		WebView wv = new WebView(context);
		wv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// getQueryParameter returns null when the parameter is absent, so pages without a
				// verifier keep loading normally.
				String oAuthVerifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

				if (oAuthVerifier != null) {
					view.stopLoading();
					// The full URL is passed on, because the task checks its prefix against
					// TWITTER_CALLBACK_URL before reading the verifier.
					new TwitterGetAccessTokenTask().execute(url);
					dialog.dismiss();
				}

				// Returning false lets the WebView load every URL itself, including ones that
				// carry the verifier.
				return false;
			}
		});
		// JavaScript is switched on for the Twitter login page shown in the WebView.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		// Skips the cache, so each login page is fetched fresh from the network.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.loadUrl(url);

		layout.addView(wv);

		dialog.setContentView(layout);
		dialog.show();
	}

	/******************* NETWORK *********************/
	private static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	/**
	 * Sent as the callback with the request token, and used again as the prefix that
	 * TwitterGetAccessTokenTask requires.
	 */
	private static final String TWITTER_CALLBACK_URL = "ralbetec://torderio";

	/**
	 * Counts as success only when status is true and error_code is 0. The user sits in the first
	 * element of the data array, with a nested token object holding the access token, refresh
	 * token and expiry. The user is saved as a quick login, and only the finish event is posted:
	 * no chat service start and no welcome event.
	 */
	private Listener<JSONObject> quickListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "quick login request success");
			TordeRioLog.d(response.toString());
			progress.dismiss();

			// Missing fields fall back to the defaults, so a response without status counts as
			// failure and one without error_code counts as having none.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "error_code", 0);

			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_quick_success");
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

				EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
			} else {
				ws.sendGaEventLogin("login_quick_error");
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
				toast.show();
			}
		}
	};

	/**
	 * Network-level failure of the quick login: the progress is dismissed and the same "can't
	 * connect" message is shown as for a rejected response.
	 */
	private ErrorListener quickErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "quick login request error");
			error.printStackTrace();
			progress.dismiss();
			ws.sendGaEventLogin("login_quick_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * The Google API response is only logged; any success goes on to the server login with the
	 * stored token. progress stays shown until googleListener or googleErrorListener dismisses it.
	 */
	private Listener<JSONObject> ggAPIListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "GoogleAPI request success");
			TordeRioLog.d(response.toString());
			try {
				ws.loginGoogle(TAG, googleAccessToken, googleListener, googleErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	private ErrorListener ggAPIErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "GoogleAPI request error");
			error.printStackTrace();
			// Ends the Google flow here, so the progress shown when OK was tapped is dismissed.
			progress.dismiss();
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Logs success or failure for analytics, then leaves the actual result, saving the user or
	 * showing the error, to parserResponse.
	 */
	private Listener<JSONObject> googleListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Google login request success");
			TordeRioLog.d(response.toString());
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

	/**
	 * Network-level failure of the server login for Google; nothing is saved.
	 */
	private ErrorListener googleErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Google login request error");
			error.printStackTrace();
			progress.dismiss();
			ws.sendGaEventLogin("login_google_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Same shape as googleListener: dismiss the progress, log the outcome for analytics, then let
	 * parserResponse act on the response.
	 */
	private Listener<JSONObject> facebookListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Facebook login request success");
			TordeRioLog.d(response.toString());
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

	private ErrorListener facebookErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Facebook login request error");
			error.printStackTrace();
			progress.dismiss();
			ws.sendGaEventLogin("login_facebook_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Same shape as the other social listeners; the progress it dismisses was created in
	 * TwitterGetAccessTokenTask.onPostExecute.
	 */
	private Listener<JSONObject> twitterListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Twitter login request success");
			TordeRioLog.d(response.toString());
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

	private ErrorListener twitterErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Twitter login request error");
			error.printStackTrace();
			progress.dismiss();
			ws.sendGaEventLogin("login_twitter_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	/**
	 * Handles the shared response shape of the Facebook, Google and Twitter logins. Success needs
	 * status true and errorCode 0; otherwise the server's error text is shown, or "Error" when it
	 * is absent. On success the full response goes to session.tordeRio, and any ralbetec object goes
	 * to the old SDK session file.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		// This message is used only on failure; for example {"status":false,"error":"Bad token"}
		// shows "Bad token", and without an error field "Error" is shown.
		String message = JSONUtil.getString(response, "error", "Error");

		if (status && errorCode == 0) {
			// The whole response is written to the app's session file before any field is read
			// from it.
			Util.writeToFile(context.getPackageName(), response.toString(), "session.tordeRio");
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");

			// The check with has() writes the old SDK session file only when data contains a
			// ralbetec object.
			if (jsoData.has("ralbetec")) {
				JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData, "ralbetec");
				Util.writeToOldFile(jsoRalbetec.toString(), StorageUtil.OLD_SDK_SESSION_FILE);
			}

			// These fields use the keys userId, fullname and avatar inside data.torderio, which
			// differ from the user_id and username keys that the quick login reads.
			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");

			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token", ""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			// Marks the saved user as a full login, not a quick one.
			pref.setQuick(false);

			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio, "subscription");
			JSONUtil.getString(jsoSubscription, "host", "");
			JSONUtil.getInt(jsoSubscription, "port", 0);
			JSONUtil.getString(jsoSubscription, "encrypt", "");
			JSONUtil.getString(jsoSubscription, "clientId", "");
			JSONUtil.getString(jsoSubscription, "publicKey", "");

			// The chat service is started after the prefs are saved. The welcome event reads the
			// name and avatar back from pref and is posted before the finish event.
			context.startService(new Intent(context, ChatService.class));
			EventBus.getDefault().post(new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}

	/**
	 * Gets a Twitter request token off the UI thread. Only doInBackground runs in the background;
	 * onPreExecute and onPostExecute run on the UI thread, where the progress dialog and the
	 * WebView dialog are shown.
	 */
	private class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
		/**
		 * Kept separate from the shared progress field, so this task's own dialog is dismissed on
		 * its own.
		 */
		private TordeRioProgress twProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			twProgress = new TordeRioProgress(getActivity());
			twProgress.show();
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
			RequestToken rt = null;
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				// The consumer key and secret come from Util, and the client built from them is
				// stored in the twitter field for the access-token step.
				builder.setOAuthConsumerKey(Util.getTwitterConsumerKey(context));
				builder.setOAuthConsumerSecret(Util.getTwitterAPIConsumerSecret(context));
				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				twitter = factory.getInstance();

				rt = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return rt;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			super.onPostExecute(result);
			// Stored even when null; the next task then fails its exchange, which never starts
			// because no dialog is shown in that case.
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
	 * Swaps the verifier URL for an access token off the UI thread, using the twitter and
	 * requestToken fields set by TwitterRequestTokenTask. On success it shows progress and sends
	 * the token and secret to ws.loginTwitter; a null result only shows the "can't connect to
	 * Twitter" message.
	 */
	private class TwitterGetAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AccessToken doInBackground(String... url) {
			// Only the first URL argument is read; execute is always called here with exactly one
			// URL.
			Uri uri = Uri.parse(url[0]);
			AccessToken accessToken = null;

			if (uri != null) {
				try {
					// A URL that does not begin with the callback URL is not exchanged, so the
					// task returns null and onPostExecute shows the error message.
					if (uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
						String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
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
			if (result == null) {
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language));
				toast.show();
				return;
			}
			try {
				progress = new TordeRioProgress(context);
				progress.show();
				ws.loginTwitter(TAG, result.getToken(), result.getTokenSecret(), twitterListener, twitterErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
