/*
 * Shows bank-transfer payment amounts for the user's saved country and starts a bank payment
 * request for the amount the user taps. The constructor reads preferences and the bundle first,
 * then builds the views and fills the amount list from the payment options whose country matches.
 * A tap needs a bank chosen in the spinner, then asks whether to pay on this device or another
 * one. Either choice shows a progress dialog and calls makeBankPayment. On success the response
 * opens ConfirmBankDialog with the result, the bank position and the device flag. The progress
 * dialog field is shared between onItemClick and both response listeners, which dismiss it.
 */
package com.ralbetec.gamesdk.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.AmountItemAdapter;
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
import com.ralbetec.gamesdk.model.BankPaymentResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BankPaymentDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context mContext;
	private Bundle extras;

	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	/**
	 * The request uses state from the bundle and the target built from the saved user name and id.
	 */
	private String apiKey, state, target, noticeUrl, sandboxApiKey;

	// COMPONENTS
	private RalbetecTextView textPayVia, textPayViaBank;
	private ImageButton btnBack;
	private Spinner spnBank;
	private ListView listBank;

	// NETWORK HELPER
	private RalbetecNetworkHelper nwHelper;

	// INFORMATION
	private String countryCode, lang, gaId;

	// ITEMS
	private AmountItemAdapter adapter;
	/**
	 * The backing list is shared with the adapter and filled once in createViews, so the adapter
	 * sees the rows only after notifyDataSetChanged.
	 */
	private List<AmountItemView> listBankAmount = new ArrayList<AmountItemView>();

	/**
	 * Holds the last tapped row because the payment-method choice listener reads it later, after
	 * onItemClick has returned.
	 */
	private AmountItemView item;

	// PROGRESS DIALOG
	private ProgressDialog dialog;

	private RalbetecDatabaseHelper db;
	private RalbetecPreferenceHelper pref;
	private RalbetecLogger logger;
	private final String TAG = getClass().getSimpleName();

	public BankPaymentDialog(Context context, Bundle data) {
		super(context);
		mContext = context;
		extras = data;
		// The layout must be set before createViews, whose findViewById calls need it, and
		// initVariables must run first because the views use lang, db and paymentList.
		setContentView(R.layout.com_ralbetec_activity_bank);

		initVariables();
		createViews();
	}

	private void initVariables() {
		logger = new RalbetecLogger(mContext);
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		// The language is read first because the database helper and Util.setLanguage both depend
		// on it.
		lang = pref.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		countryCode = pref.getCountryCode();

		Util.setLanguage(mContext, lang);

		gaId = pref.getGaId();

		// createViews iterates this list directly, so the bundle must carry it.
		paymentList = extras.getParcelableArrayList("com.ralbetec.gamesdk.payment.bank");
		apiKey = extras.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = extras.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		state = extras.getString("state");
		noticeUrl = pref.getNoticeUrl();
		// A notice URL saved in preferences takes priority, and the bundle value is used only when
		// that one is null or empty.
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = extras.getString("noticeUrl");
		}
		// For user name bob and id 7 this gives "username:bob|userid:7".
		target = "username:" + pref.getUserName() + "|userid:" + pref.getUserId();

		gameCurrency = extras.getParcelable("icon");

		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);

		// The screen view is reported only when a gaId is stored.
		if (!TextUtils.isEmpty(gaId))
			nwHelper.sendGaScreenView(gaId, this.getClass().getSimpleName());
	}

	private void createViews() {	
		textPayVia = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via);
		textPayViaBank = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via_bank);

		textPayVia.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via, db));
		textPayViaBank.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_bank, db));

		btnBack = (ImageButton) findViewById(R.id.com_ralbetec_btn_back);

		// The spinner lives in a header inflated without a parent and added to the ListView, so it
		// scrolls with the amounts.
		View header = LayoutInflater.from(mContext).inflate(R.layout.com_ralbetec_layout_spn_bank, null);
		spnBank = (Spinner) header.findViewById(R.id.com_ralbetec_spn_bank);

		// Spinner entries come from a resource array, and onItemClick treats position 0 as no bank
		// chosen.
		ArrayAdapter<String> cardArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.com_ralbetec_simple_spinner_item, mContext.getResources().getStringArray(R.array.com_ralbetec_banks));
		cardArrayAdapter.setDropDownViewResource(R.layout.com_ralbetec_simple_spinner_dropdown_item);
		spnBank.setAdapter(cardArrayAdapter);

		listBank = (ListView) findViewById(R.id.com_ralbetec_list_bank_amount);
		adapter = new AmountItemAdapter(mContext, R.layout.com_ralbetec_sms_button, listBankAmount, gameCurrency, lang);

		// The header is added before setAdapter, which older ListView versions require.
		listBank.addHeaderView(header);
		listBank.setAdapter(adapter);
		listBank.setOnItemClickListener(this);
		btnBack.setOnClickListener(this);

		// The country check runs inside the inner loop, so every amount of a matching option
		// becomes one row. For example, saved code "id" matches option country "ID" because the
		// comparison ignores case.
		for (RalbetecGameSDKConfig.PaymentOption op : paymentList) {
			for (RalbetecGameSDKConfig.PaymentAmount pa : op.amounts) {
				if (countryCode.equalsIgnoreCase(op.country)) {
					AmountItemView item = new AmountItemView();
					item.setVirtualAmount(pa.gameCurrencyAmount);
					item.setAmount(pa.amount);
					item.setType("bank");
					item.setCurrency(op.currency);
					listBankAmount.add(item);
				}
			}
		}

		adapter.notifyDataSetChanged();
		
		// With no rows for this country, an error dialog is shown, and its button closes this
		// dialog.
		if (listBankAmount.size() == 0) {
			AlertDialogManager.showPositiveDialog(mContext, Util.getTextString(mContext, lang, R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_not_support_country, db), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					});
		}
	}

	/**
	 * otherDevice is passed on to ConfirmBankDialog as "shortUrl".
	 */
	private Response.Listener<JSONObject> bankSuccess(final boolean otherDevice) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				// The progress dialog is dismissed before parsing, so it closes even when parsing
				// fails.
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					// A payment counts as successful only when status is true and error_code is 0.
					// Any other pair sends the error code to ErrorNotifier.
					if (status && errorCode == 0) {
						BankPaymentResult result = JsonUtil.parseBankPayment(response);
						Bundle bundle = new Bundle();
						bundle.putParcelable("bankResult", result);
						bundle.putInt("option", spnBank.getSelectedItemPosition());
						bundle.putBoolean("shortUrl", otherDevice);
						bundle.putString("api_key", apiKey);
						bundle.putString("sandbox_api_key", sandboxApiKey);
						// This local name hides the progress dialog field inside this block.
						ConfirmBankDialog dialog = new ConfirmBankDialog(mContext, bundle);
						dialog.show();
					} else {
						ErrorNotifier.showToastError(mContext, errorCode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener bankError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dialog.dismiss();
				ErrorNotifier.showToastError(
						mContext, 
						Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.com_ralbetec_btn_back) {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the spinner header returns null here, because the header was added without data,
		// so the method ends early.
		item = (AmountItemView) parent.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		// Position 0 of the bank array counts as no selection.
		if (spnBank.getSelectedItemPosition() == 0) {
			Toast.makeText(
					mContext, 
					Util.getTextString(mContext, lang, R.string.com_ralbetec_please_select_bank, db), 
					Toast.LENGTH_SHORT).show();
		} else {
			// A new progress dialog is created for each tap and stored in the field so the
			// response listeners can dismiss it.
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
			
			String[] items = new String[] {
					Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_on_mobile, db), 
					Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_on_other, db)
			};
			
			AlertDialogManager.showDialogWithItems(mContext, 
					Util.getTextString(mContext, lang, R.string.com_ralbetec_choose_payment_method, db), 
					items, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which follows the order of items: 0 means pay on this device and 1
							// means pay on another device.
							switch (which) {
							// MAKE PAYMENT ON CURRENT DEVICE
							case 0:
								BankPaymentDialog.this.dialog.show();
								// The amount is cast to int for the request, and false marks a
								// payment on the current device.
								nwHelper.makeBankPayment(
										(int) item.getAmount(),
										state, 
										target,
										noticeUrl, 
										bankSuccess(false), 
										bankError());
								if (!TextUtils.isEmpty(gaId))
									nwHelper.sendGaEvent(gaId, "Make bank payment on current device, amount = " + item.getAmount());
								break;
							// MAKE PAYMENT ON OTHER DEVICE
							case 1:
								BankPaymentDialog.this.dialog.show();
								// This branch is the same as case 0 except that true marks a
								// payment on another device.
								nwHelper.makeBankPayment(
										(int) item.getAmount(), 
										state, 
										target,
										noticeUrl, 
										bankSuccess(true), 
										bankError());
								if (!TextUtils.isEmpty(gaId))
									nwHelper.sendGaEvent(gaId, "Make bank payment on other device, amount = " + item.getAmount());
								break;
							}
						}
					}, null);
		}
	}

}
