/*
 * Builds a two-field dialog entirely in code that gathers a username and password and passes them
 * on to the second registration dialog. onCreateView creates the views and stores the two
 * EditTexts and two Buttons in fields. onClick compares against those fields by reference to tell
 * the buttons apart, and reads the typed values from them. onActivityCreated attaches the key
 * listener to the dialog, so back-key handling starts only once the dialog exists. The Cancel
 * button and the back-key release run the same transaction, which swaps this dialog for a new
 * login dialog.
 */
package com.torderio.android.home;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.TordeRioToast;

/**
 * First of two registration dialogs. It collects a username and password and opens
 * RegisterStep2Fragment only when both are non-empty. Cancel and the back key both replace it with
 * a fresh login dialog tagged "LOGIN_WITH_TORDERIO".
 */
public class RegisterStep1Fragment extends BaseLoginDialogFragment implements
		OnClickListener, OnKeyListener {
	/**
	 * Assigned in onCreateView and read in onClick, so they stay null until the view has been
	 * built.
	 */
	private EditText edtName, edtPassword;
	private Button btnNext, btnCancel;
	/**
	 * Passed to setTextSize, which reads a bare number as scaled pixels; both fields and both
	 * buttons share it.
	 */
	private static final int TEXTSIZE = 14;

	/**
	 * Takes no arguments, unlike step 2, which receives this dialog's values through its arguments
	 * Bundle.
	 */
	public static RegisterStep1Fragment newInstance() {
		RegisterStep1Fragment frag = new RegisterStep1Fragment();

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes the dialog's title bar; window features have to be requested before content is
		// added to the window.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// One row is 48 dp high and the base spacing is 8 dp, both converted to pixels so the
		// layout keeps its physical size across screen densities.
		int height = DeviceUtil.convertDpToPixel(context, 48f);
		int padding = DeviceUtil.convertDpToPixel(context, 8f);

		// layout & line
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// input
		RelativeLayout layoutWrapperInput = new RelativeLayout(context);
		// Views that a RelativeLayout rule refers to through getId() need an id before that rule
		// is built, so each such view gets one as soon as it is created.
		ResourceUtil.setViewId(layoutWrapperInput);
		LinearLayout.LayoutParams lpWraperInput = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Side margins are twice the padding and the top margin is one padding, so an 8 px padding
		// gives 16, 8, 16 px.
		lpWraperInput.setMargins(padding * 2, padding, padding * 2, 0);
		layoutWrapperInput.setLayoutParams(lpWraperInput);

		View line1 = new View(context);
		ResourceUtil.setViewId(line1);
		line1.setBackgroundColor(Color.parseColor("#8e8e93"));
		LayoutParams lpLine1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1f));
		// The input block is exactly two rows high, so this centred 1 dp grey line falls on the
		// boundary between the username and password rows.
		lpLine1.addRule(RelativeLayout.CENTER_VERTICAL);
		line1.setLayoutParams(lpLine1);

		ImageView imgTordeRio = new ImageView(context);
		ResourceUtil.setViewId(imgTordeRio);
		ResourceUtil.setImageBitmap(imgTordeRio, daoManager, "circle_ralbetec.png");
		// A square icon one row high, pinned to the right edge; both text fields are placed
		// LEFT_OF it, which is why its id is set first.
		LayoutParams lpTordeRio = new LayoutParams(height, height);
		lpTordeRio.setMargins(padding / 2, 0, padding, 0);
		lpTordeRio.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTordeRio.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgTordeRio.setLayoutParams(lpTordeRio);

		edtName = new EditText(context);
		ResourceUtil.setViewId(edtName);
		// Drops the default EditText background, so only the grey separator lines frame the
		// fields.
		ResourceUtil.setViewBackground(edtName, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtName, daoManager,
				"ic_sdk_username.png");
		edtName.setCompoundDrawablePadding(padding);
		// Hints and button labels are looked up by key in the current language through the
		// inherited daoManager.
		edtName.setHint(daoManager.getStringByKey("username", language));
		edtName.setTextColor(Color.BLACK);
		edtName.setHintTextColor(Color.parseColor("#8e8e93"));
		edtName.setTextSize(TEXTSIZE);
		LayoutParams lpName = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		lpName.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		edtName.setLayoutParams(lpName);

		edtPassword = new EditText(context);
		ResourceUtil.setViewId(edtPassword);
		ResourceUtil.setViewBackground(edtPassword, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtPassword,
				daoManager, "ic_sdk_password.png");
		edtPassword.setCompoundDrawablePadding(padding);
		edtPassword.setHint(daoManager.getStringByKey("password", language));
		edtPassword.setTextColor(Color.BLACK);
		edtPassword.setHintTextColor(Color.parseColor("#8e8e93"));
		edtPassword.setTextSize(TEXTSIZE);
		// The password variation masks the typed characters and takes effect only together with
		// its TYPE_CLASS_TEXT class.
		edtPassword
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LayoutParams lpPw = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		lpPw.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		// Placed under the username field, which makes the input block two rows tall.
		lpPw.addRule(RelativeLayout.BELOW, edtName.getId());
		edtPassword.setLayoutParams(lpPw);

		layoutWrapperInput.addView(line1);
		layoutWrapperInput.addView(imgTordeRio);
		layoutWrapperInput.addView(edtName);
		layoutWrapperInput.addView(edtPassword);

		// line 2
		View line2 = new View(context);
		ResourceUtil.setViewId(line2);
		line2.setBackgroundColor(Color.parseColor("#8e8e93"));
		LayoutParams lpLine2 = new LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1f));
		// A full-width separator under the input block; the button row is then placed below it.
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

		// button cancel
		btnCancel = new Button(context);
		ResourceUtil.setViewBackground(btnCancel, null);
		btnCancel.setText(daoManager.getStringByKey("cancel", language));
		btnCancel.setTextColor(Color.parseColor("#1D67F1"));
		btnCancel.setTextSize(TEXTSIZE);
		btnCancel.setGravity(Gravity.CENTER);
		// Zero width with weight 1 makes Cancel and Next split the row evenly, with the 1 dp
		// divider line3 between them.
		LinearLayout.LayoutParams lpBtnCancel = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		btnCancel.setLayoutParams(lpBtnCancel);
		// Both buttons share this fragment as their listener, and onClick tells them apart by
		// reference.
		btnCancel.setOnClickListener(this);

		View line3 = new View(context);
		line3.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtil.convertDpToPixel(
				context, 1f), ViewGroup.LayoutParams.MATCH_PARENT));
		line3.setBackgroundColor(Color.parseColor("#8e8e93"));

		// button next
		btnNext = new Button(context);
		ResourceUtil.setViewBackground(btnNext, null);
		btnNext.setText(daoManager.getStringByKey("next", language));
		btnNext.setTextColor(Color.parseColor("#1D67F1"));
		btnNext.setTextSize(TEXTSIZE);
		btnNext.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lpBtnLogin = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		btnNext.setLayoutParams(lpBtnLogin);
		btnNext.setOnClickListener(this);

		layoutWrapperAction.addView(btnCancel);
		layoutWrapperAction.addView(line3);
		layoutWrapperAction.addView(btnNext);

		root.addView(layoutWrapperInput);
		root.addView(line2);
		root.addView(layoutWrapperAction);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sends the dialog's key events, including back, to onKey below.
		getDialog().setOnKeyListener(this);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		// Acts only on the non-down event, since 0 is KeyEvent.ACTION_DOWN. The down event returns
		// false, so the swap runs once per press instead of twice.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() != 0) {
			// Dismisses this dialog first. Any dialog already tagged "LOGIN_WITH_TORDERIO" is then
			// removed in the same transaction that shows the new one, so an old login dialog is
			// not left behind.
			dismiss();
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (prev != null) {
				ft.remove(prev);
			}
			// Puts the transaction on the back stack, so popping the stack reverses the swap.
			ft.addToBackStack(null);

			LoginWithTordeRioFragment.newInstance().show(ft,
					"LOGIN_WITH_TORDERIO");

			// Returning true consumes the back key, so the dialog's own cancel handling does not
			// run as well.
			result = true;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		// Cancel repeats the back-key path: dismiss this dialog, drop any old login dialog, then
		// show a new one.
		if (v == btnCancel) {
			dismiss();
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
		} else if (v == btnNext) {
			String userName = edtName.getText().toString();
			String pw = edtPassword.getText().toString();
			// An empty result means the input passed; otherwise the result is the localized
			// message to show.
			String message = checkInput(userName, pw);
			if (TextUtils.isEmpty(message)) {
				FragmentTransaction ft = getActivity()
						.getSupportFragmentManager().beginTransaction();

				// This dialog is not dismissed here. Step 2's Back button returns to it with its
				// fields intact, and step 2 removes the fragment tagged "REGISTER_1" once a reply
				// arrives.
				RegisterStep2Fragment.newInstance(userName, pw).show(ft,
						"REGISTER_2");
			} else {
				TordeRioToast toast = new TordeRioToast(context, message);
				toast.show();
			}
		}
	}

	/**
	 * The username is checked first, so when both fields are empty only the username message is
	 * shown; length and format are not checked.
	 */
	private String checkInput(String name, String pw) {
		String message = "";

		if (TextUtils.isEmpty(name)) {
			message = daoManager.getStringByKey("msg_username_empty", language);
		} else if (TextUtils.isEmpty(pw)) {
			message = daoManager.getStringByKey("msg_password_empty", language);
		}

		return message;
	}
}
