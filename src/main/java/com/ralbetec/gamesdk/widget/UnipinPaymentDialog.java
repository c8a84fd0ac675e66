/*
 * Runs a dialog where a player pays with a UniPin card serial and code. The constructor reads
 * settings from the passed Bundle and the shared preferences. It then builds the views, a
 * validation form and one info row for each amount of every payment option whose country matches
 * the stored country code. Pressing pay validates the form, asks for confirmation, shows a
 * progress dialog and sends the payment through the network helper with a success listener and a
 * failure listener. A successful payment is shown to the player, broadcast to the host app's
 * package, and then the dialog closes. Analytics calls are made only when a GA id is stored.
 */
package com.ralbetec.gamesdk.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.Validate;
import com.ralbetec.gamesdk.validator.validator.NotEmptyValidator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnipinPaymentDialog extends BaseDialog implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();

	private MaskedEditText editPinSerial;
	private MaskedEditText editPinCode;
	private Button btnConfirm;
	private ImageButton btnBack;

	private RalbetecTextView textPayVia, textPayViaCard;

	/**
	 * Created fresh each time a payment is confirmed. Both response listeners dismiss it, which
	 * works because it is always created before the request is sent.
	 */
	private ProgressDialog pDialog;

	private Form form;

	private String gaId;

	private RalbetecDatabaseHelper db;
	private RalbetecLogger logger;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecPreferenceHelper preferences;

	private String apiKey;
	private String sandboxApiKey;
	private String lang;
	private String state;
	private String target;
	private String noticeUrl;
	private String countryCode;

	private Bundle bundle;
	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;
	private LinearLayout descContainer;
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;

	private Context mContext;

	/**
	 * setContentView must run before createViews, because createViews looks up views by id.
	 * initVariables must also run first, because createViews reads lang, db, countryCode,
	 * paymentList and gameCurrency.
	 */
	public UnipinPaymentDialog(Context context, Bundle data) {
		super(context);
		mContext = context;
		bundle = data;

		setContentView(R.layout.com_ralbetec_activity_unipin);

		initVariables();
		createViews();
	}

	private void initVariables() {
		logger = new RalbetecLogger(mContext);
		// The preferences are initialised before anything else, because lang, the country code,
		// the GA id and the user fields are all read from them.
		preferences = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferences.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		countryCode = preferences.getCountryCode();
		Util.setLanguage(mContext, lang);

		gaId = preferences.getGaId();

		state = bundle.getString("state");
		// Builds the target string from the stored user, for example name u1 and id 7 give
		// "username:u1|userid:7".
		target = "username:" + preferences.getUserName() + "|userid:"
				+ preferences.getUserId();
		noticeUrl = preferences.getNoticeUrl();
		// The notice URL stored in preferences takes priority. The Bundle value is used only when
		// the stored one is null or empty.
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = bundle.getString("noticeUrl");
		}

		gameCurrency = bundle.getParcelable("icon");

		apiKey = bundle.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = bundle
				.getString("com.ralbetec.gamesdk.pref.sb_apikey");

		paymentList = bundle
				.getParcelableArrayList("com.ralbetec.gamesdk.payment.unipin");

		// The helper gets both the live and the sandbox API key. Every later request in this
		// dialog goes through it.
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);

		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
		}
	}

	private void createViews() {
		editPinSerial = (MaskedEditText) findViewById(R.id.com_ralbetec_edit_pin_serial);
		editPinCode = (MaskedEditText) findViewById(R.id.com_ralbetec_edit_pin_code);
		btnConfirm = (Button) findViewById(R.id.com_ralbetec_btn_pay);
		btnConfirm
				.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay, db));
		btnBack = (ImageButton) findViewById(R.id.com_ralbetec_btn_back);

		btnConfirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		textPayVia = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via);
		textPayViaCard = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via_card);

		textPayVia.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via, db));
		textPayViaCard.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via_unipin, db));

		form = new Form();

		Validate serialValid = new Validate(editPinSerial);

		// A validator is added only to a field that is visible, so a hidden field never blocks
		// validation. Its Validate object is still built but is left out of the form.
		if (editPinSerial.getVisibility() == View.VISIBLE) {
			serialValid.addValidator(new NotEmptyValidator(mContext, lang));
			form.addValidates(serialValid);
		}

		Validate codeValid = new Validate(editPinCode);

		if (editPinCode.getVisibility() == View.VISIBLE) {
			codeValid.addValidator(new NotEmptyValidator(mContext, lang));
			form.addValidates(codeValid);
		}

		descContainer = (LinearLayout) findViewById(R.id.com_ralbetec_card_info_container);
		// Produces one row per amount of each matching option. For example, two options where only
		// one matches the country and has three amounts give three rows. The country test sits
		// inside the inner loop, so amounts of non-matching options are walked through but add
		// nothing.
		for (RalbetecGameSDKConfig.PaymentOption mPaymentOption : paymentList) {
			for (RalbetecGameSDKConfig.PaymentAmount item : mPaymentOption.amounts) {
				if (countryCode.equalsIgnoreCase(mPaymentOption.country)) {
					View desc = LayoutInflater.from(mContext).inflate(
							R.layout.com_ralbetec_info_item, null);
					RalbetecTextView textDesc = (RalbetecTextView) desc
							.findViewById(R.id.com_ralbetec_text_desc);

					NetworkImageView virtualCurrencyIcon = (NetworkImageView) desc
							.findViewById(R.id.com_ralbetec_img_virtual_currency_icon);
					RalbetecTextView virtualCurrencyName = (RalbetecTextView) desc
							.findViewById(R.id.com_ralbetec_virtual_currency_name);

					// The format arguments are the price, the option's currency and the game
					// currency amount. Both amounts are cast to int, so a price of 9.99 is shown
					// as 9.
					textDesc.setText(String.format(Util.getTextString(
							mContext, lang,
							R.string.com_ralbetec_card_info_format, db), (int) item.amount,
							mPaymentOption.currency, (int) item.gameCurrencyAmount));

					// A currency type of "STRING" means data is shown as text. Any other type
					// treats data as an image URL loaded through the shared Volley image loader.
					if (TextUtils.equals(gameCurrency.type, "STRING")) {
						virtualCurrencyIcon.setVisibility(View.GONE);
						virtualCurrencyName.setVisibility(View.VISIBLE);
						virtualCurrencyName.setText(gameCurrency.data);
						virtualCurrencyName.setTextColor(mContext
								.getResources()
								.getColor(R.color.com_ralbetec_game_currency_color));
					} else {
						virtualCurrencyName.setVisibility(View.GONE);
						virtualCurrencyIcon.setVisibility(View.VISIBLE);
						virtualCurrencyIcon
								.setImageUrl(gameCurrency.data,
										RalbetecVolley.getImageLoader());
					}

					descContainer.addView(desc);
				}
			}
		}

		// No rows means no payment option exists for the stored country. The alert's only button
		// closes this payment dialog.
		if (descContainer.getChildCount() == 0) {
			AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext,
					lang, R.string.com_ralbetec_error, db), Util.getTextString(mContext, lang,
					R.string.com_ralbetec_payment_not_support_country, db),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.com_ralbetec_btn_pay:
			// If validation fails, nothing is sent and the dialog stays open for correction.
			if (form.validate()) {
				AlertDialogManager.showButtonsDialog(mContext, Util.getTextString(
						mContext, lang, R.string.com_ralbetec_confirm_card, db),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									pDialog = new ProgressDialog(mContext);
									pDialog.setMessage(Util.getTextString(
											mContext, lang,
											R.string.com_ralbetec_loading, db));
									pDialog.show();

									// Dashes are removed before sending, so an entry shown as
									// 1234-5678 is sent as 12345678.
									String cardSerial = editPinSerial
											.getText().toString().replace("-", "");
									String cardCode = editPinCode
											.getText().toString().replace("-", "");
									nwHelper.makeUniPinPayment(cardSerial,
											cardCode, state, target, noticeUrl,
											makeUniPinPaymentSuccessListener(),
											makeUniPinPaymentFailListener());

									// This event is sent as soon as the request goes out, whatever
									// the outcome.
									if (!TextUtils.isEmpty(gaId)) {
										nwHelper.sendGaEvent(
												gaId,
												"Make unipin payment");
									}

									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								default:
									break;
								}
							}
						});
			}
			break;
		case R.id.com_ralbetec_btn_back:
			dismiss();
			break;

		default:
			break;
		}
	}

	private Response.Listener<JSONObject> makeUniPinPaymentSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				logger.info(TAG, response.toString());
				// The progress dialog is dismissed before any parsing, so it also closes when the
				// response JSON cannot be read.
				pDialog.dismiss();

				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");

					// Success needs both status true and error_code 0. A missing key throws
					// JSONException, which is only printed, and the player sees no message.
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
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();

										// setPackage limits the broadcast to the host app. The
										// transaction result travels under the payment result key.
										Intent data = new Intent(
												"com.ralbetec.payment.success");
										data.setPackage(mContext.getPackageName());
										Bundle bundle = new Bundle();
										bundle.putParcelable(
												"com.ralbetec.gamesdk.payment.result",
												result);
										data.putExtras(bundle);
										mContext.sendBroadcast(data);
										// This payment dialog closes only after the player
										// acknowledges the success alert and the broadcast has
										// been sent.
										dismiss();
									}
								});
					} else {
						// The server's message is shown as a toast and also appended to the
						// analytics event text.
						String message = response.getString("message");
						ErrorNotifier.showToastError(mContext, message);

						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Make card payment error " + message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener makeUniPinPaymentFailListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				pDialog.dismiss();

				// The analytics event needs both a non-null error message and a GA id. The generic
				// localized error toast is shown in every case.
				if (error.getLocalizedMessage() != null && !TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Make card payment error "
							+ error.getLocalizedMessage());
				}

				ErrorNotifier.showToastError(mContext, Util.getTextString(mContext, lang,
						R.string.com_ralbetec_payment_error, db));
			}
		};
	}
}
