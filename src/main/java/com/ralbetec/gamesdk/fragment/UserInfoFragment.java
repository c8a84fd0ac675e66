/*
 * Shows the signed-in user's email and phone, lets the user edit them and optionally set a new
 * password, and sends the changes to the server. initVariables builds the preference, database,
 * network, dialog and logger objects that the other methods share. onCreateView reads lang and db,
 * so initVariables must have run before it. initActions shows the progress dialog and loads the
 * current profile. Both requests work the same way: show the dialog, call RalbetecNetworkHelper
 * with the stored access token, and dismiss the dialog in whichever Volley listener fires. A
 * successful update finishes the host activity.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.validate.ConfirmValidate;
import com.ralbetec.gamesdk.widget.RalbetecButton;
import com.ralbetec.gamesdk.widget.RalbetecEditText;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends BaseFragment implements View.OnClickListener {

    private RalbetecEditText editEmail;
    private RalbetecEditText editPhone;
    private EditText editPassword;
    private EditText editConfirmPass;
    private RalbetecButton btnUpdate;
    /**
     * Holds only the password-confirmation rule built in onCreateView; email and phone are not
     * validated through it.
     */
    private Form form;

    private RalbetecPreferenceHelper preferenceHelper;
    private RalbetecDatabaseHelper db;
    /**
     * lang selects the language of every label and toast text looked up through
     * Util.getTextString. gaId, when non-empty, makes each submitted update also send an analytics
     * event.
     */
    private String lang, gaId;

    private RalbetecNetworkHelper networkHelper;
    /**
     * The load request and the update request share this one dialog. Each request shows it and its
     * success and error listeners dismiss it.
     */
    private ProgressDialog dialog;
    private RalbetecLogger logger;
    private final String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here and the returned mParent is
        // left for the caller to attach.
        mParent = inflater.inflate(R.layout.com_ralbetec_fragment_user_info, null);

        editEmail = (RalbetecEditText) mParent.findViewById(R.id.com_ralbetec_edit_email);
        editPhone = (RalbetecEditText) mParent.findViewById(R.id.com_ralbetec_edit_phone);

        editPassword = (EditText) mParent.findViewById(R.id.com_ralbetec_edit_password);
        // Both password fields get the same light typeface, loaded from a raw font resource.
        editPassword.setTypeface(Util.fileStreamTypeface(mContext, R.raw.roboto_light));

        editConfirmPass = (EditText) mParent.findViewById(R.id.com_ralbetec_edit_confirm_pass);
        editConfirmPass.setTypeface(Util.fileStreamTypeface(mContext, R.raw.roboto_light));

        btnUpdate = (RalbetecButton) mParent.findViewById(R.id.com_ralbetec_btn_update);
        btnUpdate.setOnClickListener(this);
        
        // Every label is looked up by lang through db, so both fields must already be set by
        // initVariables when this runs.
        editEmail.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_email, db));
        editPhone.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_phone, db));
        editPassword.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_input_password_new, db));
        editConfirmPass.setHint(Util.getTextString(mContext, lang, R.string.com_ralbetec_re_input_password, db));
        btnUpdate.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_update_user, db));

        RalbetecTextView textChangePass = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_change_pass);
        textChangePass.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_question_change_pass, db));

        // The form checks the new password against its confirmation. onClick overrides a failed
        // check when both fields are empty.
        form = new Form();
        ConfirmValidate confirmFields = new ConfirmValidate(editPassword, editConfirmPass, lang);
        form.addValidates(confirmFields);

        return mParent;
    }

    @Override
    protected void initVariables() {
        // Reads the language, analytics id and API keys from preferences. Everything built here is
        // used by the later requests and callbacks, so this must run before onCreateView and
        // initActions.
        preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);
        lang = preferenceHelper.getLang();
        // db is built for the chosen lang and serves all text lookups in this fragment.
        db = new RalbetecDatabaseHelper(mContext, lang);
        gaId = preferenceHelper.getGaId();
        // getInstance returns a shared helper, which is initialised here with both the live and
        // the sandbox API key.
        networkHelper = RalbetecNetworkHelper.getInstance().init(
                mContext, preferenceHelper.getApiKey(), preferenceHelper.getSandboxApiKey());
        dialog = new ProgressDialog(mContext);
        dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
        logger = new RalbetecLogger(mContext);
    }

    @Override
    protected void initActions() {
        // Shown before the request starts, so the loading message stays up until one of the two
        // listeners dismisses it.
        dialog.show();
        getUserInfo();
    }

    private void getUserInfo() {
        // The access token is read from preferences at call time, so the request uses whatever
        // token was stored most recently.
        networkHelper.getUserInfo(preferenceHelper.getAccessToken(), getUserInfoSuccess(), getUserInfoError());
    }

    private Response.Listener<JSONObject> getUserInfoSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logger.info(TAG, response.toString());
                // Dismissed before parsing, so a malformed response still clears the dialog.
                dialog.dismiss();
                try {
                    // A missing status or error_code key throws JSONException, which is only
                    // printed. The fields then stay empty and no message is shown.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // Counts as success only when status is true and error_code is 0. For example,
                    // status true with error_code 5 still takes the error branch and shows a toast
                    // for code 5.
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        // Each field is filled only if its key is present, so an absent key leaves
                        // the current text. A present but empty email fills the field and leaves
                        // it editable.
                        if (data.has("email")) {
                            String email = data.getString("email");
                            editEmail.setText(email);
                            // an account that already has an email cannot change it here
                            if (email != null && !TextUtils.isEmpty(email)) {
                                editEmail.setText(email);
                                editEmail.setEnabled(false);
                            }
                        }
                        if (data.has("phone")) {
                            editPhone.setText(data.getString("phone"));
                        }
                    } else {
                        ErrorNotifier.showToastError(mContext, errorCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getUserInfoError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first so a network failure does not leave the dialog showing. The
                // toast is a fixed text looked up by lang, not details from the VolleyError.
                dialog.dismiss();
                error.printStackTrace();
                ErrorNotifier.showToastError(mContext,
                        Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only the update button is handled, and it is the only view this fragment registers the
        // listener on.
        int id = v.getId();
        if (id == R.id.com_ralbetec_btn_update) {
            boolean submit = form.validate();
            // leaving both password fields empty means the password is not changed
            if (TextUtils.isEmpty(editPassword.getText().toString()) &&
                    TextUtils.isEmpty(editConfirmPass.getText().toString())) {
                submit = true;
            }
            // If validation fails and at least one password field has text, nothing is sent and no
            // dialog is shown.
            if (submit) {
                JSONObject json = new JSONObject();
                try {
                    String email = editEmail.getText().toString();
                    String phone = editPhone.getText().toString();
                    String password = editPassword.getText().toString();

                    // Only non-empty values are put, so a cleared field is left out of the request
                    // instead of being sent as an empty string. With email and phone filled and no
                    // password, the body holds just those two keys.
                    if (!TextUtils.isEmpty(email)) {
                        json.put("email", email);
                    }
                    if (!TextUtils.isEmpty(phone)) {
                        json.put("phone", phone);
                    }
                    if (!TextUtils.isEmpty(password)) {
                        json.put("password", password);
                    }
                    // The dialog appears only after the body is built. The analytics event below
                    // is sent right after updateUserInfo is called, not after its response
                    // arrives.
                    dialog.show();
                    networkHelper.updateUserInfo(
                            preferenceHelper.getAccessToken(), json.toString(), updateSuccess(), updateError());
                    if (!TextUtils.isEmpty(gaId)) {
                        networkHelper.sendGaEvent(gaId, "update user info");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Response.Listener<JSONObject> updateSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logger.info(TAG, response.toString());
                // Dismissed before parsing, as in the load listener.
                dialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    // When status is true, the host activity is finished. The server's message is
                    // shown as a toast whether status is true or false. A missing message key
                    // throws, and the toast is then skipped.
                    if (status) {
                        getActivity().finish();
                    }
                    String message = response.getString("message");
                    ErrorNotifier.showToastError(mContext, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener updateError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handled like the load failure: dismiss the dialog and show the fixed text looked
                // up by lang.
                dialog.dismiss();
                ErrorNotifier.showToastError(mContext,
                        Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
            }
        };
    }
}
