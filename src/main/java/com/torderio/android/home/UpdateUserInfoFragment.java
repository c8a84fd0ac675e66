/*
 * Shows a dialog, built entirely in code, where a signed-in user completes their profile:
 * username, an optional password with confirmation, email and display name. Update checks the
 * fields with checkInput and sends them to one of two endpoints, chosen by the fromGameSDK
 * argument. On success it signs in again, either by logging in with the typed password or by
 * converting the saved access token, and parserResponse then stores the session, starts
 * ChatService and posts events. A header logout icon, shown only when preferences allow it, runs a
 * quick logout after a confirm dialog. The argument bundle from newInstance is read by
 * onViewCreated, onClick and the listeners, and the shared progress field is created before each
 * request and dismissed by its listeners.
 */
package com.torderio.android.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetec.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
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
import com.torderio.android.core.volley.Response.ErrorListener;
import com.torderio.android.core.volley.Response.Listener;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoFragment extends BaseLoginDialogFragment implements OnClickListener, OnTouchListener {

    private static final String TAG = UpdateUserInfoFragment.class.getSimpleName();

    private ImageView imgLogout;

    private TextView txtName;

    private EditText edtName;

    private EditText edtPassword;

    private EditText edtConfirmPw;

    private EditText edtEmail;

    private EditText edtFullname;

    private Button btnCancel;

    private Button btnUpdate;

    /**
     * Copy of the username field taken when Update is clicked; the login listeners later reuse it
     * to sign in again.
     */
    private String userName;

    /**
     * Copy of the password field taken when Update is clicked. It is empty when the password
     * fields are hidden, and the update listeners then convert the access token instead of logging
     * in.
     */
    private String password;

    private String confirmPw;

    /**
     * Copy of the email field; the game-SDK success path saves it to preferences.
     */
    private String email;

    private String fullName;

    /**
     * Progress dialog shared by every request: onClick or the logout confirm creates it just
     * before a request, and the matching listener dismisses it.
     */
    private TordeRioProgress progress;

    /**
     * Handles the quick-logout reply. It counts as a success only when status is true and
     * errorCode is 0; a missing errorCode defaults to 0, so a reply holding just status true also
     * succeeds.
     */
    private Listener<JSONObject> quickLogoutListener = new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(context, "Logout request success");
            TordeRioLog.d(response.toString());
            progress.dismiss();
            boolean status = JSONUtil.getBoolean(response, "status", false);
            int errorCode = JSONUtil.getInt(response, "errorCode", 0);
            String message = JSONUtil.getString(response, "error", "Logout error");
            if (status && errorCode == 0) {
                ws.sendGaEventNomal("logout_quick_success");
                TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("logout_success", language));
                toast.show();
                // Clears the stored login so later screens treat the user as signed out.
                TordeRioPreferences pref = TordeRioPreferences.getInstance().init(context);
                pref.clearLogin();

                // The package name is the folder key that Util.deleteStoreFile uses, so the same
                // files written under this name by parserResponse are removed here.
                String localPath = context.getPackageName();

                Util.deleteStoreFile(localPath, "track.tordeRio");
                Util.deleteStoreFile(localPath, "session.tordeRio");
                Util.deleteStoreFile(localPath, "user.tordeRio");
                Util.deleteStoreFile(localPath, "subs.torderio");
                Util.deleteStoreFile(localPath, "game.tordeRio");

                // Posts a finish event so the hosting activity closes, then broadcasts the logout
                // action for any receiver outside this fragment.
                EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
                context.sendBroadcast(new Intent("com.torderio.android.logout"));

                // MSG_STOP is broadcast only when the "com.ralbetec.torderio" package is not
                // installed.
                if (!Util.checkAppInstalled(context, "com.ralbetec.torderio"))
                    sendMessage(ChatService.MSG_STOP, null, null, null);

            } else {
                ws.sendGaEventLogin("logout_quick_error");
                TordeRioToast toast = new TordeRioToast(context, message);
                toast.show();
            }
        }
    };

    /**
     * Runs when the logout request itself fails, for example with no connection. It shows a fixed
     * English message instead of a localized string.
     */
    private ErrorListener quickLogoutErrorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            TordeRioLog.i(context, "Logout request error");
            TordeRioLog.d("Request error: " + error.getMessage());
            progress.dismiss();
            ws.sendGaEventLogin("logout_quick_error");
            TordeRioToast toast = new TordeRioToast(context, "Logout error!");
            toast.show();
        }
    };

    /**
     * Handles the reply to the game-SDK update. Here the error code is read under the key
     * error_code, while updateUserListener reads errorCode.
     */
    private Listener<JSONObject> updateUserGameSDKListener = new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(getActivity(), "Update user game sdk request success");
            TordeRioLog.d(response.toString());

            boolean status = JSONUtil.getBoolean(response, "status", false);
            int errorCode = JSONUtil.getInt(response, "error_code", 0);
            if (status && errorCode == 0) {
                ws.sendGaEventLogin("update_info_success");
                // Saves the profile state: clears the flag asking for a password update and stores
                // the email the user just submitted.
                pref.saveRequireUpdatePassword(false);
                pref.saveEmailFromGameSDK(email);
                try {
                    // The progress dialog is left showing on this path because the follow-up
                    // request's listener dismisses it. An empty password means the password fields
                    // were hidden (checkInput rejects an empty password when they are shown), so
                    // the account is re-authenticated with the token from the arguments.
                    if (TextUtils.isEmpty(password)) {
                        ws.convertAccessToken(getArguments().getString("access_token"), convertAccessTokenListener, convertAccessTokenErrorListener);
                    } else {
                        ws.login(TAG, userName, password, loginListener, loginErrorListener);
                    }
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // On a failed update the flow stops here, so the dialog is dismissed and the
                // server's message, or "Error", is shown.
                progress.dismiss();
                ws.sendGaEventLogin("update_info_error");
                TordeRioToast toast = new TordeRioToast(context, JSONUtil.getString(response, "message", "Error"));
                toast.show();
            }

        }
    };

    /**
     * Handles the reply to the regular update endpoint. It follows the same re-authentication
     * choice as the game-SDK listener but saves nothing to preferences first.
     */
    private Listener<JSONObject> updateUserListener = new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(getActivity(), "Update info request success");
            TordeRioLog.d(response.toString());

            boolean status = JSONUtil.getBoolean(response, "status", false);
            int errorCode = JSONUtil.getInt(response, "errorCode", 0);
            if (status && errorCode == 0) {
                ws.sendGaEventLogin("update_info_success");
                try {
                    if (TextUtils.isEmpty(password)) {
                        ws.convertAccessToken(getArguments().getString("access_token"), convertAccessTokenListener, convertAccessTokenErrorListener);
                    } else {
                        ws.login(TAG, userName, password, loginListener, loginErrorListener);
                    }
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                progress.dismiss();
                ws.sendGaEventLogin("update_info_error");
                TordeRioToast toast = new TordeRioToast(context, JSONUtil.getString(response, "message", "Error"));
                toast.show();
            }

        }
    };

    /**
     * Shared network-error handler for both update endpoints; it ends the flow with a localized
     * cannot-connect message.
     */
    private ErrorListener updateUserErrorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            TordeRioLog.i(getActivity(), "Update info request error");
            TordeRioLog.d("Request error: " + error.getMessage());
            progress.dismiss();
            ws.sendGaEventLogin("update_info_error");
            TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
            toast.show();
        }
    };

    /**
     * Final step of the password path: closes the progress dialog and hands the login reply to
     * parserResponse, which decides between success and error.
     */
    private Listener<JSONObject> loginListener = new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(getActivity(), "Login request success");

            progress.dismiss();
            parserResponse(response);
        }
    };

    private ErrorListener loginErrorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            TordeRioLog.i(getActivity(), "Login request error");
            TordeRioLog.d("Request error: " + error.getMessage());
            progress.dismiss();
            TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
            toast.show();
        }
    };

    /**
     * Final step of the token path, used when no password was entered.
     */
    private Listener<JSONObject> convertAccessTokenListener = new Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(context, "convert accessToken request success");

            // parserResponse sets the login flag only when the response succeeds.
            progress.dismiss();
            parserResponse(response);
        }
    };

    /**
     * Token-conversion failure. The message is localized with pref.getCurrentLanguage() rather
     * than the language field the other handlers use.
     */
    private ErrorListener convertAccessTokenErrorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            TordeRioLog.i(context, "convert accessToken request error");
            progress.dismiss();
            Toast.makeText(context, daoManager.getStringByKey("request_error", pref.getCurrentLanguage()), Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Packs the arguments that drive the fragment: fromGameSDK picks the endpoint and locks the
     * username, updatePassword shows the password fields, a non-empty email is prefilled and
     * locked, and access_token serves the game-SDK update and the token conversion. The other
     * methods read these with getArguments(), so the fragment is expected to be created through
     * this method.
     */
    public static UpdateUserInfoFragment newInstance(String accessToken, String email, boolean updatePassword, String username, boolean fromGameSDK) {
        UpdateUserInfoFragment fragment = new UpdateUserInfoFragment();
        Bundle data = new Bundle();
        data.putString("email", email);
        data.putBoolean("fromGameSDK", fromGameSDK);
        data.putBoolean("updatePassword", updatePassword);
        data.putString("username", username);
        data.putString("access_token", accessToken);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Builds the whole view in code: a vertical root holding a header (logout icon on the right,
     * with title and username to its left), a divider, and a ScrollView wrapping the input card
     * and the button row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature must be called before the dialog's content is set, which is why it comes
        // first; it removes the dialog's title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // headerSize (48dp) sets the logout icon's width and height, each input row's height and
        // the button row's height. padding (8dp) is the base spacing, often doubled or halved
        // below.
        int headerSize = DeviceUtil.convertDpToPixel(context, 48);
        int padding = DeviceUtil.convertDpToPixel(context, 8);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#f4f4f6"));
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        RelativeLayout layoutHeader = new RelativeLayout(context);
        layoutHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        imgLogout = new ImageView(context);
        // Gives the icon an id so the title and name can refer to it in their LEFT_OF rules.
        ResourceUtil.setViewId(imgLogout);
        ResourceUtil.setImageBitmap(imgLogout, daoManager, "com_torderio_btn_logout.png");
        ResourceUtil.setViewBackground(imgLogout, ResourceUtil.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        // The right padding is doubled (16dp against 8dp on the other sides), pushing the icon
        // further from the dialog edge.
        imgLogout.setPadding(padding, padding, padding * 2, padding);
        RelativeLayout.LayoutParams lpLogout = new RelativeLayout.LayoutParams(headerSize, headerSize);
        lpLogout.addRule(RelativeLayout.CENTER_VERTICAL);
        lpLogout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgLogout.setLayoutParams(lpLogout);

        // When logout is disabled the icon is GONE and gets no click listener, so onClick's logout
        // branch cannot run.
        if (pref.enableLogout()) {
            imgLogout.setClickable(true);
            imgLogout.setOnClickListener(this);
            imgLogout.setVisibility(View.VISIBLE);
        } else {
            imgLogout.setVisibility(View.GONE);
        }

        TextView txtTitle = new TextView(context);
        ResourceUtil.setViewId(txtTitle);
        txtTitle.setPadding(padding * 2, padding, 0, 0);
        txtTitle.setText(daoManager.getStringByKey("update_info_warn", language));
        txtTitle.setTextSize(14);
        txtTitle.setTextColor(Color.parseColor("#8e8e93"));
        txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // LEFT_OF stops the title text from running under the logout icon.
        lpTitle.addRule(RelativeLayout.LEFT_OF, imgLogout.getId());
        txtTitle.setLayoutParams(lpTitle);

        txtName = new TextView(context);
        ResourceUtil.setViewId(txtName);
        txtName.setPadding(padding * 2, 0, 0, padding);
        txtName.setTextSize(14);
        txtName.setTextColor(Color.parseColor("#1d67f1"));
        RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // BELOW places the username under the title, which is why txtTitle also needed an id.
        lpName.addRule(RelativeLayout.BELOW, txtTitle.getId());
        lpName.addRule(RelativeLayout.LEFT_OF, imgLogout.getId());
        txtName.setLayoutParams(lpName);

        layoutHeader.addView(imgLogout);
        layoutHeader.addView(txtTitle);
        layoutHeader.addView(txtName);

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#e8eaf1"));
        // The header divider is 1dp, converted to pixels, while the separators between input rows
        // below are a fixed 1 pixel.
        line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1)));

        LinearLayout layoutInput = new LinearLayout(context);
        // The white nine-patch gives the inputs one shared card background; each EditText clears
        // its own background so only the card and the separators show.
        ResourceUtil.setViewBackgroundNinePatch(context, layoutInput, daoManager, "com_torderio_btn_white.9.png");
        layoutInput.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpInput.setMargins(padding * 2, padding, padding * 2, 0);
        layoutInput.setLayoutParams(lpInput);

        edtName = new EditText(context);
        ResourceUtil.setViewBackground(edtName, null);
        ResourceUtil.setCompoundDrawablesLeft(context, edtName, daoManager, "ic_sdk_username.png");
        edtName.setCompoundDrawablePadding(padding);
        edtName.setHint(daoManager.getStringByKey("username", language));
        edtName.setTextColor(Color.BLACK);
        edtName.setHintTextColor(Color.parseColor("#8e8e93"));
        edtName.setTextSize(14);
        edtName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize));

        View line1 = new View(context);
        line1.setBackgroundColor(Color.parseColor("#cccccc"));
        line1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        edtPassword = new EditText(context);
        ResourceUtil.setViewBackground(edtPassword, null);
        ResourceUtil.setCompoundDrawablesLeft(context, edtPassword, daoManager, "ic_sdk_password.png");
        edtPassword.setCompoundDrawablePadding(padding);
        edtPassword.setHint(daoManager.getStringByKey("password", language));
        edtPassword.setTextColor(Color.BLACK);
        edtPassword.setHintTextColor(Color.parseColor("#8e8e93"));
        edtPassword.setTextSize(14);
        // The password variation masks the typed characters; the confirm field below uses the same
        // input type.
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtPassword.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize));

        View line2 = new View(context);
        line2.setBackgroundColor(Color.parseColor("#cccccc"));
        line2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        edtConfirmPw = new EditText(context);
        ResourceUtil.setViewBackground(edtConfirmPw, null);
        ResourceUtil.setCompoundDrawablesLeft(context, edtConfirmPw, daoManager, "ic_sdk_password.png");
        edtConfirmPw.setCompoundDrawablePadding(padding);
        edtConfirmPw.setHint(daoManager.getStringByKey("confirm_password", language));
        edtConfirmPw.setTextColor(Color.BLACK);
        edtConfirmPw.setHintTextColor(Color.parseColor("#8e8e93"));
        edtConfirmPw.setTextSize(14);
        edtConfirmPw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtConfirmPw.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize));

        View line3 = new View(context);
        line3.setBackgroundColor(Color.parseColor("#cccccc"));
        line3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        edtEmail = new EditText(context);
        ResourceUtil.setViewBackground(edtEmail, null);
        ResourceUtil.setCompoundDrawablesLeft(context, edtEmail, daoManager, "ic_sdk_email.png");
        edtEmail.setCompoundDrawablePadding(padding);
        edtEmail.setHint(daoManager.getStringByKey("email", language));
        edtEmail.setTextColor(Color.BLACK);
        edtEmail.setHintTextColor(Color.parseColor("#8e8e93"));
        edtEmail.setTextSize(14);
        edtEmail.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize));

        View line4 = new View(context);
        line4.setBackgroundColor(Color.parseColor("#cccccc"));
        line4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        edtFullname = new EditText(context);
        ResourceUtil.setViewBackground(edtFullname, null);
        ResourceUtil.setCompoundDrawablesLeft(context, edtFullname, daoManager, "ic_sdk_fullname.png");
        edtFullname.setCompoundDrawablePadding(padding);
        edtFullname.setHint(daoManager.getStringByKey("display_name", language));
        edtFullname.setTextColor(Color.BLACK);
        edtFullname.setHintTextColor(Color.parseColor("#8e8e93"));
        edtFullname.setTextSize(14);
        edtFullname.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize));

        // The order of rows matters to the user: username, password, confirm, email, display name,
        // each pair split by a separator.
        layoutInput.addView(edtName);
        layoutInput.addView(line1);
        layoutInput.addView(edtPassword);
        layoutInput.addView(line2);
        layoutInput.addView(edtConfirmPw);
        layoutInput.addView(line3);
        layoutInput.addView(edtEmail);
        layoutInput.addView(line4);
        layoutInput.addView(edtFullname);

        LinearLayout layoutAction = new LinearLayout(context);
        layoutAction.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpWrapperAction = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerSize);
        lpWrapperAction.setMargins(padding * 2, padding, padding * 2, padding);
        layoutAction.setLayoutParams(lpWrapperAction);

        btnCancel = new Button(context);
        ResourceUtil.setViewBackgroundNinePatch(context, btnCancel, daoManager, "com_torderio_btn_white.9.png");
        btnCancel.setText(daoManager.getStringByKey("cancel", language));
        btnCancel.setTextColor(Color.parseColor("#8e8e93"));
        btnCancel.setTextSize(14);
        btnCancel.setTypeface(btnCancel.getTypeface(), Typeface.BOLD);
        // Both buttons have width 0 and weight 1, so they split the row evenly. Their margins of
        // padding/2 (4dp each) leave an 8dp gap between them.
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        lpCancel.setMargins(0, 0, padding / 2, 0);
        btnCancel.setLayoutParams(lpCancel);
        btnCancel.setOnClickListener(this);
        // Touch listeners give press feedback by changing alpha; onTouch returns false, so the
        // click still reaches onClick.
        btnCancel.setOnTouchListener(this);

        btnUpdate = new Button(context);
        ResourceUtil.setViewBackgroundNinePatch(context, btnUpdate, daoManager, "com_torderio_btn_blue.9.png");
        btnUpdate.setText(daoManager.getStringByKey("update", language));
        btnUpdate.setTextColor(Color.WHITE);
        btnUpdate.setTextSize(14);
        btnUpdate.setTypeface(btnUpdate.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams lpRegister = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        lpRegister.setMargins(padding / 2, 0, 0, 0);
        btnUpdate.setLayoutParams(lpRegister);
        btnUpdate.setOnClickListener(this);
        btnUpdate.setOnTouchListener(this);

        layoutAction.addView(btnCancel);
        layoutAction.addView(btnUpdate);

        LinearLayout layoutScroll = new LinearLayout(context);
        layoutScroll.setOrientation(LinearLayout.VERTICAL);
        layoutScroll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layoutScroll.addView(layoutInput);
        layoutScroll.addView(layoutAction);

        // The ScrollView keeps every field and both buttons reachable when the screen is short or
        // the keyboard covers part of the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        scrollView.addView(layoutScroll);

        root.addView(layoutHeader);
        root.addView(line);
        root.addView(scrollView);

        return root;
    }

    /**
     * Applies the arguments once the views exist, since the fields are only created in
     * onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ws.sendGaScreenView("update_info");

        // Game-SDK users see and submit the username from the arguments and cannot edit it. Other
        // users start from the stored display name and may change it.
        if (getArguments().getBoolean("fromGameSDK")) {
            txtName.setText(getArguments().getString("username"));
            edtName.setText(getArguments().getString("username"));
            edtName.setEnabled(false);
        } else {
            txtName.setText(pref.getDisplayName());
            edtName.setText(pref.getDisplayName());
        }
        // Hiding the password fields also makes checkInput skip every password check and leaves
        // password empty, so the update then ends with a token conversion instead of a login.
        if (getArguments().getBoolean("updatePassword")) {
            edtPassword.setVisibility(View.VISIBLE);
            edtConfirmPw.setVisibility(View.VISIBLE);
        } else {
            edtPassword.setVisibility(View.GONE);
            edtConfirmPw.setVisibility(View.GONE);
        }

        // A known email is shown but locked, so the submitted email always matches the one passed
        // in.
        if (!TextUtils.isEmpty(getArguments().getString("email"))) {
            edtEmail.setText(getArguments().getString("email"));
            edtEmail.setEnabled(false);
        }
    }

    /**
     * Any dismissal, whether Cancel, back, or closing after a successful update, posts the finish
     * event that closes the hosting activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    /**
     * Tells the three clickable views apart by identity: logout icon, Cancel and Update.
     */
    @Override
    public void onClick(View v) {
        if (v == imgLogout) {
            ws.sendGaEventLogin("logout_quick");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(daoManager.getStringByKey("confirm_logout", language));
            builder.setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The progress dialog and the logout request start only after the user
                    // confirms; Cancel in the alert just closes it.
                    progress = new TordeRioProgress(context, daoManager.getStringByKey("logging_out", language));
                    progress.show();
                    ws.quickLogout(TAG, 0, quickLogoutListener, quickLogoutErrorListener);
                    ws.sendGaEventNomal("logout");
                }
            });
            builder.setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (v == btnCancel) {
            this.dismiss();
        } else if (v == btnUpdate) {
            // Copies every field into the instance fields first, because the asynchronous
            // listeners read these copies after this method returns.
            userName = edtName.getText().toString();
            password = edtPassword.getText().toString();
            confirmPw = edtConfirmPw.getText().toString();
            email = edtEmail.getText().toString();
            fullName = edtFullname.getText().toString();

            // An empty message from checkInput means every check passed; otherwise the first
            // failing rule's message is shown and no request is sent.
            String message = checkInput(userName, password, confirmPw, email, fullName);
            if (TextUtils.isEmpty(message)) {
                JSONObject data = new JSONObject();
                try {
                    data.put("username", userName);
                    // The password is sent only when it is non-empty, so a hidden password row
                    // leaves the password key out of the request.
                    if (!TextUtils.isEmpty(password))
                        data.put("password", password);
                    data.put("email", email);
                    data.put("fullname", fullName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Created before the request is sent so the listeners always have a dialog to
                // dismiss.
                progress = new TordeRioProgress(context);
                progress.show();

                // fromGameSDK picks the endpoint. The game-SDK call authenticates with the access
                // token from the arguments, and both calls share the same error listener.
                if (getArguments().getBoolean("fromGameSDK")) {
                    ws.updateUserInfoGameSDK(getArguments().getString("access_token"), data.toString(), updateUserGameSDKListener, updateUserErrorListener);
                    ws.sendGaEventLogin("update_info");
                } else {
                    ws.updateInfo(TAG, data.toString(), updateUserListener, updateUserErrorListener);
                    ws.sendGaEventLogin("update_info");
                }
            } else {
                TordeRioToast toast = new TordeRioToast(context, message);
                toast.show();
            }
        }

    }

    /**
     * Dims a pressed button to 70% opacity and restores full opacity on release. Returning false
     * lets the normal click handling run too.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewHelper.setAlpha(v, 0.7f);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ViewHelper.setAlpha(v, 1.0f);
        }
        return false;
    }

    /**
     * Returns the message for the first rule that fails, checked in a fixed order, or an empty
     * string when all pass. Password rules apply only while their fields are VISIBLE, and the
     * email is only checked for being non-empty. Example: name "a", both password fields shown, pw
     * "x", confirm "y" returns msg_confirm_not_correct before the email is looked at.
     */
    private String checkInput(String name, String pw, String confirmPw, String email, String fullname) {
        String message = "";

        if (TextUtils.isEmpty(name)) {
            message = daoManager.getStringByKey("msg_username_empty", language);
        } else if (edtPassword.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pw)) {
            message = daoManager.getStringByKey("msg_password_empty", language);
        } else if (edtConfirmPw.getVisibility() == View.VISIBLE && TextUtils.isEmpty(confirmPw)) {
            message = daoManager.getStringByKey("msg_confirm_pw_empty", language);
        } else if (edtPassword.getVisibility() == View.VISIBLE && edtConfirmPw.getVisibility() == View.VISIBLE && !TextUtils.equals(pw, confirmPw)) {
            message = daoManager.getStringByKey("msg_confirm_not_correct", language);
        } else if (TextUtils.isEmpty(email)) {
            message = daoManager.getStringByKey("msg_email_empty", language);
        } else if (TextUtils.isEmpty(fullname)) {
            message = daoManager.getStringByKey("msg_fullname_empty", language);
        }

        return message;
    }

    /**
     * Finishes a login or token conversion. Success needs status true and errorCode 0; otherwise
     * the reply's error text, or "Error", is shown and nothing is stored.
     */
    private void parserResponse(JSONObject response) {
        boolean status = JSONUtil.getBoolean(response, "status", false);
        int errorCode = JSONUtil.getInt(response, "errorCode", 0);
        String error = JSONUtil.getString(response, "error", "Error");
        if (status && errorCode == 0) {

            // The full reply is saved as the session file under the package-name folder; quick
            // logout deletes this same file.
            Util.writeToFile(context.getPackageName(), response.toString(), "session.tordeRio");

            JSONObject jsoData = JSONUtil.getJSONObject(response, "data");

            // The "ralbetec" block is optional and is copied to the old SDK session file only when
            // present.
            if (jsoData.has("ralbetec")) {
                JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData, "ralbetec");
                Util.writeToOldFile(jsoRalbetec.toString(), StorageUtil.OLD_SDK_SESSION_FILE);
            }
            // The session fields come from data.torderio; any missing key is stored as an empty
            // string, not left unchanged.
            JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");
            pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token", ""));
            pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
            pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));
            pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
            pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
            // Marks a full login and clears the quick-login flag; the home screen and logout rely
            // on these flags.
            pref.setLogin(true);
            pref.setQuick(false);

            // Subscription
            JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio, "subscription");
            JSONUtil.getString(jsoSubscription, "host", "");
            JSONUtil.getInt(jsoSubscription, "port", 0);
            JSONUtil.getString(jsoSubscription, "encrypt", "");
            JSONUtil.getString(jsoSubscription, "clientId", "");
            JSONUtil.getString(jsoSubscription, "publicKey", "");

            // Starts the chat service only after the session is saved, so the service starts with
            // the new session already stored.
            context.startService(new Intent(context, ChatService.class));

            // Welcome uses the display name and avatar just saved, so the event reflects the new
            // profile. The finish event then closes the hosting activity.
            EventBus.getDefault().post(new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

            // Broadcasts the new user id and display name to receivers outside this fragment. Both
            // are read again from the reply, with empty strings as defaults.
            Intent updateIntent = new Intent("com.torderio.updateUserInfo");
            updateIntent.putExtra("userId", JSONUtil.getString(jsoTorderio, "userId", ""));
            updateIntent.putExtra("displayName", JSONUtil.getString(jsoTorderio, "fullname", ""));
            context.sendBroadcast(updateIntent);
        } else {
            TordeRioToast toast = new TordeRioToast(context, error);
            toast.show();
        }
    }

    /**
     * Sends a broadcast on the com.ralbetec.torderio.MESSAGE action, carrying the message type and
     * three string arguments in one bundle. The logout path passes null for all three strings, so
     * they are put into the bundle as null extras.
     */
    private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {

        Intent i = new Intent("com.ralbetec.torderio.MESSAGE");
        Bundle b = new Bundle();
        b.putInt("msgtype", msgtype);
        b.putString("arg1", arg1);
        b.putString("arg2", arg2);
        b.putString("arg3", arg3);
        i.putExtras(b);
        context.sendBroadcast(i);
    }

}
