/*
 * Shows a registration form whose username, password and confirmation fields are checked by a Form
 * of validators before anything is sent. A valid click shows a progress dialog and sends username,
 * password and email through RalbetecNetworkHelper, with two listeners built in this class. On a
 * true "status" the success listener turns the response into a RalbetecSession and stores it in
 * preferences and in a "session.sdk" file. It then broadcasts a login-success intent and closes
 * the dialog. Server-side or network failures show a toast and broadcast a failure intent, leaving
 * the form open.
 */
package com.ralbetec.gamesdk.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.Validate;
import com.ralbetec.gamesdk.validator.validate.ConfirmValidate;
import com.ralbetec.gamesdk.validator.validator.NotEmptyValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDialog extends BaseDialog implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;

	private RalbetecEditText editUsername;
	private EditText editPassword;
	private EditText editConfirmPassword;
	private RalbetecEditText editEmail;
	private RalbetecButton btnRegister;
	private ProgressDialog dialog;
	private Form form;
	private RalbetecDatabaseHelper db;
	/**
	 * Language code from preferences, passed with db to Util.getTextString so every label and
	 * message is looked up for that language.
	 */
	private String lang;
	private RalbetecNetworkHelper nwHelper;
	private String apiKey;
	private String sandboxApiKey;
	private String gaId;

	private RalbetecLogger logger;

	public RegisterDialog(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		// initVariables must run first, because createViews reads lang, db and form, which stay
		// null until it has run.
		initVariables();
		createViews();
	}

	protected void initVariables() {
		RalbetecPreferenceHelper pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = pref.getLang();

		db = new RalbetecDatabaseHelper(mContext, lang);

		apiKey = pref.getApiKey();
		sandboxApiKey = pref.getSandboxApiKey();
		form = new Form();
		dialog = new ProgressDialog(mContext);
		// The progress message is fixed once here and reused on every register attempt.
		dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_registering, db));

		gaId = pref.getGaId();

		logger = new RalbetecLogger(mContext);
	}

	private void createViews() {
		// Android only accepts requestFeature before content is added, so this line must stay
		// ahead of setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com_ralbetec_fragment_register);

		editUsername = (RalbetecEditText) findViewById(R.id.com_ralbetec_edit_username);

		editPassword = (EditText) findViewById(R.id.com_ralbetec_edit_password);
		editPassword.setTypeface(Util.fileStreamTypeface(mContext, R.raw.roboto_light));

		editConfirmPassword = (EditText) findViewById(R.id.com_ralbetec_edit_re_password);
		editConfirmPassword.setTypeface(Util.fileStreamTypeface(mContext, R.raw.roboto_light));

		editEmail = (RalbetecEditText) findViewById(R.id.com_ralbetec_edit_email);

		btnRegister = (RalbetecButton) findViewById(R.id.com_ralbetec_btn_register);
		btnRegister.setOnClickListener(this);

		editUsername.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_user, db));
		editPassword.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_password, db));
		editConfirmPassword.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_re_input_password, db));
		editEmail.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_email, db));
		btnRegister.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_register, db));

		// Username, password and confirmation each get a NotEmptyValidator; the email field gets
		// none here, so it can be sent empty.
		Validate userNameValidate = new Validate(editUsername);
		userNameValidate.addValidator(new NotEmptyValidator(mContext, lang));

		Validate passValidate = new Validate(editPassword);
		passValidate.addValidator(new NotEmptyValidator(mContext, lang));

		Validate confirmValidate = new Validate(editConfirmPassword);
		confirmValidate.addValidator(new NotEmptyValidator(mContext, lang));

		// Pairs the password with its confirmation so the form fails when the two differ.
		ConfirmValidate confirmFields = new ConfirmValidate(editPassword, editConfirmPassword, lang);

		form.addValidates(userNameValidate);
		form.addValidates(passValidate);
		form.addValidates(confirmValidate);
		form.addValidates(confirmFields);
	}

	@Override
	public void onClick(View v) {
		// Nothing is sent unless every validate added in createViews passes.
		if (form.validate()) {
			dialog.show();
			// Stored in a field because the response listeners reuse it to send analytics events.
			nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);
			nwHelper.register(editUsername.getText().toString(), editPassword.getText().toString(), editEmail.getText().toString(), registerSuccess(), registerError());
			// Analytics events are sent only when a tracking id is set in preferences; the same
			// check guards every later event.
			if(!TextUtils.isEmpty(gaId)){
				nwHelper.sendGaEvent(gaId, "Register user");
			}
		}
	}

	private Response.Listener<JSONObject> registerSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				logger.info(TAG, json.toString());
				// Dismissed before parsing, so the spinner closes even when the JSON below cannot
				// be read.
				dialog.dismiss();
				
				try {
					// A missing "status" or "message" key throws JSONException, which the catch
					// only prints, so no toast or broadcast follows.
					boolean status = json.getBoolean("status");
					if(status){
						if(!TextUtils.isEmpty(gaId)){
							nwHelper.sendGaEvent(gaId, "Register success");
						}
						RalbetecSession session = JsonUtil.parseLogin(json);
						// Marks the session as a native-account login before it is saved and
						// broadcast.
						session.loginType = "ralbetec";

						RalbetecPreferenceHelper pref = RalbetecPreferenceHelper.getInstance().init(mContext);
						pref.saveSession(session);

						// Writes the session as a JSON string to a "session.sdk" file keyed by the
						// package name.
						Util.writeToFile(JsonUtil.createJsonStringFromUser(session), mContext.getPackageName(), "session.sdk");
				
						Intent intent = new Intent("com.ralbetec.login.success");
						Bundle extras = new Bundle();
						extras.putParcelable("com.ralbetec.gamesdk.user", session);
						intent.putExtras(extras);
						// Limits delivery to receivers inside the host app's own package.
						intent.setPackage(mContext.getPackageName());
						mContext.sendBroadcast(intent);

						// Only a successful registration closes the form; on failure the user can
						// correct the fields and retry.
						dismiss();
					}else{
						// The server's message is shown as the toast, tagged onto the analytics
						// event and sent as the "error" extra.
						String message = json.getString("message");
						ErrorNotifier.showToastError(mContext, message);
						if(!TextUtils.isEmpty(gaId)){
							nwHelper.sendGaEvent(gaId, "Register error " + message);
						}
						Intent intent = new Intent("com.ralbetec.login.facebook.fail");
						intent.putExtra("error", message);
						mContext.sendBroadcast(intent);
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
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();
				dialog.dismiss();
				// A transport failure shows the localized payment-error text from db, while the
				// broadcast extra below uses the plain resource string.
				ErrorNotifier.showToastError(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
				
				Intent intent = new Intent("com.ralbetec.login.facebook.fail");
				intent.putExtra("error", mContext.getString(R.string.com_ralbetec_payment_error));
				mContext.sendBroadcast(intent);
			}
		};
	}
}
