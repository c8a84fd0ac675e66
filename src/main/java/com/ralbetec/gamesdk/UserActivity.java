/*
 * Shows two tabs, login and register, with translated titles, and runs the Twitter sign-in for
 * LoginFragment as a chain. TwitterRequestTokenTask gets a request token and opens the
 * authorization page in a WebView dialog. The callback URL's verifier then feeds
 * TwitterAccessTokenTask, and its token goes to nwHelper.loginTwitter, whose reply reaches
 * loginSuccess or loginError. The twitter and requestToken fields carry state from the first task
 * to the second. The one progress dialog stays up across the network call until a listener
 * dismisses it.
 */
package com.ralbetec.gamesdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.commons.Constants;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.fragment.LoginFragment;
import com.ralbetec.gamesdk.fragment.RegisterFragment;
import com.ralbetec.gamesdk.fragment.UpdateUserInfoFragment;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.widget.vpi.TabPageIndicator;
import com.ralbetec.support.v4.app.DialogFragment;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentPagerAdapter;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.ralbetec.support.v4.view.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Login and register tabs. The extras (login methods) are LoginFragment's arguments; "can_back"
 * lets the user leave without logging in. Also does the Twitter login for LoginFragment.
 */
public class UserActivity extends RalbetecActivity implements LoginFragment.TwitterLoginCallback {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Tab titles; its length is also the adapter's page count, so it must be filled before the
	 * adapter is set.
	 */
	private String[] TITLE;
	private boolean canBack;
	private String lang;
	/**
	 * Analytics id; when it is empty, no sendGaEvent call is made.
	 */
	private String gaId;
	/**
	 * Source of translated strings for lang, read through Util.getTextString.
	 */
	private RalbetecDatabaseHelper db;
	private RalbetecPreferenceHelper preferenceHelper;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecLogger logger;
	private ProgressDialog dialog;
	/**
	 * Created by TwitterRequestTokenTask and reused, together with requestToken, by
	 * TwitterAccessTokenTask.
	 */
	private Twitter twitter;
	private RequestToken requestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_ralbetec_activity_login);

		logger = new RalbetecLogger(this);
		// Preferences are initialised first because lang, gaId and both API keys are read from
		// them.
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(this);
		lang = preferenceHelper.getLang();
		gaId = preferenceHelper.getGaId();
		db = new RalbetecDatabaseHelper(this, lang);
		nwHelper = RalbetecNetworkHelper.getInstance().init(this, preferenceHelper.getApiKey(),
				preferenceHelper.getSandboxApiKey());
		canBack = getIntent().getBooleanExtra("can_back", false);
		dialog = new ProgressDialog(this);
		dialog.setMessage(Util.getTextString(this, lang, R.string.com_ralbetec_loging_in, db));

		TITLE = new String[] {
				Util.getTextString(this, lang, R.string.com_ralbetec_login, db),
				Util.getTextString(this, lang, R.string.com_ralbetec_register, db) };

		ViewPager pager = (ViewPager) findViewById(R.id.com_ralbetec_pager);
		pager.setAdapter(new RalbetecPagerAdapter(getSupportFragmentManager()));
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.com_ralbetec_indicator);
		indicator.setViewPager(pager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests started on this activity (the Facebook permission request) are answered here,
		// not to a fragment, so the pages get them too.
		if ((requestCode >> 16) == 0 && getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Logging in is required, unless the user came from the account chooser.
		if (canBack) {
			super.onBackPressed();
		}
	}

	@Override
	public void onTwitterLoginClick() {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "Twitter login");
		}
		new TwitterRequestTokenTask().execute();
	}

	private void showTwitterDialog(String url) {
		final Dialog webDialog = new Dialog(this);
		webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages other than the callback load in the WebView as usual.
				if (!url.startsWith(Constants.TWITTER_CALLBACK_URL)) {
					return false;
				}
				webDialog.dismiss();
				// no verifier when the user denies access
				String verifier = Uri.parse(url).getQueryParameter(Constants.URL_TWITTER_OAUTH_VERIFIER);
				if (verifier == null) {
					loginFail(Util.getTextString(UserActivity.this, lang, R.string.com_ralbetec_payment_error, db));
				} else {
					new TwitterAccessTokenTask().execute(verifier);
				}
				// Returning true keeps the WebView from loading the callback URL.
				return true;
			}
		});
		webView.loadUrl(url);
		webDialog.setContentView(webView);
		// Set after the content view so that the dialog fills the screen.
		webDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webDialog.show();
	}

	private class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected void onPreExecute() {
			// Stays up through the token request; onPostExecute dismisses it on both outcomes.
			dialog.show();
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setOAuthConsumerKey(Util.getTwitterConsumerKey(UserActivity.this));
				cb.setOAuthConsumerSecret(Util.getTwitterConsumerSecret(UserActivity.this));
				twitter = new TwitterFactory(cb.build()).getInstance();
				// Asks for a request token tied to the callback URL; a failure returns null, which
				// onPostExecute reports as a login failure.
				return twitter.getOAuthRequestToken(Constants.TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			dialog.dismiss();
			// Kept for TwitterAccessTokenTask, which exchanges it together with the verifier.
			requestToken = result;
			if (result != null) {
				showTwitterDialog(result.getAuthenticationURL());
			} else {
				loginFail(Util.getTextString(UserActivity.this, lang, R.string.com_ralbetec_payment_error, db));
			}
		}
	}

	private class TwitterAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected AccessToken doInBackground(String... verifier) {
			try {
				// verifier[0] is the value the callback URL carried.
				return twitter.getOAuthAccessToken(requestToken, verifier[0]);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken result) {
			if (result != null) {
				// The progress dialog stays shown here; loginSuccess or loginError dismisses it
				// when the server answers.
				nwHelper.loginTwitter(result.getToken(), result.getTokenSecret(), loginSuccess(), loginError());
			} else {
				dialog.dismiss();
				loginFail(Util.getTextString(UserActivity.this, lang, R.string.com_ralbetec_payment_error, db));
			}
		}
	}

	private Response.Listener<JSONObject> loginSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					// Both checks must pass for success; for example, status true with error_code
					// 3 shows the reply's message. getBoolean and getInt throw when their key is
					// missing, which lands in the generic error below.
					boolean status = response.getBoolean("status");
					int errCode = response.getInt("error_code");
					if (status && errCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Twitter login success");
						}
						RalbetecSession session = JsonUtil.parseLogin(response);
						session.loginType = "twitter";
						// The session is saved to preferences and to session.sdk, in the
						// login-reply shape that JsonUtil.parseLogin reads back.
						preferenceHelper.saveSession(session);
						preferenceHelper.setTwitterLogin(true);
						Util.writeToFile(JsonUtil.createJsonStringFromUser(session), getPackageName(), "session.sdk");

						// The broadcast is limited to this app's package and carries the session
						// as a parcelable under com.ralbetec.gamesdk.user.
						Intent broadcast = new Intent("com.ralbetec.login.success");
						broadcast.setPackage(getPackageName());
						Bundle bundle = new Bundle();
						bundle.putParcelable("com.ralbetec.gamesdk.user", session);
						broadcast.putExtras(bundle);
						sendBroadcast(broadcast);

						// optInt gives 0 when first_login is absent, so only an explicit 1 keeps
						// the activity open for the user info dialog; any other value finishes it.
						if (response.optInt("first_login") == 1) {
							showUpdateUserInfo(session);
						} else {
							finish();
						}
					} else {
						loginFail(response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loginFail(Util.getTextString(UserActivity.this, lang, R.string.com_ralbetec_payment_error, db));
				}
			}
		};
	}

	private Response.ErrorListener loginError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				loginFail(Util.getTextString(UserActivity.this, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	/**
	 * Reports a failure three ways: an analytics event when gaId is set, a toast, and a broadcast
	 * with the error text. It leaves the progress dialog alone, so every caller dismisses it
	 * first.
	 */
	private void loginFail(String error) {
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "Login error " + error);
		}
		ErrorNotifier.showToastError(this, error);
		Intent broadcast = new Intent("com.ralbetec.login.facebook.fail");
		broadcast.putExtra("error", error);
		sendBroadcast(broadcast);
	}

	private void showUpdateUserInfo(RalbetecSession session) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		DialogFragment fragment = UpdateUserInfoFragment.newInstance(this, session);
		// Not cancelable, so back presses and outside touches do not dismiss it.
		fragment.setCancelable(false);
		fragment.show(ft, "dialog");
	}

	private class RalbetecPagerAdapter extends FragmentPagerAdapter {

		public RalbetecPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 is login, with the intent's extras as arguments; every other position, here
			// only 1, is register.
			if (position == 0) {
				Fragment fragment = new LoginFragment();
				fragment.setArguments(getIntent().getExtras());
				return fragment;
			}
			return new RegisterFragment();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-cased with the default locale.
			return TITLE[position].toUpperCase();
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}
}
