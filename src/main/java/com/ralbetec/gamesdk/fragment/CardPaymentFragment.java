/*
 * A screen for paying with a prepaid card: the user picks a card type, enters the card's serial
 * and code, and confirms in a dialog before the card is sent through nwHelper.makeCardPayment.
 * initVariables loads the settings and the fragment arguments into fields. onCreateView uses lang,
 * db, paymentList, countryCode and gameCurrency from those fields, so they must be set before the
 * view is built. The server's JSON reply goes to the success listener, which shows a congrats
 * dialog whose OK broadcasts the result and closes the activity, or shows a toast. pDialog is
 * shared between the confirm handler, which creates it just before the request, and both
 * listeners, which dismiss it.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own pay and back button clicks through onClick.
 */
public class CardPaymentFragment extends BaseFragment implements View.OnClickListener {

	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;

	private EditText editCardSerial;
	private EditText editCardCode;

	private Button btnConfirm;
	private ImageButton btnBack;
	private ProgressDialog pDialog;

	private RalbetecLogger logger;
	private RalbetecDatabaseHelper db;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecPreferenceHelper preferences;

	private LinearLayout descContainer;

	private Spinner spnCardType;

	private Form form;
	private String apiKey;
	private String sandboxApiKey;
	private String noticeUrl;
	private String lang;
	private String countryCode;
	private String state;
	private String target;
	private String gaId;

	private RalbetecGameSDKConfig.GameCurrency gameCurrency;

	private RalbetecTextView textPayVia;
	private RalbetecTextView textPayViaCard;

	/**
	 * getClass() is called on the runtime object, so a subclass would log under its own simple
	 * name.
	 */
	private final String TAG = getClass().getSimpleName();

	@Override
	protected void initVariables() {
		// lang is read first because db, Util.setLanguage and every localized label built later
		// take it.
		logger = new RalbetecLogger(mContext);
		preferences = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferences.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		countryCode = preferences.getCountryCode();
		Util.setLanguage(mContext, lang);
		gaId = preferences.getGaId();

		Bundle bundle = getArguments();

		// state is never read here; it is passed unchanged to makeCardPayment.
		state = bundle.getString("state");

		// For user name "player1" and id "42", target becomes "username:player1|userid:42".
		target = "username:" + preferences.getUserName() + "|userid:"
				+ preferences.getUserId();

		noticeUrl = preferences.getNoticeUrl();

		// The stored notice URL wins; the "noticeUrl" argument is used only when the stored value
		// is null or "".
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = bundle.getString("noticeUrl");
		}

		// The "icon" argument holds the game currency whose type decides, per row, between text
		// and an image.
		gameCurrency = bundle.getParcelable("icon");

		apiKey = bundle.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = bundle.getString("com.ralbetec.gamesdk.pref.sb_apikey");

		// Each option carries a country, a currency and a list of amounts; onCreateView shows rows
		// only for options matching countryCode.
		paymentList = bundle
				.getParcelableArrayList("com.ralbetec.gamesdk.payment.card");

		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);

		// Analytics calls are made only when a gaId is stored; the same check guards every sendGa
		// call below.
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
		}
	}

	@Override
	protected void initActions() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The layout is inflated with no parent, so its root gets no layout params from container.
		mParent = inflater.inflate(R.layout.com_ralbetec_activity_card, null);

		spnCardType = (Spinner) mParent.findViewById(R.id.com_ralbetec_spn_card);
		editCardSerial = (EditText) mParent
				.findViewById(R.id.com_ralbetec_edit_card_serial);
		editCardCode = (EditText) mParent
				.findViewById(R.id.com_ralbetec_edit_card_code);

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
				R.string.com_ralbetec_pay_via_card, db));

		// The spinner's entries come from R.array.com_ralbetec_card_type, and onClick maps the
		// selected position to a vendor by that array's order.
		ArrayAdapter<String> cardArrayAdapter = new ArrayAdapter<String>(
				mContext, R.layout.com_ralbetec_simple_spinner_item, getResources()
						.getStringArray(R.array.com_ralbetec_card_type));
		cardArrayAdapter
				.setDropDownViewResource(R.layout.com_ralbetec_simple_spinner_dropdown_item);
		spnCardType.setAdapter(cardArrayAdapter);

		editCardCode.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_card_code, db));
		editCardSerial.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_card_serial, db));

		// form for validating card info
		form = new Form();
		Validate serialValid = new Validate(editCardSerial);
		// Visibility is checked once, right after inflation, so the layout's default decides it. A
		// field hidden then gets no validator, and onClick sends "" for it.
		if (editCardSerial.getVisibility() == View.VISIBLE) {
			serialValid.addValidator(new NotEmptyValidator(mContext, lang));
			form.addValidates(serialValid);
		}
		Validate codeValid = new Validate(editCardCode);
		if (editCardCode.getVisibility() == View.VISIBLE) {
			codeValid.addValidator(new NotEmptyValidator(mContext, lang));
			form.addValidates(codeValid);
		}

		descContainer = (LinearLayout) mParent
				.findViewById(R.id.com_ralbetec_card_info_container);
		// Adds one row per amount of each option whose country equals countryCode, ignoring case.
		// For example, countryCode "vn" and an option with country "VN" and three amounts give
		// three rows, while options for other countries add nothing.
		for (RalbetecGameSDKConfig.PaymentOption option : paymentList) {
			for (RalbetecGameSDKConfig.PaymentAmount amount : option.amounts) {
				if (countryCode.equalsIgnoreCase(option.country)) {
					View desc = inflater
							.inflate(R.layout.com_ralbetec_info_item, null);
					RalbetecTextView textDesc = (RalbetecTextView) desc
							.findViewById(R.id.com_ralbetec_text_desc);
					NetworkImageView virtualCurrencyIcon = (NetworkImageView) desc
							.findViewById(R.id.com_ralbetec_img_virtual_currency_icon);
					RalbetecTextView virtualCurrencyName = (RalbetecTextView) desc
							.findViewById(R.id.com_ralbetec_virtual_currency_name);
					// The casts drop fractions: an amount of 20000.0 and a game amount of 200.7
					// are shown as 20000 and 200. The arguments go in the order amount, currency,
					// game amount.
					textDesc.setText(String.format(Util.getTextString(mContext,
							lang, R.string.com_ralbetec_card_info_format, db),
							(int) amount.amount, option.currency,
							(int) amount.gameCurrencyAmount));
					// Type "STRING" shows data as coloured text. Any other type treats data as an
					// image URL and loads it through Volley's image loader.
					if (TextUtils.equals(gameCurrency.type, "STRING")) {
						virtualCurrencyIcon.setVisibility(View.GONE);
						virtualCurrencyName.setVisibility(View.VISIBLE);
						virtualCurrencyName.setText(gameCurrency.data);
						virtualCurrencyName.setTextColor(getResources()
								.getColor(R.color.com_ralbetec_game_currency_color));
					} else {
						virtualCurrencyName.setVisibility(View.GONE);
						virtualCurrencyIcon.setVisibility(View.VISIBLE);
						virtualCurrencyIcon.setImageUrl(gameCurrency.data,
								RalbetecVolley.getImageLoader());
					}
					descContainer.addView(desc);
				}
			}
		}
		// no payment option matches the country code: show error then finish
		if (descContainer.getChildCount() == 0) {
			AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(
					mContext, lang, R.string.com_ralbetec_error, db), Util
					.getTextString(mContext, lang,
							R.string.com_ralbetec_payment_not_support_country,
							db), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}

		return mParent;
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();

		if (id == R.id.com_ralbetec_btn_pay) {
			// The confirm dialog opens only when every validator added to the form passes.
			if (form.validate()) {
				AlertDialogManager.showButtonsDialog(mContext, Util
						.getTextString(mContext, lang,
								R.string.com_ralbetec_confirm_card, db),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The vendor is worked out on every dialog button press, including
								// the negative one, where it goes unused.
								String vendorStr = "";

								// Positions must follow the order of R.array.com_ralbetec_card_type.
								// Any position past 4 leaves the vendor as an empty string.
								switch (spnCardType.getSelectedItemPosition()) {
								case 0: // VINAPHONE
									vendorStr = "vinaphone";
									break;
								case 1: // MOBIFONE
									vendorStr = "mobifone";
									break;
								case 2: // VIETTEL
									vendorStr = "viettel";
									break;
								case 3: // FPT
									vendorStr = "fpt";
									break;
								case 4: // MEGA
									vendorStr = "mega";
									break;
								default:
									break;
								}

								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// Loading
									pDialog = new ProgressDialog(mContext);
									pDialog.setMessage(Util.getTextString(
											mContext, lang,
											R.string.com_ralbetec_loading, db));
									pDialog.show();

									String cardSerial = "";
									String cardCode = "";

									if (editCardSerial.getVisibility() == View.VISIBLE) {
										cardSerial = editCardSerial.getText()
												.toString();
									}
									if (editCardCode.getVisibility() == View.VISIBLE) {
										cardCode = editCardCode.getText()
												.toString();
									}
									// The call returns at once; the outcome reaches the two
									// listeners built below.
									nwHelper.makeCardPayment(cardSerial,
											cardCode, vendorStr, state, target,
											noticeUrl,
											makeCardPaymentSuccessListener(),
											makeCardPaymentFailListener());
									if (!TextUtils.isEmpty(gaId)) {
										nwHelper.sendGaEvent(gaId,
												"Make card payment, serial: "
														+ editCardSerial
																.getText()
																.toString());
									}
									break;

								default:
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
	 * A reply that arrives counts as a payment only when status is true and error_code is 0. A
	 * reply with status true and error_code 5 takes the else branch and toasts the server's
	 * message.
	 */
	private Response.Listener<JSONObject> makeCardPaymentSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				// Dismissing before parsing means a JSONException still clears the progress
				// dialog; the exception is only printed, and no message is shown.
				pDialog.dismiss();
				try {
					final boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId,
									"Make card payment success");
						}
						final TransactionResult result = JsonUtil
								.parseCardPayment(mContext, response);
						AlertDialogManager.showPositiveDialog(mContext,
								Util.getTextString(mContext, lang,
										R.string.com_ralbetec_congrats, db),
								String.format(Util.getTextString(mContext,
										lang, R.string.com_ralbetec_pay_success,
										db), String.valueOf(result.amount),
										result.transactionId),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// broadcast the payment result
										dialog.dismiss();
										// setPackage limits the broadcast to receivers in this
										// app's own package.
										Intent data = new Intent(
												"com.ralbetec.payment.success");
										data.setPackage(mContext.getPackageName());
										Bundle bundle = new Bundle();
										bundle.putParcelable(
												"com.ralbetec.gamesdk.payment.result",
												result);
										data.putExtras(bundle);
										mContext.sendBroadcast(data);
										// This closes the whole hosting activity, not just this
										// fragment.
										getActivity().finish();
									}
								});
					} else {
						final String message = response.getString("message");
						ErrorNotifier.showToastError(mContext, message);
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Make card payment error "
									+ message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Called when the request fails at the network or HTTP level, not for a reply that reports an
	 * error.
	 */
	private Response.ErrorListener makeCardPaymentFailListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				pDialog.dismiss();
				// The analytics event needs a non-null localized message. The toast always shows
				// the generic localized payment error, not the error's text.
				if ((error.getLocalizedMessage() != null)
						&& !TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Make card payment error "
							+ error.getLocalizedMessage());
				}
				ErrorNotifier.showToastError(mContext, Util.getTextString(
						mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	/**
	 * Pops this fragment off the back stack and leaves the activity open.
	 */
	private void finish() {
		getFragmentManager().popBackStack();
	}
}
