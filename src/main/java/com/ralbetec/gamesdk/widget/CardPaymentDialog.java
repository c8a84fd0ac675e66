/*
 * Collects a prepaid card's serial and code, lists the amounts offered for the user's country, and
 * submits the payment through the network helper. The constructor inflates the layout, then
 * `initVariables` reads preferences and bundle extras, then `createViews` binds the widgets, sets
 * up validation and builds one info row per matching amount. A pay click validates the form and
 * asks for confirmation. On confirm it maps the spinner position to a vendor, shows a progress
 * dialog and sends the request. The success and error listeners share the `pDialog` field with the
 * confirm handler. The success path broadcasts the parsed result to the app's own package and
 * closes the dialog.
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
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.validator.Form;
import com.ralbetec.gamesdk.validator.Validate;
import com.ralbetec.gamesdk.validator.validator.NotEmptyValidator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentDialog extends BaseDialog implements View.OnClickListener {
	/**
	 * Tag under which the success listener logs the raw server response.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private RalbetecLogger logger;
	private Context mContext;
	private RalbetecPreferenceHelper preferences;
	/**
	 * `target` identifies the paying user, and `state` and `noticeUrl` are passed through
	 * unchanged to the payment request.
	 */
	private String lang, countryCode, state, target, noticeUrl, gaId, apiKey, sandboxApiKey;
	private Spinner spnCardType;
	private EditText editCardSerial, editCardCode;
	private Button btnConfirm;
	private ImageButton btnBack;
	private RalbetecNetworkHelper nwHelper;
	private LinearLayout descContainer;
	private ProgressDialog pDialog;
	private Form form;
	private Bundle bundle;
	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	private RalbetecTextView textPayVia, textPayViaCard;
	private RalbetecDatabaseHelper db;
	
	public CardPaymentDialog(Context context, Bundle bundle) {
		super(context);
		this.mContext = context;
		this.bundle = bundle;
		// The layout must be set before `createViews` calls `findViewById`. `initVariables` must
		// also run first, because `createViews` reads `lang`, `db`, `countryCode`, `paymentList`
		// and `gameCurrency`.
		setContentView(R.layout.com_ralbetec_activity_card);
		initVariables();
		createViews();
	}
	
	/**
	 * init needed variables
	 */
	private void initVariables(){
		logger = new RalbetecLogger(mContext);
		preferences = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferences.getLang();
		// `db` is handed to every `Util.getTextString` call, which resolves the localized text for
		// the current `lang`.
		db = new RalbetecDatabaseHelper(mContext, lang);
		countryCode = preferences.getCountryCode();
		Util.setLanguage(mContext, lang);
		gaId = preferences.getGaId();
		
		state = bundle.getString("state");
		// A user name "a" with id 7 gives "username:a|userid:7".
		target = "username:" + preferences.getUserName()+"|userid:"+ preferences.getUserId();
		noticeUrl = preferences.getNoticeUrl();
		// The stored preference wins; the bundle's URL is used only when the preference is null or
		// empty.
		if(TextUtils.isEmpty(noticeUrl))
			noticeUrl = bundle.getString("noticeUrl");
		
		// The extra under key "icon" carries the game currency, whose `type` and `data` decide how
		// each info row shows the currency.
		gameCurrency = bundle.getParcelable("icon");
		apiKey = bundle.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = bundle.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		paymentList = bundle.getParcelableArrayList("com.ralbetec.gamesdk.payment.card");

		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);
		// Analytics calls throughout this class are guarded the same way and are skipped when no
		// analytics id is stored.
		if(!TextUtils.isEmpty(gaId))
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
	}

	/**
	 * create views and format for them
	 */
	private void createViews() {
		spnCardType = (Spinner) findViewById(R.id.com_ralbetec_spn_card);
		editCardSerial = (EditText) findViewById(R.id.com_ralbetec_edit_card_serial);
		editCardCode = (EditText) findViewById(R.id.com_ralbetec_edit_card_code);
		btnConfirm = (Button) findViewById(R.id.com_ralbetec_btn_pay);
		btnConfirm.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay, db));
		btnBack = (ImageButton) findViewById(R.id.com_ralbetec_btn_back);
		
		btnConfirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		textPayVia = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via);
		textPayViaCard = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via_card);
		textPayVia.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via, db));
		textPayViaCard.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via_card, db));
		
		ArrayAdapter<String> cardArrayAdapter = new ArrayAdapter<String>(
				mContext, R.layout.com_ralbetec_simple_spinner_item,
				mContext.getResources().getStringArray(R.array.com_ralbetec_card_type));
		
		cardArrayAdapter.setDropDownViewResource(R.layout.com_ralbetec_simple_spinner_dropdown_item);
		// attach the adapter
		spnCardType.setAdapter(cardArrayAdapter);

		// add validator to check if fields are empty
		editCardCode.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_card_code, db));
		editCardSerial.setHint(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_input_card_serial, db));
		
		// Only visible fields get a not-empty validator. A hidden field is never checked, and on
		// confirm it is sent as an empty string.
		form = new Form();
        Validate fieldSerial = new Validate(editCardSerial);
        if(editCardSerial.getVisibility() == View.VISIBLE){
        	fieldSerial.addValidator(new NotEmptyValidator(mContext, lang));
        	form.addValidates(fieldSerial);
        }
        Validate fieldCode = new Validate(editCardCode);
        if(editCardCode.getVisibility() == View.VISIBLE){
        	fieldCode.addValidator(new NotEmptyValidator(mContext, lang));
        	form.addValidates(fieldCode);
        }
        
        // info of card such as amount, amount per currency, etc
        descContainer = (LinearLayout) findViewById(R.id.com_ralbetec_card_info_container);
        
        // run through the list to get infos of card
        for(RalbetecGameSDKConfig.PaymentOption extItem : paymentList){
        	for(RalbetecGameSDKConfig.PaymentAmount intItem : extItem.amounts){
        		// only interested with given country
        		if(countryCode.equalsIgnoreCase(extItem.country)){
        			View v = LayoutInflater.from(mContext).inflate(R.layout.com_ralbetec_info_item, null);
        			RalbetecTextView textDesc = (RalbetecTextView) v.findViewById(R.id.com_ralbetec_text_desc);
        			NetworkImageView imgVirtualCurrencyIcon = (NetworkImageView) v.findViewById(R.id.com_ralbetec_img_virtual_currency_icon);
        			RalbetecTextView tvVirtualCurrencyName = (RalbetecTextView) v.findViewById(R.id.com_ralbetec_virtual_currency_name);
        			// The casts truncate the values. For example, amount 10000.0, currency "VND"
        			// and game amount 50.7 are formatted as 10000, "VND" and 50.
        			textDesc.setText(String.format(Util.getTextString(mContext, lang,
    						R.string.com_ralbetec_card_info_format, db),
    						(int)intItem.amount, extItem.currency, (int)intItem.gameCurrencyAmount));
        			
        			// if game currency type is string, set textview, if not, set image view
        			if(TextUtils.equals(gameCurrency.type, "STRING")) {
        				imgVirtualCurrencyIcon.setVisibility(View.GONE);
        				tvVirtualCurrencyName.setVisibility(View.VISIBLE);
        				tvVirtualCurrencyName.setText(gameCurrency.data);
        				tvVirtualCurrencyName.setTextColor(mContext.getResources().getColor(R.color.com_ralbetec_game_currency_color));
        			} else {
        				tvVirtualCurrencyName.setVisibility(View.GONE);
        				imgVirtualCurrencyIcon.setVisibility(View.VISIBLE);
        				imgVirtualCurrencyIcon.setImageUrl(gameCurrency.data, RalbetecVolley.getImageLoader());
        			}
        			descContainer.addView(v);
        		}
        	}
        }
        
        // With no rows, the country has no card option. Acknowledging the error dialog closes this
        // payment dialog as well.
        if(descContainer.getChildCount() == 0)
        	AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_error, db), Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_not_support_country, db), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.com_ralbetec_btn_pay:
				// A failed validation shows no confirmation dialog, so the user stays on the form.
				if(form.validate()){
					AlertDialogManager.showButtonsDialog(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_confirm_card, db), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The vendor is worked out for either button press, though only the
							// positive branch uses it.
							String vendorStr = "";
							// get the vendor of given card type
							int selectedPosition = spnCardType.getSelectedItemPosition();
							// Positions map to vendors in the order of
							// R.array.com_ralbetec_card_type, so the array and these cases must
							// change together; a position above 4 leaves the vendor empty.
							switch (selectedPosition) {
								case 0: vendorStr = "vinaphone"; break;
								case 1: vendorStr = "mobifone"; break;
								case 2: vendorStr = "viettel"; break;
								case 3: vendorStr = "fpt"; break;
								case 4: vendorStr = "mega"; break;
							}
							
							switch (which) {
							// Cancel closes only the confirmation dialog and leaves the payment
							// form open.
							case DialogInterface.BUTTON_NEGATIVE: dialog.dismiss(); break;
							case DialogInterface.BUTTON_POSITIVE:
								// The progress dialog is kept in a field because the success and
								// error listeners dismiss it when the request finishes.
								pDialog = new ProgressDialog(mContext);
								pDialog.setMessage(Util.getTextString(mContext,
										lang, R.string.com_ralbetec_loading, db));
								pDialog.show();
								
								String cardSerial = "";
								String cardCode = "";
								if(editCardSerial.getVisibility() == View.VISIBLE)
									cardSerial = editCardSerial.getText().toString();
								if(editCardCode.getVisibility() == View.VISIBLE)
									cardCode = editCardCode.getText().toString();
								
								// make request
								nwHelper.makeCardPayment(cardSerial, cardCode, vendorStr, state, target, noticeUrl, makeCardPaymentSuccessListener(), makeCardPaymentFailListener());
								if(!TextUtils.isEmpty(gaId))
									nwHelper.sendGaEvent(gaId, "Make card payment, serial: "+editCardSerial.getText().toString());
								break;
						}
						}
					});
				}
				break;
			case R.id.com_ralbetec_btn_back:
				dismiss();
				break;
		}
	}

	/**
	 * make card payment success listener
	 */
	private Response.Listener<JSONObject> makeCardPaymentSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				
				pDialog.dismiss();
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");

					// A response counts as success only with `status` true and `error_code` 0.
					// Otherwise the server's message is toasted and the form stays open so the
					// user can retry.
					if (!status || errorCode != 0) {
						String message = response.getString("message");
						ErrorNotifier.showToastError(mContext, message);
						if(!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Make card payment error "+message);
						return;
					}
					if(!TextUtils.isEmpty(gaId))
						nwHelper.sendGaEvent(gaId, "Make card payment success");
					
					// The parsed result supplies the amount and transaction id for the
					// congratulations text, and it is broadcast later.
					final TransactionResult result = JsonUtil.parseCardPayment(mContext, response);
					AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext,lang, R.string.com_ralbetec_congrats, db), String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_success, db), String.valueOf(result.amount), result.transactionId), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// `setPackage` limits delivery of the broadcast to receivers in the
							// host app's own package. The payment dialog is dismissed only after
							// this broadcast is sent.
							Intent intent = new Intent("com.ralbetec.payment.success");
							Bundle b = new Bundle();
							b.putParcelable("com.ralbetec.gamesdk.payment.result", result);
							intent.putExtras(b);
							intent.setPackage(mContext.getPackageName());
							mContext.sendBroadcast(intent);
							
							dismiss();
						}
					});
				} catch (JSONException e) {
					// If a required key is missing, the exception is only printed; no message is
					// shown and the form stays open.
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * make card payment failed listener
	 */
	private Response.ErrorListener makeCardPaymentFailListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				
				pDialog.dismiss();
				
				// The analytics event needs both a non-null error message and an analytics id. The
				// generic localized toast is shown in every case.
				if(error.getLocalizedMessage() != null) {
					if(!TextUtils.isEmpty(gaId))
						nwHelper.sendGaEvent(gaId, "Make card payment error "+error.getLocalizedMessage());
				}
				ErrorNotifier.showToastError(mContext, Util.getTextString(mContext,lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}
}
