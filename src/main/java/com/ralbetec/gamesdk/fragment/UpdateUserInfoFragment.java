/*
 * Shows a dialog that asks the user to set a username, and optionally an email and phone, for the
 * session passed to newInstance. onCreate reads preferences and the session from the arguments,
 * and onCreateView then prefills the username and locks the email field when the session already
 * has one. Update sends the fields as JSON with the session's access token; on success the new
 * username is saved to preferences and to the session file, and the activity finishes. Skip
 * finishes the activity without any request.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.ralbetec.gamesdk.widget.RalbetecButton;
import com.ralbetec.gamesdk.widget.RalbetecEditText;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.support.v4.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoFragment extends DialogFragment implements
		View.OnClickListener {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Both values are copied from the session argument in onCreate, and email decides whether the
	 * email field is locked.
	 */
	private String accessToken, email;

	/**
	 * Set in newInstance and replaced in onCreate with the activity that hosts this fragment, so a
	 * recreated dialog uses its current activity.
	 */
	private Context mContext;
	private RalbetecSession user;
	private RalbetecEditText editUsername, editEmail, editPhone;
	private RalbetecButton btnSkip, btnUpdate;
	private ProgressDialog dialog;
	private RalbetecPreferenceHelper helper;
	private RalbetecNetworkHelper nwHelper;

	/**
	 * updatedUsername is set in onClick just before the request, and the success listener reads it
	 * to save the new name.
	 */
	private String username, apiKey, sandboxApiKey, lang, updatedUsername,
			gaId;
	
	private RalbetecLogger logger;

	private RalbetecDatabaseHelper db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relies on onCreate having already set lang, db and username, which the fragment
		// lifecycle guarantees by running onCreate before onCreateView.
		getDialog().setTitle(R.string.com_ralbetec_warning);
		View mParent = inflater.inflate(
				R.layout.com_ralbetec_fragment_update_user_info, null);

		RalbetecTextView textWarning = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_warning_update_username);
		textWarning.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_warning_update_username, db));

		editEmail = (RalbetecEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_email);
		editEmail.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_email, db));
		editUsername = (RalbetecEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_username);
		editUsername.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_user, db));
		editPhone = (RalbetecEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_phone);
		editPhone.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_phone, db));
		btnSkip = (RalbetecButton) mParent.findViewById(R.id.com_ralbetec_btn_skip);
		btnSkip.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_skip, db));
		btnUpdate = (RalbetecButton) mParent
				.findViewById(R.id.com_ralbetec_btn_update);
		btnUpdate.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_update_user, db));

		btnSkip.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);

		editUsername.setText(username);
		// An existing email is shown but cannot be edited; its text is still read and sent on
		// update.
		if (!TextUtils.isEmpty(email)) {
			editEmail.setText(email);
			editEmail.setEnabled(false);
		}

		return mParent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		helper = RalbetecPreferenceHelper.getInstance().init(mContext);
		apiKey = helper.getApiKey();
		sandboxApiKey = helper.getSandboxApiKey();
		lang = helper.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);

		dialog = new ProgressDialog(mContext);
		dialog.setMessage(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_updating, db));
		user = getArguments().getParcelable("com.ralbetec.gamesdk.session");
		accessToken = user.accessToken;
		username = user.username;
		gaId = helper.getGaId();
		email = user.email;
		logger = new RalbetecLogger(mContext);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.com_ralbetec_btn_skip) {
			getActivity().finish();
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaEvent(gaId, "Skip update user info");
			}
		} else {
			JSONObject json = new JSONObject();
			try {
				// This local email shadows the field and holds whatever the email box contains at
				// click time.
				String email = editEmail.getText().toString(),
						phone = editPhone.getText().toString();
				updatedUsername = editUsername.getText().toString();
				// An empty username stops the request with a toast. Empty email and phone are left
				// out of the JSON, so username "player1", no email and phone "123" send
				// {"username":"player1","phone":"123"}.
				if (TextUtils.isEmpty(updatedUsername)) {
					Toast.makeText(
							mContext,
							Util.getTextString(mContext, lang,
									R.string.com_ralbetec_username_cannot_empty,
									db), Toast.LENGTH_SHORT).show();
				} else {
					json.put("username", updatedUsername);
					if (!TextUtils.isEmpty(email)) {
						json.put("email", email);
					}
					if (!TextUtils.isEmpty(phone)) {
						json.put("phone", phone);
					}
					dialog.show();
					nwHelper.updateUserInfo(accessToken, json.toString(),
							updateSuccess(), updateError());
					if (!TextUtils.isEmpty(gaId)) {
						nwHelper.sendGaEvent(gaId, "Update user info");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("static-access")
	private Response.Listener<JSONObject> updateSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					if (status) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"Update user info success");
						}
						// The new name is written to preferences, to the in-memory session and,
						// through Util.writeToFile, to "session.sdk" as the session's JSON.
						helper.saveUsername(updatedUsername);
						user.username = updatedUsername;
						Util.writeToFile(JsonUtil.createJsonStringFromUser(user),
								mContext.getPackageName(),
								"session.sdk");
						getActivity().finish();
					} else {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Update user info error "
									+ response.getString("message"));
						}
					}

					// Runs after either branch, so the server's message is toasted on success as
					// well as on failure.
					String message = response.getString("message");
					ErrorNotifier.showToastError(mContext, message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Any network failure shows the generic payment error string.
	 */
	private Response.ErrorListener updateError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ErrorNotifier.showToastError(mContext, Util.getTextString(
						mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	/**
	 * The session goes into the arguments, which survive recreation; the context stored here is
	 * replaced in onCreate.
	 */
	public static UpdateUserInfoFragment newInstance(Context context,
			RalbetecSession session) {
		UpdateUserInfoFragment fragment = new UpdateUserInfoFragment();
		fragment.mContext = context;
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.ralbetec.gamesdk.session", session);
		fragment.setArguments(bundle);
		return fragment;
	}
}
