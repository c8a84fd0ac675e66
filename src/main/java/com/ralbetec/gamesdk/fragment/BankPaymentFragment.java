/*
 * Shows the bank-transfer amounts offered in the user's country, lets the player pick a bank and
 * choose whether to pay on this device or another, sends the payment request, and on success opens
 * ConfirmBankPaymentFragment. initVariables fills the fields from preferences and the fragment
 * arguments, and onCreateView relies on them to build the country-filtered list. A row tap in
 * onItemClick checks that a bank was chosen, asks for the device, shows the shared progress dialog
 * and calls makeBankPayment with listeners from bankSuccess and bankError. Both listeners dismiss
 * that dialog, and the clicked row is kept in a field so the device-choice callback can read its
 * amount.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralbetec.gamesdk.model.AmountItemView;
import com.ralbetec.gamesdk.model.BankPaymentResult;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BankPaymentFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The stored preference wins, and the "noticeUrl" argument is used only when the preference is
	 * empty.
	 */
	private String noticeUrl;
	private RalbetecPreferenceHelper pref;
	private ListView listBank;
	/**
	 * Identifies the player in each payment request, built from the stored user name and user id.
	 */
	private String target;
	/**
	 * Shared by onItemClick and both response listeners, and replaced by a new dialog on every row
	 * tap that passes the bank check.
	 */
	private ProgressDialog dialog;
	private String apiKey;
	private String sandboxApiKey;
	private String gaId;

	/**
	 * The same list object is given to AmountItemAdapter, so refilling it and calling
	 * notifyDataSetChanged refreshes the ListView.
	 */
	private List<AmountItemView> listBankAmount = new ArrayList<AmountItemView>();
	private AmountItemAdapter adapter;
	private RalbetecNetworkHelper nwHelper;
	/**
	 * Taken from the arguments and passed unchanged to every makeBankPayment call.
	 */
	private String state;
	/**
	 * The last tapped row, read later by the device-choice callback when the player picks an
	 * option.
	 */
	private AmountItemView item;
	private Spinner spnBank;
	/**
	 * Each option carries a country, a currency and its amounts, and onCreateView reads all three.
	 */
	private List<RalbetecGameSDKConfig.PaymentOption> paymentList;
	private String countryCode;
	private String lang;
	private RalbetecDatabaseHelper db;
	private final String TAG = getClass().getSimpleName();

	private ImageButton btnBack;

	private RalbetecTextView textPayVia;
	private RalbetecTextView textPayViaBank;
	
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	private RalbetecLogger logger;

	@Override
	protected void initVariables() {
		logger = new RalbetecLogger(mContext);
		// lang is read before the database helper is built because the helper takes it for
		// localized text.
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = pref.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		countryCode = pref.getCountryCode();

		Util.setLanguage(mContext, lang);
		gaId = pref.getGaId();

		Bundle args = getArguments();
		// The arguments must carry this list, because onCreateView iterates it directly.
		this.paymentList = args
				.getParcelableArrayList("com.ralbetec.gamesdk.payment.bank");
		this.apiKey = args.getString("com.ralbetec.gamesdk.pref.apikey");
		this.sandboxApiKey = args.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		this.state = args.getString("state");

		this.noticeUrl = pref.getNoticeUrl();
		if (TextUtils.isEmpty(noticeUrl)) {
			this.noticeUrl = args.getString("noticeUrl");
		}
		// For example, user name "ann" with id 7 gives "username:ann|userid:7".
		this.target = "username:" + pref.getUserName() + "|userid:"
				+ pref.getUserId();
		gameCurrency = (RalbetecGameSDKConfig.GameCurrency) args.getParcelable("icon");

		// Both keys are handed to the shared network helper used by makeBankPayment and the
		// analytics calls.
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);
		// Analytics are sent only when a tracking id is stored.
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

		mParent = inflater.inflate(R.layout.com_ralbetec_activity_bank, null);

		this.textPayVia = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via);
		this.textPayViaBank = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via_bank);

		textPayVia.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via, db));
		textPayViaBank.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via_bank, db));

		btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);

		// The bank spinner is inflated separately and becomes the list header, so list position 0
		// is the header and not an amount.
		View header = inflater.inflate(R.layout.com_ralbetec_layout_spn_bank,
				null);
		spnBank = (Spinner) header.findViewById(R.id.com_ralbetec_spn_bank);

		// Bank names come from a string array, and onItemClick treats spinner position 0 as no
		// bank chosen.
		ArrayAdapter<String> cardArrayAdapter = new ArrayAdapter<String>(
				mContext, R.layout.com_ralbetec_simple_spinner_item,
				getResources().getStringArray(R.array.com_ralbetec_banks));
		cardArrayAdapter
				.setDropDownViewResource(R.layout.com_ralbetec_simple_spinner_dropdown_item);
		spnBank.setAdapter(cardArrayAdapter);

		listBank = (ListView) mParent
				.findViewById(R.id.com_ralbetec_list_bank_amount);

		adapter = new AmountItemAdapter(
				mContext,
				R.layout.com_ralbetec_sms_button,
				listBankAmount,
				gameCurrency,
				lang);

		// The header is added before setAdapter, since older Android versions refuse headers added
		// after an adapter is set.
		listBank.addHeaderView(header);
		listBank.setAdapter(adapter);

		listBank.setOnItemClickListener(this);

		btnBack.setOnClickListener(this);

		// Only amounts offered for the user's country are listed; the view is made again when
		// the player comes back from the confirm screen, with the same fields.
		listBankAmount.clear();
		// The country test sits in the inner loop, so an option for another country adds no rows.
		// With a "VN" option of three amounts, a "TH" option of two, and countryCode "vn", three
		// rows are added, because the match ignores case.
		for (RalbetecGameSDKConfig.PaymentOption option : paymentList) {
			for (RalbetecGameSDKConfig.PaymentAmount itemAmount : option.amounts)
				if (countryCode.equalsIgnoreCase(option.country)) {
					AmountItemView item = new AmountItemView();
					item.setVirtualAmount(itemAmount.gameCurrencyAmount);
					item.setAmount(itemAmount.amount);
					item.setType("bank");
					item.setCurrency(option.currency);
					listBankAmount.add(item);
				}
		}

		adapter.notifyDataSetChanged();
		// With no amounts for the country, an error dialog appears and its button leaves the
		// screen through finish.
		if (listBankAmount.size() == 0) {
			AlertDialogManager.showPositiveDialog(
					mContext,
					Util.getTextString(mContext, lang,
							R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang,
							R.string.com_ralbetec_payment_not_support_country,
							db), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
		}

		return mParent;
	}

	/**
	 * shortUrl is false for payment on this device and true for another device, and it is only
	 * forwarded to the confirm screen.
	 */
	private Response.Listener<JSONObject> bankSuccess(final boolean shortUrl) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				dialog.dismiss();
				// The player may have left this screen while the payment was asked for.
				if (!isAdded()) {
					return;
				}
				try {
					// Success needs both status true and error_code 0. Any other pair sends
					// error_code to ErrorNotifier, and a missing key ends in the JSONException
					// catch with only a stack trace.
					boolean status = response.getBoolean("status");
					int error_code = response.getInt("error_code");
					if (status && error_code == 0) {
						BankPaymentResult bank = JsonUtil
								.parseBankPayment(response);

						// The confirm screen gets the parsed result, the chosen spinner position
						// and the keys, under key names that differ from the ones this fragment
						// reads.
						Fragment fragment = new ConfirmBankPaymentFragment();
						Bundle bundle = new Bundle();
						bundle.putParcelable("bankResult", bank);
						bundle.putInt("option",
								spnBank.getSelectedItemPosition());
						bundle.putBoolean("shortUrl", shortUrl);
						bundle.putString("api_key", apiKey);
						bundle.putString("sandbox_api_key", sandboxApiKey);
						fragment.setArguments(bundle);

						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction transaction = fragmentManager
								.beginTransaction();
						transaction
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// Putting the replace on the back stack lets Back return to this list.
						transaction.replace(R.id.fragment_container, fragment);
						transaction.addToBackStack(null);
						// The reply may come after the activity has saved its state.
						transaction.commitAllowingStateLoss();
					} else {
						ErrorNotifier.showToastError(mContext, error_code);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Every network failure gets the same localized payment-error message, whatever its cause.
	 */
	private Response.ErrorListener bankError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dialog.dismiss();
				ErrorNotifier.showToastError(
						mContext,
						Util.getTextString(mContext, lang,
								R.string.com_ralbetec_payment_error, db));
			}
		};
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, View view,
			int position, long arg3) {

		// Tapping the spinner header gives null here, because addHeaderView with no data object
		// stores null for it.
		item = (AmountItemView) adapter.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		// Position 0 of the bank array counts as no selection, so the request is not sent.
		if (spnBank.getSelectedItemPosition() == 0) {
			Toast.makeText(
					mContext,
					Util.getTextString(mContext, lang,
							R.string.com_ralbetec_please_select_bank, db),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Created here but shown only after a payment method is picked. It is dismissed in
		// bankSuccess and bankError.
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_loading, db));
		// The order of these items fixes the option indexes: 0 pays on this device with shortUrl
		// false, and 1 pays on another device with shortUrl true.
		final String[] items = {
				Util.getTextString(mContext, lang,
						R.string.com_ralbetec_pay_on_mobile, db),
				Util.getTextString(mContext, lang,
						R.string.com_ralbetec_pay_on_other, db) };

		AlertDialogManager.showDialogWithItems(mContext,
				Util.getTextString(mContext, lang,
						R.string.com_ralbetec_choose_payment_method, db), items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int option) {
						switch (option) {
						case 0:
							// The outer class name is needed because the callback's own dialog
							// parameter hides the progress-dialog field.
							BankPaymentFragment.this.dialog.show();
							// The amount is sent as an int, so a value of 50000.0 goes out as
							// 50000.
							nwHelper.makeBankPayment((int) item.getAmount(),
									state, target, noticeUrl,
									bankSuccess(false), bankError());
							if (!TextUtils.isEmpty(gaId)) {
								nwHelper.sendGaEvent(
										gaId,
										"Make bank payment on current device, amount = "
												+ item.getAmount());
							}
							break;
						case 1:
							BankPaymentFragment.this.dialog.show();
							nwHelper.makeBankPayment((int) item.getAmount(),
									state, target, noticeUrl, bankSuccess(true),
									bankError());
							if (!TextUtils.isEmpty(gaId)) {
								nwHelper.sendGaEvent(
										gaId,
										"Make bank payment on other device, amount = "
												+ item.getAmount());
							}
							break;
						default:
							break;
						}
					}
				}, null);
	}

	@Override
	public void onClick(View view) {
		// Only the back button registers this listener.
		if (view.getId() == R.id.com_ralbetec_btn_back) {
			finish();
		}
	}

	/**
	 * Used by both the back button and the unsupported-country dialog to return to the previous
	 * screen.
	 */
	private void finish() {
		getFragmentManager().popBackStack();
	}
}
