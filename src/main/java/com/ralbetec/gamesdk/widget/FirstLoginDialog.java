/*
 * Asks a newly logged-in user for a username, plus an optional email and phone, and sends them to
 * the server. The constructor sets the layout, then initVariables loads the language, a network
 * helper built from stored API keys and the access token, then createViews fills localized hints
 * and labels. Skip closes the dialog. Update requires a username, builds JSON from only the
 * non-empty fields, shows a progress dialog and calls updateUserInfo. When the response status is
 * true, the username is saved to preferences, copied into the session object and written to
 * "session.sdk" before the dialog closes.
 */
package com.ralbetec.gamesdk.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.RalbetecSession;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstLoginDialog extends BaseDialog implements View.OnClickListener {

	private Context mContext;
	private String accessToken;
	private RalbetecSession user;
	private RalbetecEditText editEmail, editUsername, editPhone;
	private RalbetecTextView textWarning;
	private RalbetecButton btnSkip, btnUpdate;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecPreferenceHelper preferenceHelper;
	private ProgressDialog dialog;
	private String lang;
	private RalbetecDatabaseHelper db;

	public FirstLoginDialog(Context context, RalbetecSession user) {
		super(context);
		this.mContext = context;
		this.user = user;

		setContentView(R.layout.com_ralbetec_fragment_update_user_info);
		this.initVariables();
		this.createViews();
	}

	private void initVariables() {
		RalbetecPreferenceHelper helper = RalbetecPreferenceHelper.getInstance().init(mContext);
		this.lang = helper.getLang();
		this.nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, helper.getApiKey(), helper.getSandboxApiKey());

		this.db = new RalbetecDatabaseHelper(mContext, lang);
		this.preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);

		this.dialog = new ProgressDialog(mContext);
		this.dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_registering, db));

		// The token is read once at construction, so a token saved later is not seen by this
		// dialog.
		this.accessToken = preferenceHelper.getAccessToken();
	}

	private void createViews() {
		textWarning = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_warning_update_username);
		textWarning.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_warning_update_username, db));

		editEmail = (RalbetecEditText) findViewById(R.id.com_ralbetec_edit_email);
		editEmail.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_email, db));

		editUsername = (RalbetecEditText) findViewById(R.id.com_ralbetec_edit_username);
		editUsername.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_user, db));

		editPhone = (RalbetecEditText) findViewById(R.id.com_ralbetec_edit_phone);
		editPhone.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_phone, db));

		btnSkip = (RalbetecButton) findViewById(R.id.com_ralbetec_btn_skip);
		btnSkip.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_skip, db));
		btnUpdate = (RalbetecButton) findViewById(R.id.com_ralbetec_btn_update);
		btnUpdate.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_update_user, db));

		btnSkip.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the skip and update buttons are registered, so any other id here means update.
		if (v.getId() == R.id.com_ralbetec_btn_skip) {
			dismiss();
		} else {
			// The JSONException caught at the end can only come from the put calls, and it is just
			// printed.
			JSONObject json = new JSONObject();
			try {
				final String username = editUsername.getText().toString();
				final String email = editEmail.getText().toString();
				final String phone = editPhone.getText().toString();

				// An empty username shows a toast and sends nothing; the dialog stays open.
				if (TextUtils.isEmpty(username)) {
					Toast.makeText(mContext,
							Util.getTextString(mContext, lang, R.string.com_ralbetec_username_cannot_empty, db),
							Toast.LENGTH_SHORT).show();
				} else {
					// Example: username "abc", empty email, phone "555" gives
					// {"username":"abc","phone":"555"}.
					json.put("username", username);

					if (!TextUtils.isEmpty(email)) {
						json.put("email", email);
					}
					if (!TextUtils.isEmpty(phone)) {
						json.put("phone", phone);
					}

					// Both response listeners dismiss this progress dialog before doing anything
					// else.
					final ProgressDialog dialog = new ProgressDialog(mContext);
					dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
					dialog.show();
					nwHelper.updateUserInfo(accessToken, json.toString(), new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("AAA", response.toString());
							dialog.dismiss();

							try {
								// A missing "status" key throws into the catch below, so no toast
								// and no save happen.
								boolean status = response.getBoolean("status");
								if (status) {
									// The session file is rewritten from the whole updated session
									// through JsonUtil, keeping the file in step with preferences.
									preferenceHelper.saveUsername(editUsername.getText().toString());
									user.username = editUsername.getText().toString();
									Util.writeToFile(JsonUtil.createJsonStringFromUser(user),
											mContext.getPackageName(), "session.sdk");
									dismiss();
								}
								// The server message is shown for both a true and a false status;
								// on false the dialog stays open for another attempt.
								String message = response.getString("message");
								ErrorNotifier.showToastError(mContext, message);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							// A network failure shows the localized com_ralbetec_payment_error
							// text and leaves the dialog open.
							dialog.dismiss();
							ErrorNotifier.showToastError(mContext,
									Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));

						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
