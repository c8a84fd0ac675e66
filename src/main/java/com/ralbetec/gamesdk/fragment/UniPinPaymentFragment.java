/*
 * Collects a UniPin card serial and PIN, lists what each card amount buys in the user's country,
 * and submits the card payment through the network helper. initVariables reads preferences and
 * fragment arguments into fields that onCreateView and the click handler later use. onCreateView
 * sets up the form validation and adds one info row per matching amount, and it closes the screen
 * through a dialog when nothing matches. Pressing pay validates the form, asks for confirmation,
 * shows a progress dialog and sends the request. The success and error listeners both dismiss that
 * dialog, so pDialog must be set before the request goes out; a successful payment is broadcast to
 * the app's own package and the host activity finishes.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.RalbetecVolley;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.Validate;
import com.ralbetec.gamesdk.validator.validator.NotEmptyValidator;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.gamesdk.widget.MaskedEditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UniPinPaymentFragment extends BaseFragment implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();

	private String gaId;

	private RalbetecLogger logger;
	private RalbetecPreferenceHelper preferences;

	private MaskedEditText editPinSerial, editPinCode;
	private Button btnConfirm;
	private ImageButton btnBack;
	private RalbetecTextView textPayVia, textPayViaCard;

	private RalbetecNetworkHelper nwHelper;
	private ProgressDialog pDialog;
	private Form form;

	/**
	 * Options read from the arguments; each carries a country, a currency and its amounts, and
	 * only options whose country matches countryCode produce rows.
	 */
	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;
	private String apiKey, sandboxApiKey, lang;
	private RalbetecDatabaseHelper db;

	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	private LinearLayout descContainer;
	/**
	 * state, target and noticeUrl are passed unchanged to makeUniPinPayment; countryCode only
	 * filters which payment options are shown.
	 */
	private String state, target, noticeUrl, countryCode;

	@Override
	protected void initVariables() {
		logger = new RalbetecLogger(mContext);
		preferences = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferences.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		countryCode = preferences.getCountryCode();
		Util.setLanguage(mContext, lang);
		gaId = preferences.getGaId();
		Bundle bundle = getArguments();
		state = bundle.getString("state");
		// Builds the value sent as target from stored preferences, in the form
		// "username:<name>|userid:<id>".
		target = "username:" + preferences.getUserName() + "|"
				+ "userid:" + preferences.getUserId();
		noticeUrl = preferences.getNoticeUrl();
		// The stored notice URL takes precedence, and the argument is read only when the
		// preference is empty.
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = bundle.getString("noticeUrl");
		}
		// The "icon" argument holds the game currency that each info row shows, either as text or
		// as an image.
		gameCurrency = bundle.getParcelable("icon");
		apiKey = bundle.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = bundle.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		// onCreateView iterates this list without a null check, so the caller must supply this
		// argument.
		paymentList = bundle
				.getParcelableArrayList("com.ralbetec.gamesdk.payment.unipin");
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);
		// Analytics calls here and throughout happen only when a GA id is stored.
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
		}
	}

	@Override
	protected void initActions() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_activity_unipin, null);

		editPinSerial = (MaskedEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_pin_serial);
		editPinCode = (MaskedEditText) mParent
				.findViewById(R.id.com_ralbetec_edit_pin_code);

		btnConfirm = (Button) mParent.findViewById(R.id.com_ralbetec_btn_pay);
		btnConfirm.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay, db));
		btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);

		btnConfirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		textPayVia = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via);
		textPayViaCard = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via_card);

		textPayVia.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via, db));
		textPayViaCard.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via_unipin, db));

		// start form validate
		form = new Form();

		Validate serialValid = new Validate(editPinSerial);
		// A validator is added only when the field is visible at creation time, so a hidden field
		// never blocks form.validate(), and later visibility changes are not reflected.
		if (editPinSerial.getVisibility() == View.VISIBLE) {
			serialValid.addValidator(new NotEmptyValidator(mContext, lang));
			form.addValidates(serialValid);
		}

		Validate codeValid = new Validate(editPinCode);
		if (editPinCode.getVisibility() == View.VISIBLE) {
			codeValid.addValidator(new NotEmptyValidator(mContext, lang));
			form.addValidates(codeValid);
		}
		// end form validate

		descContainer = (LinearLayout) mParent
				.findViewById(R.id.com_ralbetec_card_info_container);
		// Adds one row per amount of each option whose country matches countryCode, ignoring case.
		// Options for other countries add nothing.
		for (RalbetecGameSDKConfig.PaymentOption option : paymentList) {
			for (RalbetecGameSDKConfig.PaymentAmount amount : option.amounts) {
				if (countryCode.equalsIgnoreCase(option.country)) {
					View payDescView = inflater.inflate(
							R.layout.com_ralbetec_info_item, null);

					RalbetecTextView textDesc = (RalbetecTextView) payDescView
							.findViewById(R.id.com_ralbetec_text_desc);
					NetworkImageView
							virtualCurrencyIcon = (NetworkImageView) payDescView
							.findViewById(R.id.com_ralbetec_img_virtual_currency_icon);
					RalbetecTextView virtualCurrencyName = (RalbetecTextView) payDescView
							.findViewById(R.id.com_ralbetec_virtual_currency_name);

					// Both numbers are cast to int, which truncates them: an amount of 10000.0 and
					// a game currency amount of 50.9 are shown as 10000 and 50, with the option's
					// currency between them.
					textDesc.setText(String.format(
							Util.getTextString(mContext, lang,
									R.string.com_ralbetec_card_info_format, db),
							(int) amount.amount, option.currency,
							(int) amount.gameCurrencyAmount));

					// Type "STRING" shows the currency data as colored text; any other type treats
					// the data as an image URL loaded through the Volley image loader.
					if (TextUtils.equals(gameCurrency.type, "STRING")) {
						virtualCurrencyIcon.setVisibility(View.GONE);
						virtualCurrencyName.setVisibility(View.VISIBLE);
						virtualCurrencyName.setText(gameCurrency.data);
						virtualCurrencyName.setTextColor(getResources()
								.getColor(
										R.color.com_ralbetec_game_currency_color));
					} else {
						virtualCurrencyName.setVisibility(View.GONE);
						virtualCurrencyIcon.setVisibility(View.VISIBLE);
						virtualCurrencyIcon.setImageUrl(gameCurrency.data,
								RalbetecVolley.getImageLoader());
					}

					descContainer.addView(payDescView);
				}
			}
		}

		// An empty container means no option matched the user's country; the dialog's button pops
		// this fragment off the back stack.
		if (descContainer.getChildCount() == 0) {
			AlertDialogManager.showPositiveDialog(mContext,
					Util.getTextString(mContext, lang,
							R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang,
							R.string.com_ralbetec_payment_not_support_country,
							db), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							finish();
						}
					});
		}

		return mParent;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.com_ralbetec_btn_pay) {
			if (form.validate()) {
				AlertDialogManager.showButtonsDialog(mContext, Util
						.getTextString(mContext, lang,
								R.string.com_ralbetec_confirm_card, db),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// A new progress dialog is created on each confirmation, and
									// the listeners dismiss whichever one was created last.
									pDialog = new ProgressDialog(mContext);
									pDialog.setMessage(Util.getTextString(
											mContext, lang,
											R.string.com_ralbetec_loading, db));
									pDialog.show();

									// Dashes inserted by the input mask are removed before
									// sending, so "1234-5678" is sent as "12345678".
									String cardSerial = editPinSerial.getText()
											.toString().replace("-", "");
									String cardCode = editPinCode.getText()
											.toString().replace("-", "");
									nwHelper.makeUniPinPayment(cardSerial,
											cardCode, state, target, noticeUrl,
											makeUniPinPaymentSuccessListener(),
											makeUniPinPaymentFailListener());
									if (!TextUtils.isEmpty(gaId)) {
										nwHelper.sendGaEvent(gaId,
												"Make unipin payment");
									}

									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								}
							}
						});
			}
		} else if (id == R.id.com_ralbetec_btn_back) {
			finish();
		}
	}

	/**
	 * A payment counts as successful only when status is true and error_code is 0; any other
	 * combination toasts the server's message. A missing key throws JSONException, which is only
	 * printed, after the progress dialog has already been dismissed.
	 */
	private Response.Listener<JSONObject> makeUniPinPaymentSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				pDialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"Make card payment success");
						}
						final TransactionResult result = JsonUtil
								.parseCardPayment(mContext, response);
						// The congratulations text is filled with the parsed amount and
						// transaction id.
						AlertDialogManager
								.showPositiveDialog(
										mContext,
										Util.getTextString(mContext, lang,
												R.string.com_ralbetec_congrats,
												db),
										String.format(
												Util.getTextString(
														mContext,
														lang,
														R.string.com_ralbetec_pay_success,
														db),
												String.valueOf(result.amount),
												result.transactionId),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// setPackage limits the broadcast to receivers in
												// this app's package. The result travels in the
												// extras, and the whole host activity finishes
												// rather than only this fragment.
												Intent data = new Intent(
														"com.ralbetec.payment.success");
												Bundle bundle = new Bundle();
												bundle.putParcelable(
														"com.ralbetec.gamesdk.payment.result",
														result);
												data.putExtras(bundle);
												data.setPackage(mContext.getPackageName());
												mContext.sendBroadcast(data);
												getActivity().finish();
											}
										});
					} else {
						String message = response.getString("message");
						ErrorNotifier.showToastError(mContext, message);
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"Make card payment error " + message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * On a network failure, the analytics event is sent only when the error has a localized
	 * message, but the generic payment error toast is shown in every case.
	 */
	private Response.ErrorListener makeUniPinPaymentFailListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				pDialog.dismiss();
				if (error.getLocalizedMessage() != null) {
					if (!TextUtils.isEmpty(gaId)) {
						nwHelper.sendGaEvent(gaId, "Make card payment error "
								+ error.getLocalizedMessage());
					}
				}
				ErrorNotifier.showToastError(mContext, Util.getTextString(
						mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	/**
	 * Pops this fragment off the back stack instead of finishing the activity, so Back and the
	 * unsupported-country dialog return to the previous screen.
	 */
	private void finish() {
		getFragmentManager().popBackStack();
	}
}
