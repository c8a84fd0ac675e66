/*
 * Builds the SDK's dialogs: static helpers show simple alerts, an account picker and two
 * contact-update forms, while an instance hosts a web login page inside a dialog. For the web
 * login, showLoginFacebookDialog stores the context, dialog, helpers and callback in fields, and
 * drawUI sets up the WebView. The custom WebViewClient watches for a URL starting with "ralbetec"
 * and sends its request_token to loginFacebookWeb. success() then saves the session, writes it to
 * a file, closes any open Facebook session, broadcasts the login and dismisses the dialog. A
 * second call on the same instance replaces the fields that the earlier dialog's callbacks read.
 */
package com.ralbetec.gamesdk.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.facebook.Session;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.UserActivity;
import com.ralbetec.gamesdk.adapter.AccountAdapter;
import com.ralbetec.gamesdk.callback.OnClickCallback;
import com.ralbetec.gamesdk.commons.Constants;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.Validate;
import com.ralbetec.gamesdk.validator.validate.ConfirmValidate;
import com.ralbetec.gamesdk.validator.validator.NotEmptyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AlertDialogManager {

	/**
	 * The title is set only when effect is non-empty; listener gets the index into items of the
	 * tapped row, and cancelListener runs when the dialog is cancelled instead.
	 */
	public static void showDialogWithItems(Context mContext, String effect, String[] items, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (!TextUtils.isEmpty(effect)) {
			builder.setTitle(effect);
		}
		builder.setItems(items, listener);
		builder.setOnCancelListener(cancelListener);
		builder.show();
	}

	/**
	 * resTitle is a string resource id, not text; the single OK button just dismisses.
	 */
	public static void showBasicDialog(Context mContext, int resTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(resTitle);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static void showButtonsDialog(Context mContext, String mess, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mess);
		// One listener serves both buttons, so it has to tell them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		// Back and outside taps are ignored, so the only way out is one of the two buttons.
		builder.setCancelable(false);
		builder.show();
	}

	public static void showPositiveDialog(Context mContext, String title, String effect, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMessage(effect);
		// With no listener OK only dismisses; a supplied listener runs instead, and AlertDialog
		// still closes itself after a button click.
		if (listener == null) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.ok, listener);
		}
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Returns the shown dialog so the caller can dismiss it after a pick; listener receives the
	 * row position into userList.
	 */
	public static AlertDialog showUserSelectionDialog(final Context context, final ArrayList<String> loginMethods, boolean allowOtherLogin, List<RalbetecSession> userList, RalbetecNetworkHelper nwHelper, final AdapterView.OnItemClickListener listener) {
		// The theme is set on the caller's own context before the builder reads it, so it stays
		// applied to that context after this call.
		context.setTheme(R.style.Theme_Ralbetec_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.com_ralbetec_layout_select_user, null);
		ListView listUser = (ListView) view.findViewById(R.id.com_ralbetec_list_user);
		final RalbetecButton btnLoginOtherAcc = (RalbetecButton) view.findViewById(R.id.com_ralbetec_btn_other_acc);

		// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
		if (allowOtherLogin) {
			btnLoginOtherAcc.setVisibility(View.VISIBLE);
		} else {
			btnLoginOtherAcc.setVisibility(View.GONE);
		}

		RalbetecPreferenceHelper preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
		AccountAdapter adapter = new AccountAdapter(context, R.layout.com_ralbetec_list_account_item, userList, nwHelper, preferenceHelper.getLang());
		listUser.setAdapter(adapter);
		listUser.setOnItemClickListener(listener);

		builder.setView(view);
		builder.setCancelable(false);
		AlertDialog dialog = builder.show();
		// The listener needs the live dialog to dismiss it, so it can only be attached after
		// builder.show() has returned it.
		btnLoginOtherAcc.setOnClickListener(new OtherAccountListener(context, dialog, loginMethods));
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public static void showUpdateInfoBeforeRemove(final Context context, final OnClickCallback onClick, String lang) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.com_ralbetec_layout_update_info_before_remove);

		final EditText editPassword = (EditText) dialog.findViewById(R.id.com_ralbetec_edit_password);
		final EditText editConfirmPass = (EditText) dialog.findViewById(R.id.com_ralbetec_edit_confirm_pass);
		final RalbetecEditText editEmail = (RalbetecEditText) dialog.findViewById(R.id.com_ralbetec_edit_email);
		final RalbetecEditText editPhone = (RalbetecEditText) dialog.findViewById(R.id.com_ralbetec_edit_phone);

		RalbetecButton btnRemoveNow = (RalbetecButton) dialog.findViewById(R.id.com_ralbetec_btn_remove_now);
		RalbetecButton btnUpdateAndRemove = (RalbetecButton) dialog.findViewById(R.id.com_ralbetec_btn_update_and_remove);

		ImageButton btnBack = (ImageButton) dialog.findViewById(R.id.com_ralbetec_btn_back);

		// Form validation
		final Form form = new Form();

		// Password
		Validate vadPass = new Validate(editPassword);
		// Each NotEmptyValidator takes lang, presumably for its message text; the same lang goes
		// to ConfirmValidate below.
		vadPass.addValidator(new NotEmptyValidator(context, lang));

		// Confirm password
		Validate vadConfirmPass = new Validate(editConfirmPass);
		vadConfirmPass.addValidator(new NotEmptyValidator(context, lang));

		// Confirm complex
		ConfirmValidate vadConfirm = new ConfirmValidate(editPassword, editConfirmPass, lang);

		// The update button acts only when form.validate() returns true over these three checks:
		// both fields filled and the two values matching.
		form.addValidates(vadPass);
		form.addValidates(vadConfirmPass);
		form.addValidates(vadConfirm);

		btnRemoveNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remove now skips validation entirely and leaves dismissing the dialog to the
				// callback.
				onClick.onRemoveClick(dialog);
			}
		});

		btnUpdateAndRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (form.validate()) {
					JSONObject data = new JSONObject();
					try {
						// Password is always sent; email and phone only when non-empty, so
						// password "abc" with phone "123" and no email gives an object with just
						// password and phone.
						data.put("password", editPassword.getText().toString());

						String email = editEmail.getText().toString();
						String phone = editPhone.getText().toString();

						if (!TextUtils.isEmpty(email)) {
							data.put("email", email);
						}

						if (!TextUtils.isEmpty(phone)) {
							data.put("phone", phone);
						}

						String strData = data.toString();
						// The dialog is handed over still open; the callback decides when to
						// dismiss it.
						onClick.onUpdateAndRemoveClick(strData, dialog);
					} catch (JSONException e) {
						// On a JSONException the callback is never called and the dialog stays
						// open.
						e.printStackTrace();
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Unlike the previous form there is no password, and the update goes straight to the server
	 * using the stored access token.
	 */
	public static void showUpdateInfoWarning(final Context context, final RalbetecNetworkHelper networkHelper, final RalbetecPreferenceHelper preferenceHelper) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.com_ralbetec_layout_update_info_warning);

		final RalbetecEditText editEmail = (RalbetecEditText) dialog.findViewById(R.id.com_ralbetec_edit_email);
		final RalbetecEditText editPhone = (RalbetecEditText) dialog.findViewById(R.id.com_ralbetec_edit_phone);

		RalbetecButton btnRemoveNow = (RalbetecButton) dialog.findViewById(R.id.com_ralbetec_btn_remove_now);
		RalbetecButton btnUpdateAndRemove = (RalbetecButton) dialog.findViewById(R.id.com_ralbetec_btn_update_and_remove);

		ImageButton btnBack = (ImageButton) dialog.findViewById(R.id.com_ralbetec_btn_back);

		btnRemoveNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Here remove now only closes the dialog; nothing else is triggered.
				dialog.dismiss();
			}
		});

		btnUpdateAndRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click is ignored unless at least one of email or phone is non-empty.
				if (!TextUtils.equals(editEmail.getText().toString(), "") || !TextUtils.equals(editPhone.getText().toString(), "")) {
					JSONObject data = new JSONObject();
					try {
						String email = editEmail.getText().toString();
						String phone = editPhone.getText().toString();

						if (!TextUtils.isEmpty(email)) {
							data.put("email", email);
						}

						if (!TextUtils.isEmpty(phone)) {
							data.put("phone", phone);
						}

						String strData = data.toString();
						// Both response listeners dismiss this dialog, so it stays open while the
						// request is in flight.
						networkHelper.updateUserInfo(preferenceHelper.getAccessToken(), strData, updateSuccess(context, dialog), updateError(context, dialog));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The dialog is dismissed first whatever the reply; a toast with the server message shows only
	 * when status is true, and a missing status or message key ends in a logged JSONException.
	 */
	private static Response.Listener<JSONObject> updateSuccess(final Context mContext, final Dialog dialog) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					if (status) {
						String message = response.getString("message");
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Any Volley failure closes the dialog and shows the com_ralbetec_payment_error string as a
	 * toast.
	 */
	private static Response.ErrorListener updateError(final Context mContext, final Dialog dialog) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				error.printStackTrace();
				ErrorNotifier.showToastError(mContext, mContext.getString(R.string.com_ralbetec_payment_error));
			}
		};
	}

	/**
	 * Opens UserActivity with the allowed login methods and can_back set to true, then closes the
	 * account picker.
	 */
	private static class OtherAccountListener implements View.OnClickListener {

		private AlertDialog dialog;
		private Context context;
		private ArrayList<String> loginMethods;

		public OtherAccountListener(Context context, AlertDialog dialog, ArrayList<String> loginMethods) {
			this.dialog = dialog;
			this.context = context;
			this.loginMethods = loginMethods;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods", loginMethods);
			bundle.putBoolean("can_back", true);
			intent.putExtras(bundle);
			context.startActivity(intent);
			// Dismissed after startActivity, so the picker closes once the login screen has been
			// requested.
			dialog.dismiss();
		}
	}

	/**
	 * Called after a successful web login, once the session is saved, the broadcast sent and the
	 * dialog dismissed; may be null.
	 */
	private OnLoginWebSuccessListener listener;

	public interface OnLoginWebSuccessListener {
		void onLoginWebSuccess();
	}

	/**
	 * Set by showLoginFacebookDialog and read later by the web client and success(); they always
	 * belong to the most recent call.
	 */
	private Dialog dialog;
	private Context context;
	private RalbetecPreferenceHelper preferenceHelper;
	private RalbetecNetworkHelper networkHelper;

	/**
	 * link is the login page URL loaded into the dialog's web view.
	 */
	public void showLoginFacebookDialog(Context mContext, RalbetecNetworkHelper nwHelper, String link, OnLoginWebSuccessListener callback) {
		this.listener = callback;
		this.context = mContext;
		this.dialog = new Dialog(mContext);
		this.networkHelper = nwHelper;
		this.preferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.com_ralbetec_facebook_login_web);
		WebView webView = (WebView) dialog.findViewById(R.id.com_ralbetec_webview);
		ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.com_ralbetec_loading);
		// The page starts loading before show(); if the layout has no web view, drawUI does
		// nothing and an empty dialog still appears.
		this.drawUI(webView, mContext, link, progress);
		dialog.show();
	}

	private void drawUI(WebView webView, Context mContext, String link, ProgressBar progress) {
		System.err.println("aaaasdasdas  " + link);
		if (webView != null) {
			webView.setWebChromeClient(new RalbetecWebChromeClient(progress));
			webView.setWebViewClient(new RalbetecWebViewClient(progress));
			webView.setAnimationCacheEnabled(false);
			webView.setDrawingCacheEnabled(false);
			webView.setDrawingCacheBackgroundColor(mContext.getResources().getColor(android.R.color.background_light));
			webView.setWillNotCacheDrawing(true);
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.setSaveEnabled(true);
			WebSettings webViewSettings = webView.getSettings();
			webViewSettings.setJavaScriptEnabled(true);
			webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webViewSettings.setAllowFileAccess(true);
			webViewSettings.setLightTouchEnabled(true);
			webViewSettings.setSupportMultipleWindows(false);
			webViewSettings.setDomStorageEnabled(true);
			webViewSettings.setAppCacheEnabled(true);
			webViewSettings.setAppCachePath(mContext.getFilesDir().getAbsolutePath() + "/cache");
			webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			webViewSettings.setGeolocationEnabled(true);
			webViewSettings.setGeolocationDatabasePath(mContext.getFilesDir().getAbsolutePath());
			webViewSettings.setDatabaseEnabled(true);
			webViewSettings.setDatabasePath(mContext.getFilesDir().getAbsolutePath() + "/databases");
			webViewSettings.setBuiltInZoomControls(true);
			webViewSettings.setSupportZoom(true);
			webViewSettings.setUseWideViewPort(true);
			webViewSettings.setLoadWithOverviewMode(true);
			// Only when Constants.API is 11 or higher are the on-screen zoom buttons hidden while
			// pinch zoom stays on, and content URLs allowed.
			if (Constants.API >= 11) {
				webViewSettings.setDisplayZoomControls(false);
				webViewSettings.setAllowContentAccess(true);
			}

			webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webViewSettings.setLoadsImagesAutomatically(true);
			webView.loadUrl(link);
		}
	}

	/**
	 * Routes the app-scheme redirect to the login request and toggles the progress bar as pages
	 * load.
	 */
	private class RalbetecWebViewClient extends WebViewClient {

		private ProgressBar progress;

		public RalbetecWebViewClient(ProgressBar progressBar) {
			this.progress = progressBar;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load instead of proceeding.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean status = false;
			// the app scheme callback carries the request token for the web login
			if (url.startsWith("ralbetec")) {
				HashMap<String, String> response = new HashMap<String, String>();
				// Only the first request_token value is used, cut at the first '#', so
				// request_token=abc#x yields abc.
				Map<String, List<String>> rs = Util.getQueryParams(url);
				List<String> requestTokens = rs.get("request_token");
				// With no token the URL is still consumed and no request is sent.
				if (requestTokens != null && !requestTokens.isEmpty()) {
					String requestToken = requestTokens.get(0);
					requestToken = requestToken.split("#")[0];
					networkHelper.loginFacebookWeb(requestToken, success(), error());
				}
				// Returning true keeps the web view from trying to open the custom scheme itself.
				status = true;
			} else {
				// Other URLs are loaded in this same web view, and the base method's result is
				// returned.
				view.loadUrl(url);
				status = super.shouldOverrideUrlLoading(view, url);
			}
			return status;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the bar and shows the page again, undoing what onProgressChanged hid.
			progress.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Only the bar is shown here; hiding the page is left to onProgressChanged.
			progress.setVisibility(View.VISIBLE);
		}
	}

	private class RalbetecWebChromeClient extends WebChromeClient {

		private ProgressBar progress;

		public RalbetecWebChromeClient(ProgressBar progressBar) {
			this.progress = progressBar;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Below 100 with the bar hidden, the bar is shown and the page hidden, e.g. progress
			// 40 after a finished page; at exactly 100 the reverse happens.
			if (newProgress < 100 && progress.getVisibility() == View.GONE) {
				progress.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
			}
			if (newProgress == 100) {
				progress.clearAnimation();
				progress.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Handles the loginFacebookWeb reply; when status is false nothing happens and the dialog
	 * stays open.
	 */
	private Response.Listener<JSONObject> success() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {

				try {
					boolean status = json.getBoolean("status");

					if (status) {
						// The analytics event is sent only when a GA id is stored.
						String id = preferenceHelper.getGaId();
						if (!TextUtils.isEmpty(id)) {
							networkHelper.sendGaEvent(id, "Login success");
						}
						RalbetecSession session = JsonUtil.parseLogin(json);

						// The session is kept twice: in preferences and as JSON in session.sdk
						// under the package name.
						RalbetecPreferenceHelper ralbetecPreferenceHelper = RalbetecPreferenceHelper.getInstance().init(context);
						ralbetecPreferenceHelper.saveSession(session);
						String strUser = JsonUtil.createJsonStringFromUser(session);
						Util.writeToFile(strUser, context.getPackageName(), "session.sdk");
						// Any open Facebook session is closed and its token cleared.
						Session session1 = Session.getActiveSession();
						if (session1 != null && session1.isOpened()) {
							session1.closeAndClearTokenInformation();
						}

						// send broadcast
						Intent intent = new Intent("com.ralbetec.login.success");
						// setPackage limits the login broadcast to receivers in this app's
						// package.
						intent.setPackage(context.getPackageName());
						Bundle bundle = new Bundle();
						bundle.putParcelable("com.ralbetec.gamesdk.user", session);
						intent.putExtras(bundle);
						context.sendBroadcast(intent);

						// The dialog is dismissed before the callback runs.
						dialog.dismiss();
						if (listener != null) {
							listener.onLoginWebSuccess();
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener error() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
	}
}
