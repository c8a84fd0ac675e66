/*
 * Second registration dialog: it reads the username and password from its arguments, collects an
 * email and display name, and sends all four as a registration request. A progress dialog appears
 * before the request, and each callback dismisses it. On any JSON reply, registerListener closes
 * this dialog and the "REGISTER_1" fragment, then parserResponse decides the outcome. A good
 * status stores the session and posts events; a bad status or a request error reopens the login
 * dialog with a toast. Back only dismisses this dialog, so step 1 shows again.
 */
package com.torderio.android.home;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.volley.Response.ErrorListener;
import com.torderio.android.core.volley.Response.Listener;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONObject;

public class RegisterStep2Fragment extends BaseLoginDialogFragment implements
		OnClickListener {
	/**
	 * Passed as the first argument of the registration request.
	 */
	private static final String TAG = RegisterStep2Fragment.class
			.getSimpleName();
	private EditText edtEmail, edtFullname;
	private Button btnBack, btnComplete;
	private static final int TEXTSIZE = 14;
	/**
	 * Created on each Complete press that passes validation; both listeners dismiss it, so they
	 * depend on it having been set before the request was sent.
	 */
	private TordeRioProgress progress;
	/**
	 * Handles every reply delivered as JSON, including replies whose status reports failure. That
	 * is why it tears down both registration dialogs before parserResponse looks at the contents.
	 */
	private Listener<JSONObject> registerListener = new Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(getActivity(), "Register request success");

			progress.dismiss();

			dismiss();
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag("REGISTER_1");
			// Step 1 is removed and committed at once in its own transaction, separate from any
			// transaction parserResponse opens afterwards.
			ft.remove(prev).commit();

			parserResponse(response);
		}
	};

	/**
	 * Handles a failed request. "REGISTER_1" and any old login dialog are removed in the same
	 * back-stacked transaction that shows a new login dialog, after a "signup_error" event is
	 * recorded.
	 */
	private ErrorListener registerErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(getActivity(), "Register request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			progress.dismiss();
			ws.sendGaEventLogin("signup_error");
			dismiss();
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			Fragment prev1 = getActivity().getSupportFragmentManager()
					.findFragmentByTag("REGISTER_1");
			if (prev1 != null) {
				ft.remove(prev1);
			}

			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			LoginWithTordeRioFragment.newInstance().show(ft,
					"LOGIN_WITH_TORDERIO");

			// The toast always shows the cannot-connect message whatever the error was;
			// error.getMessage() reaches only the debug log.
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server",
					language));
			toast.show();
		}
	};

	/**
	 * Keeps the step-1 values in the arguments Bundle under "USERNAME" and "PASSWORD", which
	 * onClick reads back; fragment arguments survive the fragment being recreated.
	 */
	public static RegisterStep2Fragment newInstance(String userName,
			String password) {
		RegisterStep2Fragment frag = new RegisterStep2Fragment();

		Bundle bdl = new Bundle();
		bdl.putString("USERNAME", userName);
		bdl.putString("PASSWORD", password);
		frag.setArguments(bdl);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout mirrors step 1: two stacked fields left of the icon, a separator, and a
		// two-button row, with email and display name in place of username and password.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		int height = DeviceUtil.convertDpToPixel(context, 48f);
		int padding = DeviceUtil.convertDpToPixel(context, 8f);

		// layout & line
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// input
		RelativeLayout layoutWrapperInput = new RelativeLayout(context);
		ResourceUtil.setViewId(layoutWrapperInput);
		LinearLayout.LayoutParams lpWraperInput = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Side margins are two paddings and the top margin is one, for example 16, 8 and 16 px
		// when padding is 8 px.
		lpWraperInput.setMargins(padding * 2, padding, padding * 2, 0);
		layoutWrapperInput.setLayoutParams(lpWraperInput);

		View line1 = new View(context);
		ResourceUtil.setViewId(line1);
		line1.setBackgroundColor(Color.parseColor("#8e8e93"));
		LayoutParams lpLine1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1f));
		// The input block is two rows high, so the centred line sits on the boundary between the
		// email and display-name rows.
		lpLine1.addRule(RelativeLayout.CENTER_VERTICAL);
		line1.setLayoutParams(lpLine1);

		ImageView imgTordeRio = new ImageView(context);
		ResourceUtil.setViewId(imgTordeRio);
		ResourceUtil.setImageBitmap(imgTordeRio, daoManager, "circle_ralbetec.png");
		LayoutParams lpTordeRio = new LayoutParams(height, height);
		lpTordeRio.setMargins(padding / 2, 0, padding, 0);
		lpTordeRio.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTordeRio.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgTordeRio.setLayoutParams(lpTordeRio);

		edtEmail = new EditText(context);
		ResourceUtil.setViewId(edtEmail);
		ResourceUtil.setViewBackground(edtEmail, null);
		// Neither field here sets an input type, so both use the EditText default.
		ResourceUtil.setCompoundDrawablesLeft(context, edtEmail, daoManager, "ic_sdk_email.png");
		edtEmail.setCompoundDrawablePadding(padding);
		edtEmail.setHint(daoManager.getStringByKey("email", language));
		edtEmail.setTextColor(Color.BLACK);
		edtEmail.setHintTextColor(Color.parseColor("#8e8e93"));
		edtEmail.setTextSize(TEXTSIZE);
		LayoutParams lpName = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		lpName.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		edtEmail.setLayoutParams(lpName);

		edtFullname = new EditText(context);
		ResourceUtil.setViewId(edtFullname);
		ResourceUtil.setViewBackground(edtFullname, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtFullname, daoManager,
				"ic_sdk_fullname.png");
		edtFullname.setCompoundDrawablePadding(padding);
		edtFullname.setHint(daoManager.getStringByKey("display_name", language));
		edtFullname.setTextColor(Color.BLACK);
		edtFullname.setHintTextColor(Color.parseColor("#8e8e93"));
		edtFullname.setTextSize(TEXTSIZE);

		LayoutParams lpPw = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		lpPw.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		// Places the display-name field under the email field.
		lpPw.addRule(RelativeLayout.BELOW, edtEmail.getId());
		edtFullname.setLayoutParams(lpPw);

		layoutWrapperInput.addView(line1);
		layoutWrapperInput.addView(imgTordeRio);
		layoutWrapperInput.addView(edtEmail);
		layoutWrapperInput.addView(edtFullname);

		// line 2
		View line2 = new View(context);
		ResourceUtil.setViewId(line2);
		line2.setBackgroundColor(Color.parseColor("#8e8e93"));
		LayoutParams lpLine2 = new LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1f));
		lpLine2.addRule(RelativeLayout.BELOW, layoutWrapperInput.getId());
		line2.setLayoutParams(lpLine2);

		// wrapper action
		LinearLayout layoutWrapperAction = new LinearLayout(context);
		ResourceUtil.setViewId(layoutWrapperAction);
		layoutWrapperAction.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lpWrapper = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		lpWrapper.addRule(RelativeLayout.BELOW, line2.getId());
		layoutWrapperAction.setLayoutParams(lpWrapper);

		// button back
		btnBack = new Button(context);
		ResourceUtil.setViewBackground(btnBack, null);
		btnBack.setText(daoManager.getStringByKey("back", language));
		btnBack.setTextColor(Color.parseColor("#1D67F1"));
		btnBack.setTextSize(TEXTSIZE);
		btnBack.setGravity(Gravity.CENTER);
		// Zero width with weight 1 makes Back and Complete split the row evenly around the 1 dp
		// divider.
		LinearLayout.LayoutParams lpBtnBack = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1.0f);
		btnBack.setLayoutParams(lpBtnBack);
		btnBack.setOnClickListener(this);

		View line3 = new View(context);
		line3.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtil.convertDpToPixel(
				context, 1f), ViewGroup.LayoutParams.MATCH_PARENT));
		line3.setBackgroundColor(Color.parseColor("#8e8e93"));

		// button complete
		btnComplete = new Button(context);
		ResourceUtil.setViewBackground(btnComplete, null);
		btnComplete.setText(daoManager.getStringByKey("complete", language));
		btnComplete.setTextColor(Color.parseColor("#1D67F1"));
		btnComplete.setTextSize(TEXTSIZE);
		btnComplete.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lpBtnComplete = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1.0f);
		btnComplete.setLayoutParams(lpBtnComplete);
		btnComplete.setOnClickListener(this);

		layoutWrapperAction.addView(btnBack);
		layoutWrapperAction.addView(line3);
		layoutWrapperAction.addView(btnComplete);

		root.addView(layoutWrapperInput);
		root.addView(line2);
		root.addView(layoutWrapperAction);

		return root;
	}

	@Override
	public void onClick(View v) {
		// Closes only this dialog and discards the email and name. Step 1 was never dismissed, so
		// it shows again with its fields as typed.
		if (v == btnBack) {
			dismiss();
		} else if (v == btnComplete) {
			// The credentials come from the arguments set in newInstance, not from step 1's views.
			String userName = getArguments().getString("USERNAME");
			String password = getArguments().getString("PASSWORD");
			String email = edtEmail.getText().toString();
			String fullName = edtFullname.getText().toString();

			// Only email and full name are checked here; step 1 already refused an empty username
			// or password.
			String message = checkInput(email, fullName);
			if (TextUtils.isEmpty(message)) {
				try {
					// A new progress dialog is made for each attempt; whichever listener fires
					// dismisses it.
					progress = new TordeRioProgress(context);
					progress.show();

					// The two listeners above are passed as callbacks, and "signup" is recorded as
					// soon as the request is issued, before any reply.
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
	 * Email is checked before full name, so when both are empty only the email message appears;
	 * the email format is not checked.
	 */
	private String checkInput(String email, String fullname) {
		String message = "";

		if (TextUtils.isEmpty(email)) {
			message = daoManager.getStringByKey("msg_email_empty", language);
		} else if (TextUtils.isEmpty(fullname)) {
			message = daoManager.getStringByKey("msg_fullname_empty", language);
		}

		return message;
	}

	/**
	 * Success requires "status" to be true and "errorCode" to be 0. The defaults are false and 0,
	 * so a reply without "status" counts as a failure. The "error" text, or "Error" when it is
	 * absent, is used only on the failure path.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "error", "Error");
		if (status && errorCode == 0) {
			// The whole response is written to "session.tordeRio" under the app's package name
			// before any field is read from it.
			Util.writeToFile(context.getPackageName(), response.toString(),
					"session.tordeRio");

			ws.sendGaEventLogin("signup_success");

			// The success path expects a "data" object holding a "torderio" object, and "ralbetec"
			// is optional inside "data".
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			// The "ralbetec" block is optional. When present, it is also written to the older
			// session file.
			if (jsoData.has("ralbetec")) {
				JSONObject jsoRalbetec = JSONUtil.getJSONObject(jsoData, "ralbetec");
				Util.writeToOldFile(jsoRalbetec.toString(),
						StorageUtil.OLD_SDK_SESSION_FILE);
			}

			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");
			// Each value is stored as a string, with "" when its key is absent; the login flag is
			// then set and the quick flag cleared.
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token",
					""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId",
					""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in",
					""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname",
					""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar",
					""));
			pref.setLogin(true);
			pref.setQuick(false);

			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio,
					"subscription");
			String host = JSONUtil.getString(jsoSubscription, "host",
					"");
			int port = JSONUtil.getInt(jsoSubscription, "port", 0);
			String encrypt = JSONUtil.getString(jsoSubscription, "encrypt",
					"");
			String clientId = JSONUtil.getString(jsoSubscription, "clientId",
					"");
			String publicKey = JSONUtil.getString(jsoSubscription, "publicKey",
					"");

			// Welcome reads the name and avatar back from pref after they were saved above, so it
			// carries the values from this reply.
			EventBus.getDefault().post(
					new TordeRioEvent.Welcome(pref.getDisplayName(), pref
							.getAvatar()));
			// Posted after Welcome, so subscribers get the welcome first and the finish request
			// second.
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			// Both registration dialogs were already removed in registerListener, so only an old
			// login dialog is removed before a new one is shown with the server's error text.
			ws.sendGaEventLogin("signup_error");
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			LoginWithTordeRioFragment.newInstance().show(ft,
					"LOGIN_WITH_TORDERIO");

			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}
}
