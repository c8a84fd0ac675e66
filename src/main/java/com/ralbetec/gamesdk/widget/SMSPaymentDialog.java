/*
 * Lists SMS payment amounts and lets the user send the matching SMS from the device's messaging
 * app. Building the dialog reads settings from preferences and the Bundle extras, then asks the
 * server for SMS options for the current state, user target and notice URL. A successful reply
 * fills listSMS, which backs the adapter, and stores transactionId and the SMS text shown in
 * smsSyntax. Tapping an amount opens an SMS composer prefilled with that text and checks the
 * stored transactionId. A success broadcasts the payment result and closes the dialog. The refresh
 * button clears the list, brings back the spinner and requests the options again.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.AmountItemAdapter;
import com.ralbetec.gamesdk.callback.TransactionStatusCallback;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.AmountItemView;
import com.ralbetec.gamesdk.model.SMSPaymentResult;
import com.ralbetec.gamesdk.model.TransactionResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSPaymentDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;

	private RalbetecTextView textPayViaSMS;
	private RalbetecTextView smsSyntax;
	private ImageButton btnBack;
	private ImageButton btnRefresh;
	private ImageView loading;
	private Animation rotation;

	private ListView listView;
	private AmountItemAdapter adapter;
	private List<AmountItemView> listSMS = new ArrayList<>();
	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;

	private Bundle extras;
	private RalbetecLogger logger;
	private String lang;
	private String noticeUrl;
	private String state;
	private String apiKey;
	private String sandboxApiKey;
	private String target;
	private RalbetecDatabaseHelper db;
	private RalbetecNetworkHelper nwHelper;
	private String countryCode;
	private String transactionId;
	private RalbetecPreferenceHelper pref;

	private String gaId;

	private RalbetecGameSDKConfig.GameCurrency gameCurrency;

	public SMSPaymentDialog(Context context, Bundle data) {
		super(context);
		this.mContext = context;
		this.extras = data;
		// The layout is set before createViews so its findViewById calls can find the views.
		setContentView(R.layout.com_ralbetec_activity_sms);
		// initVariables builds the adapter and network helper that createViews and start then use,
		// so the three calls must keep this order.
		initVariables();
		createViews();
		start();
	}

	private void initVariables() {
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = pref.getLang();
		countryCode = pref.getCountryCode();

		gaId = pref.getGaId();

		// Applies the language to the context before the localized database helper is created.
		Util.setLanguage(mContext, lang);
		db = new RalbetecDatabaseHelper(mContext, lang);

		logger = new RalbetecLogger(mContext);
		// Payment options passed on to JsonUtil.parseSMS with the server reply to build the SMS
		// choices.
		paymentList = extras.getParcelableArrayList("com.ralbetec.gamesdk.payment.sms");
		apiKey = extras.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = extras.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		state = extras.getString("state");

		// first try to get noticeUrl from preferences
		noticeUrl = pref.getNoticeUrl();

		// if noticeUrl is empty try to get from the extras
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = extras.getString("noticeUrl");
		}

		// Currency read from the "icon" extra and handed to the adapter.
		gameCurrency = extras.getParcelable("icon");

		// The adapter is backed by listSMS, so rows appended to that list appear after
		// notifyDataSetChanged.
		adapter = new AmountItemAdapter(mContext, R.layout.com_ralbetec_sms_button, listSMS, gameCurrency, lang);
		// Identifies the paying user to the server, for example user "player1" with id "42" gives
		// "username:player1|userid:42".
		target = "username:" + pref.getUserName() + "|userid:" + pref.getUserId();

		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);

		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
		}
	}

	private void createViews() {
		textPayViaSMS = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via_sms);
		textPayViaSMS.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_sms, db));
		loading = (ImageView) findViewById(R.id.com_ralbetec_loading);
		rotation = AnimationUtils.loadAnimation(mContext, R.anim.com_ralbetec_infinite_rotate);
		// The spinner keeps rotating until a reply or error arrives and clears it.
		loading.startAnimation(rotation);
		smsSyntax = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_syntax);
		btnBack = (ImageButton) findViewById(R.id.com_ralbetec_btn_back);
		btnRefresh = (ImageButton) findViewById(R.id.com_ralbetec_btn_refresh);
		listView = (ListView) findViewById(R.id.com_ralbetec_list_sms_amount);

		smsSyntax.setSelected(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
	}

	/**
	 * Called once from the constructor and again on each refresh, each time with listeners created
	 * fresh.
	 */
	private void start() {
		nwHelper.makeSMSPayment(state, target, noticeUrl, smsSuccess(), smsError());
	}

	private Response.Listener<JSONObject> smsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				logger.info(TAG, json.toString());
				if(!TextUtils.isEmpty(gaId)){
					nwHelper.sendGaEvent(gaId, "Get sms success");
				}

				try {
					boolean status = json.getBoolean("status");
					// Stays -1 when the reply has no "error_code", and is the value passed to the
					// error toast on a false status.
					int errorCode = -1;
					if(json.has("error_code")){
						errorCode = json.getInt("error_code");
					}
					if (status) {
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

						SMSPaymentResult result = JsonUtil.parseSMS(paymentList, json, countryCode);
						// Kept for onItemClick; rows only appear after this assignment, so a
						// tapped row always has a transaction id from the last successful reply.
						transactionId = result.transactionId;
						List<SMSPaymentResult.SMSOption> options = result.getSmsOptions();
						if (options.size() != 0) {
							// The SMS body comes from the first option only, so with three options
							// all three rows send the same text, each to its own number.
							smsSyntax.setText(options.get(0).getSyntax());
							for(SMSPaymentResult.SMSOption sms : options){
								AmountItemView smsItem = new AmountItemView();
								smsItem.setAmount(sms.getAmount());
								smsItem.setSendNumber(sms.getSendNumber());
								// The virtual amount is cut to an int for display.
								smsItem.setVirtualAmount(sms.getVirtualAmount().intValue());
								smsItem.setType("sms");
								smsItem.setCurrency(sms.getCurrency());
								listSMS.add(smsItem);
							}
							adapter.notifyDataSetChanged();
						} else {
							AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_error, db),
									Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_not_support_country, db),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dismiss();
										}
									});
						}
					}else{
						ErrorNotifier.showToastError(mContext, errorCode);
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
						// Both spinner and list are hidden, leaving only the back and refresh
						// buttons usable.
						listView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener smsError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);

				// The analytics event needs a non-null error message, but the toast below is shown
				// either way.
				if (volleyError.getLocalizedMessage() != null) {
					if(!TextUtils.isEmpty(gaId)){
						nwHelper.sendGaEvent(gaId, "Get sms error " + volleyError.getLocalizedMessage());
					}
				}
				ErrorNotifier.showToastError(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.com_ralbetec_btn_back) {
			dismiss();
		} else if (id == R.id.com_ralbetec_btn_refresh) {
			// Emptied before the new request so the next reply's rows replace the old ones rather
			// than following them.
			adapter.clear();
			loading.setVisibility(View.VISIBLE);
			loading.startAnimation(rotation);
			listView.setVisibility(View.GONE);
			start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		final AmountItemView sms = (AmountItemView) adapterView.getItemAtPosition(i);
		if(!TextUtils.isEmpty(gaId)){
			nwHelper.sendGaEvent(gaId, "Make sms payment " + sms.getAmount());
		}
		if (Util.canSendSMS(mContext)) {
			// Telephony.Sms.getDefaultSmsPackage exists only from API 19, so older devices fall
			// through to an intent with no package set.
			if (Build.VERSION.SDK_INT >= 19) {
				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("smsto:" + Uri.encode(sms.getSendNumber())));
				sendIntent.putExtra("sms_body", smsSyntax.getText().toString());
				// A null default package leaves the intent open for the system to choose an SMS
				// app.
				if (defaultSmsPackageName != null) {
					sendIntent.setPackage(defaultSmsPackageName);
				}
				mContext.startActivity(sendIntent);
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("smsto:" + Uri.encode(sms.getSendNumber())));
				sendIntent.putExtra("sms_body", smsSyntax.getText().toString());
				mContext.startActivity(sendIntent);
			}

			// The status check starts as soon as the composer opens, before the user has
			// necessarily sent the SMS.
			nwHelper.checkTransactionStatus(transactionId, new TransactionStatusCallback() {
				@Override
				public void onTransactionSuccess(final TransactionResult result) {
					if(!TextUtils.isEmpty(gaId)){
						nwHelper.sendGaEvent(gaId, "Make sms payment success");
					}

					// The success text is formatted with the paid amount first and the transaction
					// id second.
					AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_congrats, db),
							String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_success, db), String.valueOf(result.amount), result.transactionId),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The alert closes first, then the result is broadcast to the
									// host package, then the payment dialog itself closes.
									dialog.dismiss();

									Intent intent = new Intent("com.ralbetec.payment.success");
									Bundle extras = new Bundle();
									extras.putParcelable("com.ralbetec.gamesdk.payment.result", result);
									intent.putExtras(extras);
									intent.setPackage(mContext.getPackageName());
									mContext.sendBroadcast(intent);

									dismiss();
								}
							});
				}

				@Override
				public void onTransactionError(String message) {
					ErrorNotifier.showToastError(mContext, mContext.getString(R.string.com_ralbetec_payment_error));
					if(!TextUtils.isEmpty(gaId)){
						nwHelper.sendGaEvent(gaId, "Make sms payment error " + message);
					}
				}
			});
		} else {
			// When the device cannot send SMS, an alert explains this, and confirming it still
			// checks the same transaction id.
			AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang, R.string.com_ralbetec_cant_send_sms, db), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							nwHelper.checkTransactionStatus(transactionId, new TransactionStatusCallback() {
								@Override
								public void onTransactionSuccess(final TransactionResult result) {
									if(!TextUtils.isEmpty(gaId)){
										nwHelper.sendGaEvent(gaId, "Make sms payment success");
									}
									
									// In this branch a success broadcasts at once, without a
									// congratulation dialog.
									Intent intent = new Intent("com.ralbetec.payment.success");
									Bundle extras = new Bundle();
									extras.putParcelable("com.ralbetec.gamesdk.payment.result", result);
									intent.putExtras(extras);
									intent.setPackage(mContext.getPackageName());
									mContext.sendBroadcast(intent);

									dismiss();
								}

								@Override
								public void onTransactionError(String message) {
									ErrorNotifier.showToastError(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
									if(!TextUtils.isEmpty(gaId)){
										nwHelper.sendGaEvent(gaId, "Make sms payment error " + message);
									}
								}
							});
							// The alert closes at once while the status check keeps running and
							// answers through the callback.
							dialogInterface.dismiss();
						}
					});
		}
	}
}
