/*
 * Registration dialog: it collects a username, password, password confirmation and email, checks
 * them through a Form, and posts them to the server through the shared network helper.
 * initVariables reads the language, API keys and analytics id from preferences, and builds the
 * database helper and the progress dialog. onCreateView uses lang and db for the hints, and
 * initActions attaches validators to the inflated fields. A click sends the request only when
 * form.validate() returns true; success stores the session and broadcasts a login success, while
 * rejection, network failure and cancel each broadcast the login-fail action.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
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
import com.ralbetec.gamesdk.widget.RalbetecButton;
import com.ralbetec.gamesdk.widget.RalbetecEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseDialogFragment implements
		View.OnClickListener {
	/**
	 * Both keys are handed to the network helper's init on every register click.
	 */
	private String apiKey;
	private String sandboxApiKey;
	/**
	 * An empty or null id turns off every analytics event sent from this dialog.
	 */
	private String gaId;
	private String lang;

	private RalbetecDatabaseHelper db;
	private ProgressDialog dialog;

	private RalbetecEditText editUsername;
	private EditText editPassword;
	private EditText editConfirmPassword;
	private RalbetecEditText editEmail;
	private RalbetecButton btnRegister;

	private Form form;

	private RalbetecNetworkHelper nwHelper;
	private RalbetecLogger logger;

	private final String TAG = getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature has to be requested before the window gets its content, so it is
		// set before inflating, and only when a dialog window exists.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		mParent = inflater.inflate(R.layout.com_ralbetec_fragment_register, null);
		editUsername = (RalbetecEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_username);
		editPassword = (EditText) mParent
				.findViewById(R.id.com_ralbetec_edit_password);
		// Both password fields get the Roboto Light typeface, which is loaded from a raw resource.
		editPassword.setTypeface(Util.fileStreamTypeface(mContext,
				R.raw.roboto_light));
		editConfirmPassword = (EditText) mParent
				.findViewById(R.id.com_ralbetec_edit_re_password);
		editConfirmPassword.setTypeface(Util.fileStreamTypeface(mContext,
				R.raw.roboto_light));
		editEmail = (RalbetecEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_email);

		btnRegister = (RalbetecButton) mParent
				.findViewById(R.id.com_ralbetec_btn_register);
		btnRegister.setOnClickListener(this);

		// Hints are resolved with lang and db, so initVariables must already have run when the
		// view is created.
		editUsername.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_user, db));
		editPassword.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_password, db));
		editConfirmPassword.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_re_input_password, db));
		editEmail.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_email, db));
		btnRegister.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_register, db));

		return mParent;
	}

	@Override
	protected void initVariables() {
		RalbetecPreferenceHelper pref = RalbetecPreferenceHelper.getInstance()
				.init(mContext);
		lang = pref.getLang();
		// The database helper is bound to the language read just above; all translated strings on
		// this screen go through it.
		db = new RalbetecDatabaseHelper(mContext, lang);
		apiKey = pref.getApiKey();
		sandboxApiKey = pref.getSandboxApiKey();
		form = new Form();
		// One progress dialog is reused: it is shown on each valid click and dismissed by both the
		// success and the error listener.
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_registering, db));

		gaId = pref.getGaId();
		logger = new RalbetecLogger(mContext);
	}

	@Override
	protected void initActions() {
		// Username, password and confirmation each get a not-empty check, and ConfirmValidate then
		// compares password with confirmation; email has no validator, so it may be sent empty.
		final Validate usernameValidate = new Validate(editUsername);
		usernameValidate.addValidator(new NotEmptyValidator(mContext, lang));
		final Validate passwordValidate = new Validate(editPassword);
		passwordValidate.addValidator(new NotEmptyValidator(mContext, lang));
		final Validate repasswordValidate = new Validate(editConfirmPassword);
		repasswordValidate.addValidator(new NotEmptyValidator(mContext, lang));
		final ConfirmValidate val = new ConfirmValidate(editPassword,
				editConfirmPassword, lang);
		form.addValidates(usernameValidate);
		form.addValidates(passwordValidate);
		form.addValidates(repasswordValidate);
		form.addValidates(val);
	}

	@Override
	public void onClick(View v) {
		// When validation fails nothing is sent and the progress dialog stays hidden.
		if (form.validate()) {
			dialog.show();

			// The helper is stored in a field because the success listener reuses it to send
			// analytics events.
			nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
					sandboxApiKey);
			nwHelper.register(editUsername.getText().toString(), editPassword
					.getText().toString(), editEmail.getText().toString(),
					registerSuccess(), registerError());
			// This event fires as soon as the request is queued, before any reply arrives.
			if (!TextUtils.isEmpty(gaId))
				nwHelper.sendGaEvent(gaId, "Register user");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling sends the same fail action as a rejected registration, with the literal text
		// "null" as its error extra; setPackage keeps the broadcast inside this app.
		super.onCancel(dialog);
		final Intent broadcastIntent = new Intent(
				"com.ralbetec.login.facebook.fail");
		broadcastIntent.putExtra("error", "null");
		broadcastIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(broadcastIntent);
	}

	private Response.Listener<JSONObject> registerSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The dialog is dismissed before parsing, so it closes even if the JSON is
				// malformed.
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					// A missing or non-boolean "status" throws JSONException; the catch only
					// prints it, so in that case no broadcast is sent and the screen stays open.
					boolean status = response.getBoolean("status");
					if (status) {
						// send GA
						if (!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Register success");
						final RalbetecSession session = JsonUtil
								.parseLogin(response);
						// The parsed session is tagged with login type "ralbetec" before it is
						// saved.
						session.loginType = "ralbetec";
						final RalbetecPreferenceHelper pref = RalbetecPreferenceHelper
								.getInstance().init(mContext);
						pref.saveSession(session);
						// The session is kept twice: in preferences, and as JSON in a file named
						// "session.sdk" under the package name.
						Util.writeToFile(JsonUtil.createJsonStringFromUser(session),
								mContext.getPackageName(), "session.sdk");
						final Intent broadcastIntent = new Intent(
								"com.ralbetec.login.success");
						final Bundle bundle = new Bundle();
						bundle.putParcelable("com.ralbetec.gamesdk.user", session);
						broadcastIntent.putExtras(bundle);
						broadcastIntent.setPackage(mContext.getPackageName());
						mContext.sendBroadcast(broadcastIntent);

						// close
						dismiss();
						// After the dialog is dismissed, the hosting activity is finished as well.
						getActivity().finish();
					} else {
						// The server's message is reused for the toast, the analytics label and
						// the fail broadcast's error extra.
						String message = response.getString("message");
						ErrorNotifier.showToastError(mContext, message);
						if (!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Register error "
									+ message);
						final Intent broadcastIntent = new Intent(
								"com.ralbetec.login.facebook.fail");
						broadcastIntent.putExtra("error", message);
						broadcastIntent.setPackage(mContext.getPackageName());
						mContext.sendBroadcast(broadcastIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener registerError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dialog.dismiss();
				// The toast text is translated through lang and db, while the broadcast extra
				// below is the plain Android resource string for the same id.
				ErrorNotifier.showToastError(mContext, Util.getTextString(mContext,
						lang, R.string.com_ralbetec_payment_error, db));
				final Intent broadcastIntent = new Intent(
						"com.ralbetec.login.facebook.fail");
				broadcastIntent.putExtra("error",
						mContext.getString(R.string.com_ralbetec_payment_error));
				broadcastIntent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(broadcastIntent);
			}
		};
	}
}
