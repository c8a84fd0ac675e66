/*
 * Builds a sign-up form in code, checks that all four fields are filled, sends the registration
 * request and, on success, stores the returned session and starts the chat service. onCreate must
 * run before onCreateView, because the view code reads context, daoManager and language for icons
 * and localized strings. onClick shows a progress dialog and fires the request. Both Volley
 * listeners dismiss that dialog; on a reply, parserResponse either saves the session and posts the
 * welcome and finish events or toasts an error.
 */
package com.torderio.android.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralbetec.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONObject;

/**
 * Register page of the login dialog without the TordeRio app: username, password, email and
 * display name in one form. A successful sign-up logs the user in like the login page does.
 */
public class UserRegisterFragment extends Fragment implements View.OnClickListener {

	/**
	 * Also passed as the first argument of ws.register.
	 */
	private static final String TAG = UserRegisterFragment.class.getSimpleName();
	private static final int TEXTSIZE = 14;

	/**
	 * Created in onCreateView and read by onClick.
	 */
	private EditText edtName, edtPassword, edtEmail, edtFullname;
	private Button btnSignUp;

	private Context context;
	private DaoManager daoManager;
	/**
	 * Read once in onCreate; every hint, label and message below uses it, so a language changed
	 * later is not seen by this instance.
	 */
	private String language;
	private TordeRioWS ws;
	private TordeRioPreferences pref;
	/**
	 * Replaced on each valid sign-up click and dismissed by whichever listener answers.
	 */
	private TordeRioProgress progress;

	public static UserRegisterFragment newInstance() {
		UserRegisterFragment fragment = new UserRegisterFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Shared singletons set up with the activity context, which getActivity returns here
		// because onCreate runs after the fragment is attached.
		ws = TordeRioWS.getInstance().initialize(context);
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 48dp rows for the fields and button, 8dp base spacing; the side margins are twice that.
		int height = DeviceUtil.convertDpToPixel(context, 48);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The four fields are stacked in one white box, with 1px lines between them.
		LinearLayout layoutWrapperInput = new LinearLayout(context);
		layoutWrapperInput.setOrientation(LinearLayout.VERTICAL);
		ResourceUtil.setViewBackgroundNinePatch(context, layoutWrapperInput, daoManager, "com_torderio_btn_white.9.png");
		LinearLayout.LayoutParams lpWrapperInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpWrapperInput.setMargins(padding * 2, padding, padding * 2, 0);
		layoutWrapperInput.setLayoutParams(lpWrapperInput);

		edtName = createField("username", "ic_sdk_username.png", height, padding);
		edtPassword = createField("password", "ic_sdk_password.png", height, padding);
		// Password text is masked; the email field below gets the email input variation.
		edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edtEmail = createField("email", "ic_sdk_email.png", height, padding);
		edtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edtFullname = createField("display_name", "ic_sdk_fullname.png", height, padding);

		layoutWrapperInput.addView(edtName);
		// Lines go only between fields, so four fields get three dividers.
		layoutWrapperInput.addView(createLine());
		layoutWrapperInput.addView(edtPassword);
		layoutWrapperInput.addView(createLine());
		layoutWrapperInput.addView(edtEmail);
		layoutWrapperInput.addView(createLine());
		layoutWrapperInput.addView(edtFullname);

		btnSignUp = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnSignUp, daoManager, "com_torderio_btn_blue.9.png");
		btnSignUp.setText(daoManager.getStringByKey("sign_up", language));
		btnSignUp.setTextColor(Color.WHITE);
		btnSignUp.setTextSize(TEXTSIZE);
		btnSignUp.setTypeface(btnSignUp.getTypeface(), Typeface.BOLD);
		LinearLayout.LayoutParams lpSignUp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		lpSignUp.setMargins(padding * 2, padding, padding * 2, padding);
		btnSignUp.setLayoutParams(lpSignUp);
		btnSignUp.setOnClickListener(this);

		root.addView(layoutWrapperInput);
		root.addView(btnSignUp);

		return root;
	}

	/**
	 * Builds one borderless single-line field: the background is cleared, the icon is drawn left
	 * of the text, and the hint is looked up by key in the stored language.
	 */
	private EditText createField(String hintKey, String icon, int height, int padding) {
		EditText edt = new EditText(context);
		ResourceUtil.setViewId(edt);
		ResourceUtil.setViewBackground(edt, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edt, daoManager, icon);
		edt.setCompoundDrawablePadding(padding);
		edt.setHint(daoManager.getStringByKey(hintKey, language));
		edt.setTextColor(Color.BLACK);
		edt.setHintTextColor(Color.parseColor("#8e8e93"));
		edt.setTextSize(TEXTSIZE);
		edt.setSingleLine(true);
		edt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		return edt;
	}

	private View createLine() {
		View line = new View(context);
		line.setBackgroundColor(Color.parseColor("#8e8e93"));
		// Height 1 is raw pixels, not dp, so the divider is one pixel thick at every density.
		line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return line;
	}

	@Override
	public void onClick(View v) {
		if (v == btnSignUp) {
			String userName = edtName.getText().toString();
			String password = edtPassword.getText().toString();
			String email = edtEmail.getText().toString();
			String fullName = edtFullname.getText().toString();

			// The request is sent only when the message is empty; otherwise the message is toasted
			// and nothing is sent.
			String message = checkInput(userName, password, email, fullName);
			if (TextUtils.isEmpty(message)) {
				progress = new TordeRioProgress(context);
				progress.show();
				try {
					// If register throws NameNotFoundException, the signup event is skipped and
					// only the stack trace is printed.
					ws.register(TAG, userName, password, email, fullName, registerListener, registerErrorListener);
					ws.sendGaEventLogin("signup");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				TordeRioToast toast = new TordeRioToast(context, message);
				toast.show();
			}
		}
	}

	/**
	 * Returns "" when every field is filled, otherwise the message for the first empty one.
	 */
	private String checkInput(String name, String pw, String email, String fullname) {
		// Fields are checked in form order; for example, with both username and email empty, only
		// the username message is returned.
		String message = "";
		if (TextUtils.isEmpty(name)) {
			message = daoManager.getStringByKey("msg_username_empty", language);
		} else if (TextUtils.isEmpty(pw)) {
			message = daoManager.getStringByKey("msg_password_empty", language);
		} else if (TextUtils.isEmpty(email)) {
			message = daoManager.getStringByKey("msg_email_empty", language);
		} else if (TextUtils.isEmpty(fullname)) {
			message = daoManager.getStringByKey("msg_fullname_empty", language);
		}
		return message;
	}

	private Response.Listener<JSONObject> registerListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Register request success");
			// A reply arriving only means the network call worked; parserResponse decides whether
			// the sign-up did.
			progress.dismiss();
			parserResponse(response);
		}
	};

	private Response.ErrorListener registerErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Register request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			// Every transport failure gets the same cannot-connect toast and a signup_error event,
			// whatever the cause.
			progress.dismiss();
			ws.sendGaEventLogin("signup_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	private void parserResponse(JSONObject response) {
		// Success needs status true and errorCode 0; the toast shows "error", or "Error" without it.
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "error", "Error");
		// For example, a reply with status true and errorCode 5 goes to the else branch and toasts
		// its error text.
		if (status && errorCode == 0) {
			ws.sendGaEventLogin("signup_success");
			// The whole reply is written to session.tordeRio under the package name before any
			// field is read from it.
			Util.writeToFile(context.getPackageName(), response.toString(), "session.tordeRio");

			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			// The nested ralbetec object is optional; when present it is also written to the older
			// session file.
			if (jsoData.has("ralbetec")) {
				JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData, "ralbetec");
				Util.writeToOldFile(jsoRalbetec.toString(), StorageUtil.OLD_SDK_SESSION_FILE);
			}

			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");
			// Each torderio field goes to preferences, with an empty string for any missing key,
			// before the user is marked logged in and setQuick is cleared.
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token", ""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			pref.setQuick(false);

			// Add chat service
			Intent intent = new Intent(context, ChatService.class);
			// Started only after the session and login flag have been saved.
			context.startService(intent);

			// The name and avatar are read back from preferences, so Welcome carries what was just
			// saved; FinishTordeRioActivity is posted last.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			// A reply that fails the check still logs signup_error, like a network failure, but
			// toasts the server's own message.
			ws.sendGaEventLogin("signup_error");
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}
}
