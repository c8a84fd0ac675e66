/*
 * Shows the SMS payment amounts available to the logged-in user and opens the SMS app so the user
 * can send one. initVariables reads preferences and the fragment arguments (payment options, API
 * keys, state, notice URL, currency icon), builds the adapter over listSMS, and initialises the
 * network helper. initActions calls getSMS, whose success listener fills listSMS from
 * JsonUtil.parseSMS and stores transactionId. Tapping an amount either launches an SMS compose
 * intent and then calls checkTransactionStatus with that id, or, when sending is impossible, shows
 * an error dialog whose button starts the same check. A confirmed payment is broadcast with its
 * TransactionResult, and the fragment pops itself off the back stack.
 */
package com.ralbetec.gamesdk.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralbetec.gamesdk.model.AmountItemView;
import com.ralbetec.gamesdk.model.SMSPaymentResult;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSMOMTFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * The adapter's backing list; each successful load appends to it, and refresh calls
	 * adapter.clear() first so amounts are not listed twice.
	 */
	private List<AmountItemView> listSMS = new ArrayList<AmountItemView>();
	private String apiKey;
	private String sandboxApiKey;
	private String noticeUrl;
	private String gaId;
	private String lang;
	private String state;
	private String countryCode;
	/**
	 * Identifies the paying user to the server, e.g. user name "player1" with id 7 gives
	 * "username:player1|userid:7".
	 */
	private String target;
	/**
	 * Set only by a successful load; list items exist only after that load, so a tap normally
	 * finds it set.
	 */
	private String transactionId;

	private RalbetecDatabaseHelper db;
	private RalbetecPreferenceHelper pref;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecLogger logger;

	private RalbetecGameSDKConfig.GameCurrency gameCurrency;

	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;

	private RalbetecTextView textPayViaSMS;
	private RalbetecTextView smsSyntax;
	private ImageView loading;
	private ListView listView;
	private ImageButton btnBack;
	private ImageButton btnRefresh;

	private Animation rotation;
	private AmountItemAdapter adapter;

	private final String TAG = getClass().getSimpleName();

	@Override
	protected void initActions() {
		// The load starts immediately and relies on nwHelper, state, target and noticeUrl from
		// initVariables.
		getSMS();
	}

	@Override
	protected void initVariables() {
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = pref.getLang();
		countryCode = pref.getCountryCode();
		gaId = pref.getGaId();

		// The app language is applied before the database helper is built with the same lang.
		Util.setLanguage(mContext, lang);

		db = new RalbetecDatabaseHelper(mContext, lang);
		logger = new RalbetecLogger(mContext);

		// The fragment must be created with an arguments bundle; a null bundle makes the reads
		// below throw.
		Bundle bundle = getArguments();
		paymentList = bundle.getParcelableArrayList("com.ralbetec.gamesdk.payment.sms");
		apiKey = bundle.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = bundle.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		state = bundle.getString("state");
		// A notice URL stored in preferences takes precedence; the argument is used only when that
		// value is null or empty.
		noticeUrl = pref.getNoticeUrl();
		if (TextUtils.isEmpty(noticeUrl))
			noticeUrl = bundle.getString("noticeUrl");
		gameCurrency = (RalbetecGameSDKConfig.GameCurrency) bundle.getParcelable("icon");

		// The adapter keeps a reference to listSMS, so adding to the list and then calling
		// notifyDataSetChanged is enough to refresh the view.
		adapter = new AmountItemAdapter(mContext,
				R.layout.com_ralbetec_sms_button, listSMS, gameCurrency, lang);

		target = "username:" + pref.getUserName() + "|userid:"
				+ pref.getUserId();

		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);

		// A screen-view event is recorded once, during setup, when an analytics id is present.
		if (!TextUtils.isEmpty(gaId))
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mParent = inflater.inflate(R.layout.com_ralbetec_activity_sms, null);

		textPayViaSMS = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via_sms);
		textPayViaSMS.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via_sms, db));

		loading = (ImageView) mParent.findViewById(R.id.com_ralbetec_loading);
		// The spinner rotates until a reply or error hides it; refresh restarts it.
		rotation = AnimationUtils.loadAnimation(mContext,
				R.anim.com_ralbetec_infinite_rotate);
		loading.startAnimation(rotation);

		smsSyntax = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_syntax);

		btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);
		btnRefresh = (ImageButton) mParent
				.findViewById(R.id.com_ralbetec_btn_refresh);

		listView = (ListView) mParent
				.findViewById(R.id.com_ralbetec_list_sms_amount);

		smsSyntax.setSelected(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);

		return mParent;
	}

	private void getSMS() {
		// Every call appends its results to listSMS, so callers that reload must clear the list
		// first.
		nwHelper.makeSMSPayment(state, target, noticeUrl, smsSuccess(),
				smsError());
	}

	private Response.Listener<JSONObject> smsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject data) {
				logger.info(TAG, data.toString());
				// send GA
				if (!TextUtils.isEmpty(gaId))
					nwHelper.sendGaEvent(gaId, "Get sms success");
				// The "Get sms success" event above is sent for any parsed reply, including one
				// whose status is false.
				try {
					boolean status = data.getBoolean("status");
					// Stays -1 when the reply has no "error_code"; that value is what the failure
					// toast receives.
					int errorCode = -1;
					if (data.has("error_code"))
						errorCode = data.getInt("error_code");
					if (status) {
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

						// parse
						SMSPaymentResult result = JsonUtil.parseSMS(
								paymentList, data, countryCode);

						transactionId = result.transactionId;
						List<SMSPaymentResult.SMSOption> options = result.getSmsOptions();
						// The first option's syntax becomes the single message body for all
						// amounts; a tapped item supplies only its destination number.
						if (options.size() != 0) {
							smsSyntax.setText(options.get(0).getSyntax());
							for (SMSPaymentResult.SMSOption option : options) {
								AmountItemView amountItem = new AmountItemView();
								amountItem.setAmount(option.getAmount());
								amountItem.setSendNumber(option.getSendNumber());
								amountItem
										.setVirtualAmount(option
												.getVirtualAmount().intValue());
								amountItem.setType("sms");
								amountItem.setCurrency(option.getCurrency());
								listSMS.add(amountItem);
							}
							adapter.notifyDataSetChanged();
						} else {
							// An empty option list means the user's country is not supported;
							// acknowledging the dialog leaves the screen.
							AlertDialogManager.showPositiveDialog(mContext,
									Util.getTextString(mContext, lang,
											R.string.com_ralbetec_error, db),
									Util.getTextString(
											mContext,
											lang,
											R.string.com_ralbetec_payment_not_support_country,
											db), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									});
						}
					} else {
						// On a refused request, the spinner and the list are both hidden, so only
						// the toast and the refresh button remain.
						ErrorNotifier.showToastError(mContext, errorCode);
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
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
			public void onErrorResponse(VolleyError error) {
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				// This if has no braces, so it controls the analytics check below it: the error
				// event is sent only when the error has a localized message. The toast is shown in
				// every case.
				if (error.getLocalizedMessage() != null)
				// send GA
				if (!TextUtils.isEmpty(gaId))
					nwHelper.sendGaEvent(gaId, "Get sms error "
							+ error.getLocalizedMessage());

				ErrorNotifier.showToastError(mContext, Util.getTextString(
						mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The parameter named adapter hides the field of the same name; the item comes from the
		// list view's adapter.
		final AmountItemView sms = (AmountItemView) adapter
				.getItemAtPosition(position);
		// send GA
		if (!TextUtils.isEmpty(gaId))
			nwHelper.sendGaEvent(gaId, "Make sms payment " + sms.getAmount());
		if (Util.canSendSMS(mContext)) {
			// From KitKat on, the intent is pinned to the default SMS app when there is one; on
			// older versions the system picks the handler.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
				final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				// The destination number is URI-encoded into an smsto: address, and the body is
				// the syntax text shown on screen.
				sendIntent.setData(Uri.parse("smsto:"
						+ Uri.encode(sms.getSendNumber())));
				sendIntent.putExtra("sms_body", smsSyntax.getText().toString());
				if (defaultSmsPackageName != null) {
					sendIntent.setPackage(defaultSmsPackageName);
				}

				mContext.startActivity(sendIntent);

			} else {
				final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("smsto:"
						+ Uri.encode(sms.getSendNumber())));
				sendIntent.putExtra("sms_body", smsSyntax.getText().toString());
				mContext.startActivity(sendIntent);
			}
			// The status check is started right after the compose screen opens, using the
			// transaction id from the last load.
			nwHelper.checkTransactionStatus(transactionId,
					new TransactionStatusCallback() {
						@Override
						public void onTransactionSuccess(
								final TransactionResult result) {
							// send GA
							if (!TextUtils.isEmpty(gaId))
								nwHelper.sendGaEvent(gaId,
										"Make sms payment success");

							// The success text is filled with the paid amount and the transaction
							// id; the broadcast and the exit wait until the user taps the button.
							AlertDialogManager.showPositiveDialog(
									mContext,
									Util.getTextString(mContext, lang,
											R.string.com_ralbetec_congrats, db),
									String.format(Util.getTextString(mContext,
											lang,
											R.string.com_ralbetec_pay_success, db),
											String.valueOf(result.amount),
											result.transactionId),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// close dialog
											dialog.dismiss();
											// send success broadcast
											final Intent broadcastIntent = new Intent(
													"com.ralbetec.payment.success");
											final Bundle bundle = new Bundle();
											bundle.putParcelable(
													"com.ralbetec.gamesdk.payment.result",
													result);
											broadcastIntent.putExtras(bundle);
											// setPackage keeps the payment broadcast inside this
											// app.
											broadcastIntent.setPackage(mContext.getPackageName());
											mContext.sendBroadcast(broadcastIntent);
											// leave this screen
											finish();
										}
									});
						}

						@Override
						public void onTransactionError(String message) {
							// This branch builds the toast from the plain resource string, not
							// from the db-translated text that other messages use.
							ErrorNotifier.showToastError(
									mContext,
									getString(R.string.com_ralbetec_payment_error));
							// send GA
							if (!TextUtils.isEmpty(gaId))
								nwHelper.sendGaEvent(gaId,
										"Make sms payment error " + message);
						}
					});
		} else {
			// Even when this device cannot send SMS, the dialog's button still starts the
			// transaction check, since the payment may be completed by other means.
			AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(
					mContext, lang, R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang,
							R.string.com_ralbetec_cant_send_sms, db),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							nwHelper.checkTransactionStatus(transactionId,
									new TransactionStatusCallback() {
										@Override
										public void onTransactionSuccess(
												TransactionResult result) {
											// send GA
											if (!TextUtils.isEmpty(gaId))
												nwHelper.sendGaEvent(gaId,
														"Make sms payment success");

											// send success broadcast
											final Intent broadcastIntent = new Intent(
													"com.ralbetec.payment.success");
											final Bundle bundle = new Bundle();
											bundle.putParcelable(
													"com.ralbetec.gamesdk.payment.result",
													result);
											broadcastIntent.putExtras(bundle);
											broadcastIntent.setPackage(mContext.getPackageName());
											mContext.sendBroadcast(broadcastIntent);
											// leave this screen
											finish();
										}

										@Override
										public void onTransactionError(
												String message) {
											ErrorNotifier
													.showToastError(
															mContext,
															Util.getTextString(
																	mContext,
																	lang,
																	R.string.com_ralbetec_payment_error,
																	db));
											// send GA
											if (!TextUtils.isEmpty(gaId))
												nwHelper.sendGaEvent(
														gaId,
														"Make sms payment error "
																+ message);
										}
									});
							// The alert is dismissed right after the check is queued, without
							// waiting for its result.
							dialog.dismiss();
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.com_ralbetec_btn_back) {
			finish();
		} else if (v.getId() == R.id.com_ralbetec_btn_refresh) {
			// Refresh resets the screen to its loading state (spinner on, list hidden) and then
			// reloads from the server.
			adapter.clear();
			loading.setVisibility(View.VISIBLE);
			loading.startAnimation(rotation);
			listView.setVisibility(View.GONE);
			getSMS();
		}
	}

	private void finish() {
		// Leaving only pops this fragment from the back stack; the hosting activity keeps running.
		getFragmentManager().popBackStack();
	}

}
