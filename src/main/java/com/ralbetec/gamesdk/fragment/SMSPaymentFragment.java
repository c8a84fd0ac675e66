/*
 * Builds the list of SMS payment methods that the device's carrier supports, then sends the user
 * on to SMSMOMTFragment for an MO-MT payment. initVariables filters the stored payment
 * configuration into listSMS, and onCreateView shows that list. initActions reads the fragment
 * arguments and the saved SDK config file, and forwards on its own when exactly one MO-MT entry
 * exists. A tap on the list and that automatic path both go through makeMOMTPayment, which passes
 * state, notice URL, API keys and currency on to the next fragment. initVariables has to run
 * before onCreateView and initActions, since they read lang, db, listSMS and preferenceHelper.
 */
package com.ralbetec.gamesdk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.SMSMethodAdapter;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.SMSConfig;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = SMSPaymentFragment.class.getSimpleName();

	private ImageButton btnBack;

	/**
	 * Holds only the entries from the "SMS" array whose vendor list names the current carrier, and
	 * it is the backing list of the adapter created in onCreateView.
	 */
	private List<SMSConfig> listSMS = new ArrayList<SMSConfig>();
	// variables
	private String noticeUrl;
	private String state;
	private String vendor;
	private String apiKey;
	private String sandboxApiKey;
	private String lang;
	private RalbetecDatabaseHelper db;
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	private RalbetecGameSDKConfig config;
	private RalbetecPreferenceHelper preferenceHelper;

	@Override
	protected void initVariables() {
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferenceHelper.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		String paymentConfig = preferenceHelper.getPaymentConfig();

		// The carrier name is upper-cased because List.contains compares exactly: a carrier
		// reported as "abc" becomes "ABC" and matches a vendor entry "ABC" but not "Abc".
		vendor = Util.getCarrier(mContext).toUpperCase();
		Log.d(TAG, paymentConfig);
		// A JSONException, such as a missing "logo", "type" or "name" key, ends the whole loop;
		// entries added before it stay in listSMS and later ones are skipped.
		try {
			JSONObject jsonObj = new JSONObject(paymentConfig);
			JSONArray smsDetails = jsonObj.getJSONArray("SMS");
			int length = smsDetails.length();
			for (int i = 0; i < length; i++) {
				JSONObject smsObj = smsDetails.getJSONObject(i);
				JSONArray vendors = smsObj.getJSONArray("vendor");
				List<String> returnedVendor = new ArrayList<String>();
				for (int j = 0; j < vendors.length(); j++) {
					returnedVendor.add(vendors.getString(j));
				}
				// check for supported vendor
				if (returnedVendor.contains(vendor)) {
					SMSConfig smsConfig = new SMSConfig();
					smsConfig.setLogo(smsObj.getString("logo"));
					smsConfig.setType(smsObj.getString("type"));
					smsConfig.setName(smsObj.getString("name"));
					listSMS.add(smsConfig);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_fragment_select_sms, null);
		RalbetecTextView textPayViaSMS = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via_sms);
		textPayViaSMS.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_sms, db));
		ListView listView = (ListView) mParent.findViewById(R.id.com_ralbetec_list_sms_type);
		SMSMethodAdapter adapter = new SMSMethodAdapter(mContext, R.layout.com_ralbetec_sms_type_item, listSMS);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);
		btnBack.setOnClickListener(this);
		return mParent;
	}

	@Override
	protected void initActions() {
		noticeUrl = preferenceHelper.getNoticeUrl();
		// The notice URL saved in preferences wins, and the argument is used only when that value
		// is null or empty.
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = getArguments().getString("noticeUrl");
		}
		state = getArguments().getString("state");
		apiKey = getArguments().getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = getArguments().getString("com.ralbetec.gamesdk.pref.sb_apikey");
		gameCurrency = (RalbetecGameSDKConfig.GameCurrency) getArguments().getParcelable("icon");

		// get config
		try {
			// Any failure reading or parsing config.sdk is caught below and leaves config null,
			// and makeMOMTPayment then returns without navigating.
			String savedConfig = Util.getStringFromFile(mContext.getPackageName(), "config.sdk");
			JSONObject jsonObject = new JSONObject(savedConfig);
			config = JsonUtil.parseConfiguration(jsonObject);
			config.setNoticeUrl(noticeUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With exactly one supported method the list is skipped, and the replace is not added to
		// the back stack, so a back-stack pop does not return to this one-entry list.
		if (listSMS.size() == 1) {
			SMSConfig sms = listSMS.get(0);
			if (sms.getType().equalsIgnoreCase("MOMT")) {
				// makeMOMTPayment reads config, state, noticeUrl, the keys and gameCurrency, set
				// above.
				makeMOMTPayment(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		SMSConfig sms = (SMSConfig) parent.getItemAtPosition(position);
		// Only MO-MT entries lead anywhere and other types are ignored; this path is added to the
		// back stack so going back returns to the list.
		if (sms.getType().equalsIgnoreCase("MOMT")) {
			makeMOMTPayment(true);
		}
	}

	private void makeMOMTPayment(boolean addToBackStack) {
		// start MO-MT payment
		if (config == null) {
			return;
		}
		Fragment smsFragment = new SMSMOMTFragment();
		RalbetecGameSDKConfig.PaymentMethod smsMethod = null;
		List<RalbetecGameSDKConfig.PaymentMethod> supportPayments = config.getPaymentMethods();
		// The loop does not break, so if several methods are named PAYMENT_SMS the last one is
		// used.
		for (RalbetecGameSDKConfig.PaymentMethod ap : supportPayments) {
			if (TextUtils.equals(ap.name, "PAYMENT_SMS")) {
				smsMethod = ap;
			}
		}
		// This local listSMS shadows the field and holds the payment options of the SMS method,
		// not the SMSConfig entries shown on screen.
		ArrayList<RalbetecGameSDKConfig.PaymentOption> listSMS = smsMethod.paymentOptions;
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.sms", listSMS);
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		// The keys match those read in initActions, so SMSMOMTFragment receives state, notice URL,
		// keys and currency under the same names.
		bundle.putParcelable("icon", gameCurrency);
		smsFragment.setArguments(bundle);
		doFragmentTransaction(smsFragment, addToBackStack);
		// end MO-MT payment
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.com_ralbetec_btn_back) {
			finish();
		}
	}

	private void finish() {
		// The back button leaves this screen by popping the fragment manager's back stack.
		getFragmentManager().popBackStack();
	}

	private void doFragmentTransaction(Fragment fragment, boolean addToBackStack) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Replaces whatever sits in fragment_container, and when addToBackStack is false this
		// replacement is not recorded for a later pop.
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}
}
