/*
 * Reads the e-wallet entries from the stored payment config JSON into listEW, shows them in a
 * list, and opens a vendor-specific payment fragment when the user taps one, or at once when only
 * one entry is configured. initVariables must fill listEW before onCreateView hands that same list
 * to the adapter. Every vendor screen receives the same arguments: language, state, notice URL,
 * both API keys, the entry's amounts, and a target string built from the stored user name and id.
 * The static makePayment takes a calling fragment, requests a payment, opens the returned URL and
 * then hands status polling to ConfirmBankPaymentFragment's listener.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.EwalletMethodAdapter;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.EwalletConfig;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list's item-click listener and as the back button's click listener.
 */
public class EwalletPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private RalbetecPreferenceHelper preferences;
	private ImageButton btnBack;
	private RalbetecDatabaseHelper db;
	
	private String lang;
	private String gaId;
	private String state;
	private String target;
	private String noticeUrl;
	private String apiKey;
	private String sandboxApiKey;
	
	/**
	 * Keeps the JSON array's order, so a list position matches the index of its entry in the
	 * config.
	 */
	private List<EwalletConfig> listEW = new ArrayList<EwalletConfig>();
	
	@Override
	protected void initVariables() {
		// The preference helper has to be set up before lang is read, and db is built with that
		// lang so the localized text lookups below use it.
		preferences = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferences.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		Util.setLanguage(mContext, lang);
		gaId = preferences.getGaId();
		// The arguments are expected to carry state, noticeUrl and both API key entries, which are
		// passed on unchanged to the vendor screen.
		Bundle bundle = getArguments();
		state = bundle.getString("state");
		// For example, user name "an" and id 7 give "username:an|userid:7".
		target = "username:" + preferences.getUserName() + "|userid:" + preferences.getUserId();
		noticeUrl = bundle.getString("noticeUrl");
		apiKey = bundle.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = bundle.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		String paymentConfig = preferences.getPaymentConfig();
		// The whole loop sits in one try, so a missing key stops parsing at that entry; if the
		// third entry lacks "vendor", listEW keeps only the first two.
		try {
			JSONObject paymentConfigObj = new JSONObject(paymentConfig);
			JSONArray ewalletArr = paymentConfigObj.getJSONArray("EWALLET");
			int length = ewalletArr.length();
			for (int i = 0; i < length; i++) {
				JSONObject ewalletObj = ewalletArr.getJSONObject(i);
				EwalletConfig ewalletConfig = new EwalletConfig();
				ewalletConfig.setKey(ewalletObj.getString("key"));
				ewalletConfig.setLogo(ewalletObj.getString("logo"));
				ewalletConfig.setName(ewalletObj.getString("name"));
				ewalletConfig.setType(ewalletObj.getString("type"));
				ewalletConfig.setVendor(ewalletObj.getString("vendor"));
				
				// Amounts stay strings in array order and reach the vendor screen under the
				// "amounts" key.
				JSONArray amountArr = ewalletObj.getJSONArray("amounts");
				int amountLength = amountArr.length();
				ArrayList<String> amounts = new ArrayList<String>();
				for (int j = 0; j < amountLength; j++) {
					amounts.add(amountArr.getString(j));
				}
				ewalletConfig.setAmounts(amounts);
				
				listEW.add(ewalletConfig);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With a single e-wallet configured, go straight to its payment screen
		if (listEW.size() == 1) {
			EwalletConfig ew = listEW.get(0);
			String vendor = ew.getVendor();
			// The vendor match ignores case, and a vendor matching neither key leads nowhere.
			if (vendor.equalsIgnoreCase("nganluong")) {
				// NganLuong
				makeNganLuongPayment(ew.getAmounts());
			} else if (vendor.equalsIgnoreCase("baokim")) {
				// BaoKim
				makeBaoKimPayment(ew.getAmounts());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mParent is the inherited root view that this method returns.
		mParent = inflater.inflate(R.layout.com_ralbetec_fragment_ewallet, null);
		
		RalbetecTextView textPayVia = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via);
		textPayVia.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via, db));
		
		RalbetecTextView textPayViaEwallet = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via_ewallet);
		textPayViaEwallet.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_ewallet, db));
		
		ListView listView = (ListView) mParent.findViewById(R.id.com_ralbetec_list_sms_type);
		// The adapter holds the same listEW instance that initVariables filled.
		EwalletMethodAdapter adapter = new EwalletMethodAdapter(mContext, R.layout.com_ralbetec_sms_type_item, listEW);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);
		btnBack.setOnClickListener(this);
		return mParent;
	}

	@Override
	protected void initActions() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// The adapter's item at pos is the EwalletConfig from listEW, so the vendor and amounts
		// come from the config entry.
		EwalletConfig ew = (EwalletConfig) parent.getItemAtPosition(pos);
		String vendor = ew.getVendor();
		if (vendor.equalsIgnoreCase("nganluong")) {
			// NganLuong
			makeNganLuongPayment(ew.getAmounts());
		} else if (vendor.equalsIgnoreCase("baokim")) {
			// BaoKim
			makeBaoKimPayment(ew.getAmounts());
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener.
		if (v.getId() == R.id.com_ralbetec_btn_back) {
			finish();
		}
	}
	
	private void makeNganLuongPayment(ArrayList<String> amounts) {
		// lang is taken from preferences here, while state, noticeUrl and the keys come from this
		// fragment's own arguments.
		Fragment fragment = new NganLuongPaymentFragment();
		Bundle bundle = new Bundle();
		bundle.putString("lang", lang);
		bundle.putString("state", state);
		bundle.putString("target", target);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putStringArrayList("amounts", amounts);
		fragment.setArguments(bundle);
		doFragmentTransaction(fragment);
	}
	
	private void makeBaoKimPayment(ArrayList<String> amounts) {
		// Uses the same argument keys as makeNganLuongPayment and differs only in the fragment
		// class, so the two must change together.
		Fragment fragment = new BaoKimPaymentFragment();
		Bundle bundle = new Bundle();
		bundle.putString("lang", lang);
		bundle.putString("state", state);
		bundle.putString("target", target);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putStringArrayList("amounts", amounts);
		fragment.setArguments(bundle);
		doFragmentTransaction(fragment);
	}
	
	/**
	 * A tap on an amount of a wallet's list: asks the game API for an e-wallet payment of that
	 * amount, opens the wallet's page it answers and asks for the transaction's status until it is
	 * paid, ending as the bank payment does.
	 */
	static void makePayment(final BaseFragment fragment, String vendor, String amount, String state,
			String target, String noticeUrl, String apiKey, String sandboxApiKey, final String lang,
			final RalbetecDatabaseHelper db) {
		final Context mContext = fragment.mContext;
		// The shared network helper is initialized again with both keys on every call.
		final RalbetecNetworkHelper nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);
		final String gaId = RalbetecPreferenceHelper.getInstance().init(mContext).getGaId();
		// The dialog is shown before the request, and both callbacks dismiss it first.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
		nwHelper.makeEwalletPayment(vendor, amount, state, target, noticeUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				dialog.dismiss();
				try {
					// Success requires status true and error_code 0. error_code is read first, so
					// when it is absent the JSONException is only logged and no toast appears.
					int errorCode = response.getInt("error_code");
					if (!response.getBoolean("status") || errorCode != 0) {
						ErrorNotifier.showToastError(mContext, errorCode);
						return;
					}
					// The wallet's page opens through ACTION_VIEW, and status polling then starts
					// with the transaction id parsed from the same response, labelled "E-wallet
					// payment".
					fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("url"))));
					nwHelper.checkTransactionStatus(JsonUtil.parseConfirmPayment(response).transactionId,
							ConfirmBankPaymentFragment.paymentStatus(fragment, nwHelper, gaId, lang, db,
									"E-wallet payment"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure shows the generic localized payment error, not a server code.
				error.printStackTrace();
				dialog.dismiss();
				ErrorNotifier.showToastError(mContext,
						Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
			}
		});
	}

	private void finish() {
		// Returns to the fragment below this one on the back stack.
		getFragmentManager().popBackStack();
	}
	
	private void doFragmentTransaction(Fragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Replacing into fragment_container and adding to the back stack lets back return to this
		// list.
		fragmentTransaction.replace(com.ralbetec.gamesdk.R.id.fragment_container, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
}
