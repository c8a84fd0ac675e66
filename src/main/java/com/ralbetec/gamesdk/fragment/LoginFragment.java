/*
 * Builds and runs the SDK login screen. It offers username/password login, quick login,
 * forgot-password, Google, Facebook and Twitter, chosen by the method names in the fragment
 * arguments, plus a language spinner that restarts the host activity. initVariables must load
 * preferences, language, network helper and the method list before onCreateView reads them, and
 * initActions then attaches validators to the created views. Backend logins go through
 * loginSuccess or quickLoginSuccess and loginError, which dismiss the shared progress dialog, save
 * the session to preferences and a session.sdk file, broadcast the outcome, and then finish the
 * activity or show the first-login update dialog.
 */
package com.ralbetec.gamesdk.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionDefaultAudience;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDK;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPaymentException;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.RalbetecVolley;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.Validate;
import com.ralbetec.gamesdk.validator.validator.NotEmptyValidator;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.AppMsg;
import com.ralbetec.gamesdk.widget.RalbetecButton;
import com.ralbetec.gamesdk.widget.RalbetecEditText;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.support.v4.app.DialogFragment;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the login, quick-login, forgot, Google and Twitter buttons, as item
 * listener for the language spinner, and as touch listener that tints the social buttons while
 * pressed.
 */
public class LoginFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {
	
	private String apiKey;
	private String sandboxApiKey;
	private String gaId;
	private RalbetecPreferenceHelper preferenceHelper;
	private Form form;
	private RalbetecEditText editUsername;
	private EditText editPassword;
	private RalbetecButton btnLogin;
	private RalbetecButton btnQuickLogin;
	private ImageButton btnLoginGoogle;
	private ImageButton btnLoginFacebook;
	private ImageButton btnLoginTwitter;
	private RalbetecButton btnForgot;
	private String lang;
	private RalbetecDatabaseHelper db;
	private RalbetecTextView textVersion;
	/**
	 * Progress dialog shown while a request runs. The Google and Facebook flows replace it with a
	 * new instance, and the response listeners read this field when they fire, so they dismiss
	 * whichever instance is current.
	 */
	private ProgressDialog dialog;
	/**
	 * Login method names from the fragment arguments. They decide which buttons appear and whether
	 * the Facebook lifecycle hooks run.
	 */
	private ArrayList<String> loginMethods;
	private AlertDialog alert;
	private RalbetecNetworkHelper nwHelper;
	/**
	 * Set by OnTokenAcquired and read later by callGoogleApiSuccess, carrying the token between
	 * the two asynchronous steps.
	 */
	private String googleToken;
	private String facebookAppId;
	/**
	 * Compared with the SDK's native-Facebook constant to select the session-library flow; any
	 * other value uses the web dialog.
	 */
	private int loginFacebookType;
	/**
	 * A single callback instance is shared by the onStart/onStop registration and by every open
	 * request, so onStop removes the same object onStart added.
	 */
	private Session.StatusCallback callback = new FacebookSessionStatusCallback();
	/**
	 * Only email is requested. The status callback asks for it again when an opened session lacks
	 * it.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email");
	private String countryCode;
	/**
	 * The host activity, cast in onAttach; Twitter taps are handed to it.
	 */
	private TwitterLoginCallback twitterCallback;
	private String twitterConsumerKey;
	private String twitterConsumerSecret;
	
	private AccountManager mAccountManager;
	/**
	 * System auto-rotate value captured at init (1 on, 0 off or unset) and written back after the
	 * Google account flow.
	 */
	private int rotationStatus;
	private RalbetecLogger logger;
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_fragment_login, null);
		editUsername = (RalbetecEditText) mParent.findViewById(R.id.com_ralbetec_edit_username);
		editPassword = (EditText) mParent.findViewById(R.id.com_ralbetec_edit_password);
		editPassword.setTypeface(Util.fileStreamTypeface(mContext, R.raw.roboto_light));
		btnLogin = (RalbetecButton) mParent.findViewById(R.id.com_ralbetec_btn_login);
		btnQuickLogin = (RalbetecButton) mParent.findViewById(R.id.com_ralbetec_btn_quick_login);
		btnLoginGoogle = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_google);
		btnLoginFacebook = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_facebook);
		btnLoginTwitter = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_twitter);
		btnForgot = (RalbetecButton) mParent.findViewById(R.id.com_ralbetec_btn_forgot);
		textVersion = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_version);
		textVersion.setText("v1.3.0");

		// Forgot is wired regardless of the method list, unlike the social buttons below.
		btnForgot.setOnClickListener(this);
		
		// Labels come from Util.getTextString with the stored language and the database helper, so
		// they follow the language kept in preferences.
		editUsername.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_user, db));
		editPassword.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_password, db));
		btnLogin.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_login, db));
		btnQuickLogin.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_quick_login, db));
		btnForgot.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_forget_pass, db));
		
		Spinner spnLang = (Spinner) mParent.findViewById(R.id.com_ralbetec_spn_lang);
		ArrayAdapter<String> langArrayAdapter;
		// Country code id selects the alternate language list, whose second entry maps to in
		// inside onItemSelected; other countries get the list whose second entry maps to vi.
		if (countryCode.equalsIgnoreCase("id")) {
			langArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.com_ralbetec_simple_spinner_item, getResources().getStringArray(R.array.com_ralbetec_lang_id));
		}
		else {
			langArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.com_ralbetec_simple_spinner_item, getResources().getStringArray(R.array.com_ralbetec_lang));
		}
		langArrayAdapter.setDropDownViewResource(R.layout.com_ralbetec_simple_spinner_dropdown_item);
		spnLang.setAdapter(langArrayAdapter);
		// Only en maps to index 0; any other stored language, including vi and in, selects index
		// 1. The spinner still reports this selection once laid out, which is why onItemSelected
		// ignores the index of the current language.
		if (lang.equalsIgnoreCase("en")) {
			spnLang.setSelection(0);
		}
		else {
			spnLang.setSelection(1);
		}
		spnLang.setOnItemSelectedListener(this);
		
		// A button whose method is absent keeps the visibility given by the layout.
		if (loginMethods.contains("LOGIN_RALBETEC")) {
			btnLogin.setVisibility(View.VISIBLE);
		}

		if (loginMethods.contains("LOGIN_FAST")) {
			btnQuickLogin.setVisibility(View.VISIBLE);
		}

		if (loginMethods.contains("LOGIN_SOCIAL")) {
			btnLoginGoogle.setVisibility(View.VISIBLE);
			btnLoginFacebook.setVisibility(View.VISIBLE);
			btnLoginTwitter.setVisibility(View.VISIBLE);
			
			btnLoginGoogle.setOnClickListener(this);
			btnLoginTwitter.setOnTouchListener(this);
			btnLoginFacebook.setOnTouchListener(this);
			btnLoginGoogle.setOnTouchListener(this);
			
			// Twitter gets a click handler only when both consumer key and secret are configured;
			// otherwise the button is shown but a tap does nothing.
			if (!TextUtils.isEmpty(twitterConsumerKey) && !TextUtils.isEmpty(twitterConsumerSecret)) {
				btnLoginTwitter.setOnClickListener(this);
			}
			
			// Native mode sets up the session and lets updateLoginState assign the Facebook click
			// handler. Web mode opens the login dialog on every tap.
			if (loginFacebookType == RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE) {
				loginFacebookNative(savedInstanceState);
			}
			else {
				btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						loginFacebookWeb();
					}
				});
			}
		} else {
			btnLoginGoogle.setVisibility(View.GONE);
			btnLoginFacebook.setVisibility(View.GONE);
			btnLoginTwitter.setVisibility(View.GONE);
		}
		
		// Set whether or not the method list made these buttons visible.
		btnLogin.setOnClickListener(this);
		btnQuickLogin.setOnClickListener(this);

		return mParent;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TwitterLoginCallback; otherwise this cast throws
		// ClassCastException at attach time.
		twitterCallback = (TwitterLoginCallback) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Uses the same conditions as the native setup in onCreateView and loginFacebookNative, so
		// an active session exists when the callback is added; onStop mirrors this exactly.
		if (loginMethods.contains("LOGIN_SOCIAL") && loginFacebookType == RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE && !TextUtils.isEmpty(facebookAppId)) {
			Session.getActiveSession().addCallback(callback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (loginMethods.contains("LOGIN_SOCIAL") && loginFacebookType == RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE && !TextUtils.isEmpty(facebookAppId)) {
			Session.getActiveSession().removeCallback(callback);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards activity results to the Facebook session so a native login started from this
		// fragment can complete.
		if (loginMethods.contains("LOGIN_SOCIAL") && !TextUtils.isEmpty(facebookAppId) && loginFacebookType == RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE && Session.getActiveSession() != null) {
			// for facebook
			Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the active session in the state bundle so loginFacebookNative can restore it with
		// Session.restoreSession after recreation.
		if (loginMethods.contains("LOGIN_SOCIAL") && !TextUtils.isEmpty(facebookAppId)) {
			// for facebook
			Session session = Session.getActiveSession();
			Session.saveSession(session, outState);
		}
	}

	/**
	 * Loads everything onCreateView reads (lang, db, countryCode, loginMethods), so it must run
	 * before the view is built. The preference helper is set up first because the API keys,
	 * language and country code come from it, and the network helper needs both keys.
	 */
	@Override
	protected void initVariables() {
		logger = new RalbetecLogger(mContext);
		
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);
		loginFacebookType = preferenceHelper.getLoginFacebookType();
		apiKey = preferenceHelper.getApiKey();
		sandboxApiKey = preferenceHelper.getSandboxApiKey();
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);
		lang = preferenceHelper.getLang();
		countryCode = preferenceHelper.getCountryCode();
		// Bound to the language read just above; every getTextString call passes it to get
		// localized text.
		db = new RalbetecDatabaseHelper(mContext, lang);
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loging_in, db));
		
		// Precondition: the arguments must carry a string list under this key, because later code
		// calls contains on it without a null check.
		loginMethods = getArguments().getStringArrayList("com.ralbetec.gamesdk.login.methods");
		
		Util.setLanguage(mContext, lang);
		
		gaId = preferenceHelper.getGaId();
		
		mAccountManager = AccountManager.get(mContext);
		facebookAppId = Util.getFacebookAppId(mContext);
		
		twitterConsumerKey = Util.getTwitterConsumerKey(mContext);
		twitterConsumerSecret = Util.getTwitterConsumerSecret(mContext);
		
		// Captured once here so the Google flow can put the device's auto-rotate setting back
		// after forcing it on.
		rotationStatus = getRotationStatus();
	}
	
	/**
	 * Builds a form that requires non-empty username and password, over the views from
	 * onCreateView, so those fields must already exist. When a tracking id is stored, it also
	 * reports the host activity's simple class name as a screen view.
	 */
	@Override
	protected void initActions() {
		form = new Form();
		Validate usernameValid = new Validate(editUsername);
		usernameValid.addValidator(new NotEmptyValidator(mContext, lang));
		Validate passwordValid = new Validate(editPassword);
		passwordValid.addValidator(new NotEmptyValidator(mContext, lang));
		
		form.addValidates(usernameValid);
		form.addValidates(passwordValid);

		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, getActivity().getClass().getSimpleName());
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Username/password login reaches the backend only after both fields pass validation. The
		// success listener tags the session with the SDK's own login type.
		if (id == R.id.com_ralbetec_btn_login) {
			if (form.validate()) {
				dialog.show();
				nwHelper.login(editUsername.getText().toString(), editPassword.getText().toString(),  
						loginSuccess("ralbetec"), loginError());
				
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Normal login");
				}
			}
		} else if (id == R.id.com_ralbetec_btn_quick_login) {
			// Quick login takes no input; its listener handles one or several accounts in the
			// response.
			dialog.show();
			nwHelper.quickLogin(quickLoginSuccess(), loginError());
			
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaEvent(gaId, "Quick login");
			}

		} else if (id == R.id.com_ralbetec_btn_forgot) {
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaEvent(gaId, "Forgot password");
			}
			
			// Opens the forgot-password page in whichever app handles VIEW intents.
			Intent forgot = new Intent(Intent.ACTION_VIEW);
			forgot.setData(Uri.parse("https://id.sdkvendor.example/forgot_password"));
			startActivity(forgot);
		} else if (id == R.id.com_ralbetec_btn_google) {
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaEvent(gaId, "Google login");
			}
			
			// Turns system auto-rotate on for the chooser and consent steps. OnTokenAcquired and
			// onCancelLoginGoogleListener restore rotationStatus afterwards.
			setAutoOrientationEnabled(true);
			
			// Names are shown in a chooser and the chosen index picks the matching Account from
			// accs, so both arrays must stay in the same order.
			final Account[] accs = Util.getAccounts(mAccountManager);
			String[] accounts = Util.getAccountNames(accs);
			
			AlertDialogManager.showDialogWithItems(
					mContext, 
					Util.getTextString(mContext, lang, R.string.com_ralbetec_choose_google_account, db), 
					accounts, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							// A fresh progress dialog replaces the field that the response
							// listeners will dismiss.
							dialog = new ProgressDialog(mContext);
							dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loging_in, db));
							dialog.show();
							
							Bundle options = new Bundle();
							// Requests an OAuth2 token with the email and profile scopes; the
							// result is delivered to OnTokenAcquired through a Handler on the
							// current thread.
							mAccountManager.getAuthToken(
									accs[which], //Account
									"oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", 
									options,
									getActivity(),
									new OnTokenAcquired(),
									new Handler());
						}
					}, 
					onCancelLoginGoogleListener);
		} else if (id == R.id.com_ralbetec_btn_twitter) {
			// Twitter login is delegated entirely to the host activity.
			twitterCallback.onTwitterLoginClick();
		}
	}
	
	/**
	 * Writes the system-wide auto-rotate setting: 1 for on, 0 for off.
	 */
	public void setAutoOrientationEnabled(boolean enabled) {
		Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}
	
	/**
	 * Reads the same setting, returning 0 when it has no value.
	 */
	public int getRotationStatus() {
		return Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}
	
	/**
	 * Builds the listener shared by username/password, Facebook and Google logins; loginType is
	 * stored on the parsed session and decides whether an open Facebook session is closed. Success
	 * requires status true and error_code 0. For example, status true with error_code 5 goes to
	 * the failure branch and shows the server message.
	 */
	private Response.Listener<JSONObject> loginSuccess(final String loginType) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errCode = response.getInt("error_code");
					int firstLogin = 0;
					// first_login is optional here and defaults to 0, which makes a successful
					// login finish the activity.
					if (response.has("first_login")) {
						firstLogin = response.getInt("first_login");
					}
					
					if (status && errCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login success");
						}
						
						RalbetecSession session = JsonUtil.parseLogin(response);
						session.loginType = loginType;
						preferenceHelper.saveSession(session);
						// Besides preferences, the session is also serialised to a session.sdk
						// file under the package name.
						Util.writeToFile(JsonUtil.createJsonStringFromUser(session), mContext.getPackageName(), "session.sdk");
						
						Session fbSession = Session.getActiveSession();
						// A non-Facebook login closes any open Facebook session and clears its
						// token; a Facebook login keeps its session.
						if (fbSession != null && fbSession.isOpened() && !"facebook".equals(loginType)) {
							fbSession.closeAndClearTokenInformation();
						}
						
						// setPackage limits the success broadcast to receivers in this app; the
						// parcelled session travels under the user key.
						Intent broadcast = new Intent("com.ralbetec.login.success");
						broadcast.setPackage(mContext.getPackageName());
						Bundle bundle = new Bundle();
						bundle.putParcelable("com.ralbetec.gamesdk.user", session);
						broadcast.putExtras(bundle);
						mContext.sendBroadcast(broadcast);
						
						// first_login 1 keeps the activity open and shows the update dialog; any
						// other value finishes the host activity.
						if (firstLogin == 1) {
							showDialog(session);
						} else {
							getActivity().finish();
						}
					} else {
						// This failure broadcast uses the facebook.fail action for every login
						// type that reaches this listener, carrying the server message.
						String error = response.getString("message");
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login error " + error);
						}
						
						
						ErrorNotifier.showToastError(mContext, error);
						
						Intent broadcast = new Intent("com.ralbetec.login.facebook.fail");
						broadcast.putExtra("error", error);
						mContext.sendBroadcast(broadcast);
					}
				} catch (JSONException e) {
					// Missing or mistyped fields land here: no toast is shown, only a fail
					// broadcast carrying the generic error string from resources.
					e.printStackTrace();
					Intent broadcast = new Intent("com.ralbetec.login.facebook.fail");
					broadcast.putExtra("error", getString(R.string.com_ralbetec_payment_error));
					mContext.sendBroadcast(broadcast);
				}
			}
		};
	}
	
	/**
	 * Handles network-level failures: dismisses the current dialog, shows the localized generic
	 * error, and sends the same fail broadcast as a rejected login.
	 */
	private Response.ErrorListener loginError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ErrorNotifier.showToastError(
						mContext, 
						Util.getTextString(mContext, lang, 
								R.string.com_ralbetec_payment_error, db));
				
				Intent broadcast = new Intent("com.ralbetec.login.facebook.fail");
				broadcast.putExtra("error", getString(R.string.com_ralbetec_payment_error));
				mContext.sendBroadcast(broadcast);
			}
		};
	}
	
	/**
	 * Unlike loginSuccess, first_login is read with getInt here, so a response without it throws
	 * JSONException and handling stops at the stack trace.
	 */
	private Response.Listener<JSONObject> quickLoginSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errCode = response.getInt("error_code");
					int firstLogin = response.getInt("first_login");
					if (status && errCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Quick login success");
						}
						
						// Turns the response into candidate sessions. Exactly one is used
						// directly; zero or several open the selection dialog.
						List<RalbetecSession> listUser = JsonUtil.parseCheckDevice(response);	
						
						if (listUser.size() == 1) {
							RalbetecSession session = listUser.get(0);
							preferenceHelper.saveSession(session);
							String name = session.username;
							Util.writeToFile(JsonUtil.createJsonStringFromUser(session), mContext.getPackageName(), "session.sdk");
							
							// The welcome-back text is formatted with the username and skipped
							// when the name is empty; its click handler does nothing.
							if (!TextUtils.isEmpty(name)) {
								AppMsg.makeText(
										getActivity(),
										String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_welcome_back_msg, db), name),
										AppMsg.STYLE_INFO_TRANS, 
										new View.OnClickListener() {
											@Override
											public void onClick(View view) {
											}
										})
										.setLayoutGravity(Gravity.CENTER_HORIZONTAL)
										.show();
							}
							
							Intent broadcast = new Intent("com.ralbetec.login.success");
							broadcast.setPackage(mContext.getPackageName());
							Bundle bundle = new Bundle();
							bundle.putParcelable("com.ralbetec.gamesdk.user", session);
							broadcast.putExtras(bundle);
							mContext.sendBroadcast(broadcast);
							
							if (firstLogin == 1) {
								showDialog(session);
							} else {
								getActivity().finish();
							}
						} else {
							// alert is kept in a field so the item handler below can dismiss the
							// dialog after a choice.
							alert = AlertDialogManager.showUserSelectionDialog(
									mContext, 
									loginMethods, 
									false, 
									listUser, 
									nwHelper, 
									new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> adapterView,
												View view, int position, long id) {
											
											// A chosen account is saved and broadcast as in the
											// single-account case, but this handler always
											// finishes the activity without checking first_login.
											RalbetecSession session = (RalbetecSession) adapterView.getItemAtPosition(position);
											preferenceHelper.saveSession(session);
											String name = session.username;
											
											Util.writeToFile(JsonUtil.createJsonStringFromUser(session), mContext.getPackageName(), "session.sdk");
											
											if (!TextUtils.isEmpty(name)) {
												AppMsg.makeText(
														getActivity(),
														String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_welcome_back_msg, db), name),
														AppMsg.STYLE_INFO_TRANS, 
														new View.OnClickListener() {
															
															@Override
															public void onClick(View view) {
															}
														})
														.setLayoutGravity(Gravity.CENTER_HORIZONTAL)
														.show();
											}
											
											Intent broadcast = new Intent("com.ralbetec.login.success");
											broadcast.setPackage(mContext.getPackageName());
											Bundle bundle = new Bundle();
											bundle.putParcelable("com.ralbetec.gamesdk.user", session);
											broadcast.putExtras(bundle);
											mContext.sendBroadcast(broadcast);
											
											alert.dismiss();
											getActivity().finish();
										}
									});
						}
					} else {
						// A rejected quick login only shows the server message; no broadcast is
						// sent.
						String errMsg = response.getString("message");
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Login error " + errMsg);
						}
						
						ErrorNotifier.showToastError(mContext, errMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Ignores the index that matches the stored language, which also absorbs the spinner's initial
	 * event; for example, lang vi with position 1 returns at once. Otherwise it stores the new
	 * language and restarts the activity with its own intent, so every label is rebuilt.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (TextUtils.equals(lang, "en") && position == 0) {
			return;
		} 
		else if (TextUtils.equals(lang, "vi") && position == 1) {
			return;
		}
		else if (TextUtils.equals(lang, "in") && position == 1) {
			return;
		}
		switch (position) {
		case 0:
			preferenceHelper.setLang("en");
			Util.setLanguage(mContext, "en");
			
			Intent intent = getActivity().getIntent();
			startActivity(intent);
			getActivity().finish();
			break;

		case 1:
			// Index 1 means in for country id and vi elsewhere, matching the list chosen in
			// onCreateView.
			if (countryCode.equalsIgnoreCase("id")) {
				preferenceHelper.setLang("in");
				Util.setLanguage(mContext, "in");
			}
			else {
				preferenceHelper.setLang("vi");
				Util.setLanguage(mContext, "vi");
			}
			
			Intent intent2 = getActivity().getIntent();
			startActivity(intent2);
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Tints the pressed button's background on down and clears it on up; other actions leave it
	 * unchanged. Returning false lets the click listener still receive the tap.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {		
		ImageButton btn = (ImageButton) view;
		
		switch(event.getAction()) {
        
	        case MotionEvent.ACTION_DOWN: {
	        	btn.getBackground().setColorFilter(mContext.getResources().getColor(R.color.com_ralbetec_trans), PorterDuff.Mode.SRC_ATOP);
	            break;
	        }
	        case MotionEvent.ACTION_UP : {
	        	btn.getBackground().clearColorFilter();
	            break;
	        }
    	}
		return false;
	}
	
	/**
	 * Runs on each Facebook session state change. It refreshes the button's login or logout
	 * handler, and once the session is open it either requests the email permission, which causes
	 * another state change, or shows a fresh progress dialog and sends the access token to the
	 * backend through loginSuccess tagged facebook.
	 */
	private class FacebookSessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			updateLoginState();
			
			if (session.isOpened()) {
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Facebook login");
				}
				
				// permission check
				List<String> permissions = session.getPermissions();
				if (!isSubsetOf(PERMISSIONS, permissions)) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session
							.NewPermissionsRequest(getActivity(), PERMISSIONS);
					session.requestNewReadPermissions(newPermissionsRequest);
				} else {
					dialog = new ProgressDialog(mContext);
					dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loging_in, db));
					dialog.show();
					
					nwHelper.loginFacebook(session.getAccessToken(), loginSuccess("facebook"), loginError());
				}
				
			}
			
		}
		
	}
	
	/**
	 * Switches the Facebook button between logout and login handlers based on the active session.
	 * It requires an active session, which loginFacebookNative sets before calling it.
	 */
	private void updateLoginState() {
		Session session = Session.getActiveSession();
		
		if (session.isOpened()) {
			btnLoginFacebook.setContentDescription(getString(R.string.com_ralbetec_logout));
			btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onClickLogout();
				}
			});
		}
		else {
			btnLoginFacebook.setContentDescription(getString(R.string.com_ralbetec_login));
			btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onClickLogin();
				}
			});
		}
	}
	
	/**
	 * Returns true when every string in subset appears in superset. An empty subset gives true;
	 * ["email"] against ["public_profile"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Handles the AccountManager token result. When the bundle carries an intent, the user must
	 * still grant access, so that intent is launched with request code 18. Otherwise auto-rotate
	 * is restored, the token goes into googleToken and is checked against Google's userinfo
	 * endpoint before the backend login. Cancel, authenticator and IO errors are only printed.
	 */
	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Intent launch = (Intent) result.getResult().get(AccountManager.KEY_INTENT);
				if (launch != null) {
					startActivityForResult(launch, 18);
				} else {
					Bundle bundle = result.getResult();
					setAutoOrientationEnabled(rotationStatus == 1);
					googleToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

					JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, 
						"https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + googleToken, 
						null, 
						callGoogleApiSuccess(), 
						callGoogleApiFail());
					RalbetecVolley.getRequestQueue().add(request);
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
	 * A successful userinfo response only confirms the token. Its body is ignored and googleToken
	 * is sent to the backend with login type google.
	 */
	private Response.Listener<JSONObject> callGoogleApiSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "Google auth token acquired");
				nwHelper.loginGoogle(googleToken, loginSuccess("google"), loginError());
			}
		};
	}
	
	/**
	 * Shows the Volley error's message, or the localized generic error when it has none; no
	 * broadcast is sent.
	 */
	private Response.ErrorListener callGoogleApiFail() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				
				if (error.getLocalizedMessage() != null) {
					Toast.makeText(mContext, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * In native mode, a session that is neither opened nor closed is opened for read with the
	 * email permission; any other session is replaced through openActiveSession with login UI
	 * allowed. Web mode goes to the login dialog.
	 */
	private void onClickLogin() {
		if (loginFacebookType == RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE) {
			Session session = Session.getActiveSession();
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this).setPermissions(PERMISSIONS)
						.setDefaultAudience(SessionDefaultAudience.EVERYONE)
						.setCallback(callback));
			}
			else {
				Session.openActiveSession(getActivity(), this, true, callback);
			}
		}
		else {
			loginFacebookWeb();
		}
	}
	
	/**
	 * Clears the Facebook token in native mode; the status callback then fires and
	 * updateLoginState turns the button back into a login button. Web mode does nothing here.
	 */
	private void onClickLogout() {
		if (loginFacebookType == RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE) {
			Session session = Session.getActiveSession();
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
	}
	
	/**
	 * Runs only when an app id is configured. It reuses an active session, or else restores one
	 * from saved state or creates a new one, makes it active, and opens it at once when a cached
	 * token was loaded. updateLoginState then gives the button its handler; with no app id the
	 * button gets no click handler.
	 */
	public void loginFacebookNative(Bundle savedInstanceState) {
		if (!TextUtils.isEmpty(facebookAppId)) {
			com.ralbetec.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(getActivity(), null, callback, savedInstanceState);
				}
				if (session == null) {
					session = new Session(mContext);
				}
				
				Session.setActiveSession(session);
				
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(this).setPermissions(PERMISSIONS)
							.setDefaultAudience(SessionDefaultAudience.EVERYONE)
							.setCallback(callback));
				}
			}
			updateLoginState();
		}
	}
	
	/**
	 * Needs the client id saved in preferences. With it, a web login dialog is built from the id
	 * and language, and a successful login finishes the activity. Without it, the exception is
	 * thrown and caught on the spot, so only a stack trace results.
	 */
	private void loginFacebookWeb() {
		String clientId = preferenceHelper.getClientId();
		if ( !TextUtils.isEmpty(clientId) && clientId != null ) {
			String url = Util.makeLoginFacebookUrl(clientId, lang);
			
			AlertDialogManager am = new AlertDialogManager();
			am.showLoginFacebookDialog(mContext, nwHelper, url, new AlertDialogManager.OnLoginWebSuccessListener() {

				@Override
				public void onLoginWebSuccess() {
					getActivity().finish();
				}
			});
		}
		else {
			try {
				throw new RalbetecPaymentException ("ClientId must not be empty or null");
			} catch (RalbetecPaymentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Implemented by the host activity, which carries out the Twitter login when the Twitter
	 * button is tapped.
	 */
	public interface TwitterLoginCallback {
		void onTwitterLoginClick();
	}
	
	/**
	 * Restores the saved auto-rotate value when the Google account chooser is cancelled, because
	 * the click handler forced rotation on.
	 */
	private DialogInterface.OnCancelListener onCancelLoginGoogleListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			setAutoOrientationEnabled(rotationStatus == 1);
		}
	};
	
	/**
	 * Removes any fragment tagged dialog and adds the transaction to the back stack before showing
	 * the first-login update dialog. setCancelable(false) stops the user from dismissing it with
	 * back or an outside tap.
	 */
	private void showDialog(RalbetecSession session) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		  if (prev != null) {
			  ft.remove(prev);
		  }
		  ft.addToBackStack(null);
		  
		  // Create and show the dialog.
		  DialogFragment newFragment = UpdateUserInfoFragment.newInstance(mContext, session);
		  newFragment.setCancelable(false);
		  newFragment.show(ft, "dialog");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
