/*
 * Shows the in-game payment picker: it loads a remote configuration, lists the payment methods
 * that are both configured and allowed, and opens the chosen method's fragment. initVariables
 * reads the arguments and preferences, shows a blocking progress dialog and requests the
 * configuration. The success callback caches the response in a file, while the error callback
 * reads that cache back. Either path then opens the method directly when exactly one is
 * configured, or fills the list through showPayments. Item clicks map the shown label back to a
 * method, and the footer spinner switches the language by restarting the host activity.
 */
package com.ralbetec.gamesdk.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.UserInfoActivity;
import com.ralbetec.gamesdk.adapter.PaymentMethodAdapter;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.GPItem;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.GameCurrency;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentMethod;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentOption;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.PaymentMethodItemView;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.gamesdk.widget.LanguageSpinnerAdapter;
import com.ralbetec.support.v4.app.DialogFragment;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the user-name click, list row clicks and language spinner
 * selection, so all UI events arrive in the methods below.
 */
public class PaymentFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {
	
	private ImageView appIcon;
	private RalbetecTextView appName;
	private RalbetecTextView userName;
	private String lang;
	private String countryCode;
	private String apiKey;
	private String sandboxApiKey;
	private String configUrl;
	private String state;
	private String gaId;
	private LanguageSpinnerAdapter langAdapter;
	private ListView listView;
	private PaymentMethodAdapter adapter;
	private View logoFooterView;
	private ProgressDialog dialog;
	/**
	 * Backing list shared with adapter. showPayments appends to it and then calls
	 * notifyDataSetChanged so the ListView redraws.
	 */
	private List<PaymentMethodItemView> listMethod = new ArrayList<PaymentMethodItemView>();
	private RalbetecPreferenceHelper preferenceHelper;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecDatabaseHelper db;
	private RalbetecGameSDKConfig configuration;
	private String noticeUrl;
	/**
	 * Passed to every payment fragment under the "icon" key.
	 */
	private GameCurrency gameCurrency;

	private TextView textChoosePayment;
	private RalbetecTextView textVersion;
	private RalbetecLogger logger;
	private List<PaymentMethod> supportPayments;
	/**
	 * A JSON array string of method names, e.g. ["PAYMENT_CARD","PAYMENT_EWALLET"], parsed in
	 * showPayments to filter the list.
	 */
	private String allowedPaymentMethod;

	private final String TAG = getClass().getSimpleName();

	/**
	 * Needs initVariables to have already set lang, countryCode, db and preferenceHelper, since
	 * every one of them is read here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mParent = inflater.inflate(R.layout.com_ralbetec_fragment_payment, null);
		appIcon = (ImageView) mParent.findViewById(R.id.com_ralbetec_img_app_icon);
		appName = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_app_name);
		userName = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_user_name);
		listView = (ListView) mParent.findViewById(R.id.com_ralbetec_list_payment_method);
		appIcon.setImageDrawable(Util.getAppIcon(mContext));
		appName.setText(Util.getAppName(mContext));
		textChoosePayment = (TextView) mParent.findViewById(R.id.com_ralbetec_text_choose_payment);
		// Labels go through Util.getTextString with lang and db, the same lookup used later to
		// match clicked rows, so both must use the same language.
		textChoosePayment.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_choose_payment_method, db));
		
		textVersion = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_version);
		textVersion.setText("v1.3.0");

		userName.setText(preferenceHelper.getUserName());
		userName.setOnClickListener(this);
		
		logger = new RalbetecLogger(mContext);
		
		// The adapter wraps listMethod itself rather than a copy, so later additions show up after
		// a notify.
		adapter = new PaymentMethodAdapter(mContext, R.layout.com_ralbetec_payment_method_item,
				listMethod);

		// add footer to list view.
		logoFooterView = inflater.inflate(R.layout.com_ralbetec_payment_logo, null);

		// init spinner language adapter and set to spinner.
		Spinner spnLang = (Spinner) logoFooterView
				.findViewById(R.id.com_ralbetec_spn_lang);
		ArrayAdapter<String> langArrayAdapter;
		// Country "id" gets a different language array, whose second entry corresponds to the "in"
		// language chosen in onItemSelected.
		if (countryCode.equalsIgnoreCase("id")) {
			langArrayAdapter = new ArrayAdapter<String>(mContext,
					R.layout.com_ralbetec_simple_spinner_item, getResources()
							.getStringArray(R.array.com_ralbetec_lang_id));	
		}
			
		else {
			langArrayAdapter = new ArrayAdapter<String>(mContext,
					R.layout.com_ralbetec_simple_spinner_item, getResources()
							.getStringArray(R.array.com_ralbetec_lang));
		}
		langArrayAdapter.setDropDownViewResource(
				R.layout.com_ralbetec_simple_spinner_dropdown_item);
		spnLang.setAdapter(langArrayAdapter);
		// Position 0 is English and position 1 is the country's other language; onItemSelected
		// relies on this same mapping.
		if (lang.equalsIgnoreCase("en")) {
			spnLang.setSelection(0);
		} else {
			spnLang.setSelection(1);
		}
		spnLang.setOnItemSelectedListener(this);
		
		// Passing false makes the footer unselectable, so onItemClick only ever receives adapter
		// rows.
		listView.addFooterView(logoFooterView, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return mParent;
	}

	/**
	 * Runs the setup the views depend on and starts the configuration request. The request's
	 * callbacks use logger and adapter, which onCreateView creates.
	 */
	@Override
	protected void initVariables() {

		Bundle data = getArguments();
		// Arguments must include these keys. state and noticeUrl are forwarded unchanged to every
		// payment fragment.
		configUrl = data.getString("configUrl");
		state = data.getString("state");
		noticeUrl = data.getString("noticeUrl");

		// get language and set language
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = preferenceHelper.getLang();
		countryCode = preferenceHelper.getCountryCode();
		
		// The database helper is built for the current language and is passed to every label
		// lookup.
		db = new RalbetecDatabaseHelper(mContext, lang);

		Util.setLanguage(mContext, lang);
		
		gaId = preferenceHelper.getGaId();
		allowedPaymentMethod = preferenceHelper.getAllowedPaymentMethod();
		Log.d(TAG, "Allow: " + allowedPaymentMethod);
		
		apiKey = preferenceHelper.getApiKey();
		sandboxApiKey = preferenceHelper.getSandboxApiKey();
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);
		// Analytics calls are skipped entirely when no tracking id is stored. The same check
		// guards the event in onClick.
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, this.getClass().getSimpleName());
		}
		
		// init progress dialog.
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
		// Not cancelable, so the user cannot reach the list before one of the two config callbacks
		// dismisses the dialog.
		dialog.setCancelable(false);
		dialog.show();

		// The success and error listeners are created fresh for this single request.
		nwHelper.getRemoteConfiguration(configUrl, getConfigSuccess(), getConfigError());
	}

	@Override
	protected void initActions() {}
	
	/**
	 * Handles a fresh configuration by caching the raw JSON to "config.sdk" for the error path,
	 * then deciding between opening one method directly and showing the list.
	 */
	private Response.Listener<JSONObject> getConfigSuccess() {

		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				
				logger.info(TAG, response.toString());
				Util.writeToFile(response.toString(), mContext.getPackageName(), "config.sdk");
				
				dialog.dismiss();
				
				// noticeUrl comes from the fragment arguments, not the server, so it is set on
				// each parsed configuration.
				configuration = JsonUtil.parseConfiguration(response);
				
				// set noticeUrl to configuration object.
				configuration.setNoticeUrl(noticeUrl);
				
				// get game currency.
				gameCurrency = configuration.getGameCurrency();
				supportPayments = configuration.getPaymentMethods();
				// With exactly one configured method the list is skipped and that method opens
				// directly, without checking allowedPaymentMethod. Zero or several methods go
				// through showPayments.
				if (supportPayments.size() == 1) {
					PaymentMethod method = supportPayments.get(0);
					String methodName = method.name;
					openPayment(methodName);
				} else {
					// call method for getting payment information.
					showPayments();
				}
			}
		};
	}
	
	/**
	 * On a network error, the last cached configuration is reused with the same one-or-many
	 * branching as the success path.
	 */
	private Response.ErrorListener getConfigError() {

		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {

				dialog.dismiss();
				try {
					// fall back to the configuration cached from the last successful request
					String configStr = Util.getStringFromFile(mContext.getPackageName(), "config.sdk");
					// When nothing is cached, only a default configuration with three login
					// methods is built. supportPayments stays unset and no payment rows are added,
					// but onClick can still read the login methods.
					if (TextUtils.isEmpty(configStr) || configStr == null) {
						configuration = new RalbetecGameSDKConfig();
						ArrayList<String> loginMethods = new ArrayList<String>();
						loginMethods.add("LOGIN_RALBETEC");
						loginMethods.add("LOGIN_FAST");
						loginMethods.add("LOGIN_SOCIAL");
						
						configuration.setLoginMethods(loginMethods);
					} else if (configStr != null) {
						JSONObject json = new JSONObject(configStr);
						configuration = JsonUtil.parseConfiguration(json);
						// set noticeUrl to configuration object.
						configuration.setNoticeUrl(noticeUrl);
						gameCurrency = configuration.getGameCurrency();
						supportPayments = configuration.getPaymentMethods();
						// Mirrors the success path: for example, a cached config with only
						// PAYMENT_CARD opens the card fragment straight away.
						if (supportPayments.size() == 1) {
							PaymentMethod method = supportPayments.get(0);
							String methodName = method.name;
							openPayment(methodName);
						} else {
							// call method for getting payment information.
							showPayments();
						}
					}
					
				} catch (Exception ex) {
					// Parse or file errors are only printed, leaving the dialog dismissed and the
					// list empty.
					ex.printStackTrace();
				}

				volleyError.printStackTrace();
			}
		};
	}
	
	/**
	 * Builds the rows as the intersection of configured and allowed methods, in a fixed order of
	 * SMS, card, bank, Google Play, e-wallet, UniPin, whatever the order of either source.
	 */
	private void showPayments() {
		// An empty allowed list shows the maintenance toast and adds no rows. The adapter is still
		// notified at the end.
		if (TextUtils.isEmpty(allowedPaymentMethod)) {
			Toast.makeText(mContext, R.string.com_ralbetec_system_maintain, Toast.LENGTH_SHORT).show();
		} else {
			try {
				ArrayList<String> configuredPaymentMethods = new ArrayList<String>();
				ArrayList<String> allowedPaymentMethods = new ArrayList<String>();
				for (PaymentMethod payment : supportPayments) {
					configuredPaymentMethods.add(payment.name);
				}
				
				// A malformed allowed-methods string throws here, before any row is added, so the
				// list stays empty.
				JSONArray array = new JSONArray(allowedPaymentMethod);
				for (int i = 0; i < array.length(); i++) {
					String method = array.getString(i);
					allowedPaymentMethods.add(method);
				}
				
				// Example: configured [SMS, CARD] and allowed ["PAYMENT_CARD","PAYMENT_EWALLET"]
				// yield a card row and an e-wallet row, but no SMS row.
				if (configuredPaymentMethods.contains("PAYMENT_SMS") && allowedPaymentMethods.contains("PAYMENT_SMS")) {
					PaymentMethodItemView item = new PaymentMethodItemView(
							R.drawable.com_ralbetec_ic_sms, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_sms, db));
					listMethod.add(item);
				}
				
				if (configuredPaymentMethods.contains("PAYMENT_CARD") && allowedPaymentMethods.contains("PAYMENT_CARD")) {
					PaymentMethodItemView item = new PaymentMethodItemView(
							R.drawable.com_ralbetec_ic_card, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_card, db));
					listMethod.add(item);
				}
				
				if (configuredPaymentMethods.contains("PAYMENT_INTERNET_BANKING") && allowedPaymentMethods.contains("PAYMENT_INTERNET_BANKING")) {
					PaymentMethodItemView item = new PaymentMethodItemView(
							R.drawable.com_ralbetec_ic_bank, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_bank, db));
					listMethod.add(item);
				}
				
				if (configuredPaymentMethods.contains("PAYMENT_GOOGLE_PLAY") && allowedPaymentMethods.contains("PAYMENT_GOOGLE_PLAY")) {
					PaymentMethodItemView item = new PaymentMethodItemView(
							R.drawable.com_ralbetec_ic_google_play, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_gp, db));
					listMethod.add(item);
				}
				
				// E-wallet and UniPin rows need only to be allowed, not configured, unlike the
				// four methods above.
				if (allowedPaymentMethods.contains("PAYMENT_EWALLET")) {
					PaymentMethodItemView item = new PaymentMethodItemView(
							R.drawable.com_ralbetec_ic_ewallet, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_ewallet, db));
					listMethod.add(item);
				}
				
				if (allowedPaymentMethods.contains("PAYMENT_UNIPIN")) {
					PaymentMethodItemView item = new PaymentMethodItemView(
							R.drawable.com_ralbetec_ic_unipin, Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_unipin, db));
					listMethod.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Runs on every path, including the toast and the JSON failure, so the list is refreshed
		// in all cases.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only the user-name view is handled. It opens the user info screen with the configured login
	 * methods, so configuration must already be set by a config callback.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.com_ralbetec_user_name) {
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaEvent(gaId, "show user info");
			}
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			intent.putStringArrayListExtra("com.ralbetec.gamesdk.login.methods",
					configuration.getLoginMethods());
			mContext.startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The footer is not selectable, so only adapter rows arrive here.
		PaymentMethodItemView item = (PaymentMethodItemView) parent
				.getItemAtPosition(position);
		// Rows carry only their localized label, so the method is recovered from that text.
		String name = item.getName();
		
		openPaymentByName(name);
	}
	
	/**
	 * Maps a row label back to its method by comparing it, ignoring case, with each localized
	 * label built the same way as in showPayments. A label matching none of them does nothing.
	 */
	private void openPaymentByName(String name) {
		if (name.equalsIgnoreCase(Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_sms, db))) {
			openSMSPayment();
		} else if (name.equalsIgnoreCase(Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_card, db))) {
			openCardPayment();
		} else if (name.equalsIgnoreCase(Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_bank, db))) {
			openBankPayment();
		} else if (name.equalsIgnoreCase(Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_gp, db))) {
			openGooglePlayPayment();
		} else if (name.equalsIgnoreCase(Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_ewallet, db))) {
			openEwalletPayment();
		} else if (name.equalsIgnoreCase(Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_method_unipin, db))) {
			openUnipinPayment();
		}
	}
	
	/**
	 * Dispatches on the configuration's internal method name instead of the shown label. Unknown
	 * names are ignored.
	 */
	private void openPayment(String methodName) {
		if (TextUtils.equals(methodName, "PAYMENT_SMS")) {
			openSMSPayment();
		} else if (TextUtils.equals(methodName, "PAYMENT_CARD")) {
			openCardPayment();
		} else if (TextUtils.equals(methodName, "PAYMENT_INTERNET_BANKING")) {
			openBankPayment();
		} else if (TextUtils.equals(methodName, "PAYMENT_GOOGLE_PLAY")) {
			openGooglePlayPayment();
		} else if (TextUtils.equals(methodName, "PAYMENT_EWALLET")) {
			openEwalletPayment();
		} else if (TextUtils.equals(methodName, "PAYMENT_UNIPIN")) {
			openUnipinPayment();
		}
	}
	
	/**
	 * Every open method follows the same pattern: find the configured entry by name, put its
	 * option list and the shared values into a Bundle, then swap in the target fragment.
	 */
	private void openSMSPayment() {
		DialogFragment smsFragment = new SMSMOMTFragment();
		
		PaymentMethod smsMethod = null;
		// The loop does not break, so if the name appears more than once the last entry wins.
		for (PaymentMethod ap : supportPayments) {
			if (TextUtils.equals(ap.name, "PAYMENT_SMS")) {
				smsMethod = ap;
			}
		}
		
		ArrayList<PaymentOption> listSMS = smsMethod.paymentOptions;
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.sms", listSMS);
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		// The key names here must match what each payment fragment reads from its arguments.
		bundle.putParcelable("icon", gameCurrency);
			
		smsFragment.setArguments(bundle);
		doFragmentTransaction(smsFragment);
	}
	
	private void openCardPayment() {
		DialogFragment cardFragment = new CardPaymentFragment();
		
		PaymentMethod cardMethod = null;
		for (PaymentMethod ap : supportPayments) {
			if (TextUtils.equals(ap.name, "PAYMENT_CARD")) {
				cardMethod = ap;
			}
		}
		
		ArrayList<PaymentOption> listCard = cardMethod.paymentOptions;
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.card", listCard);
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putParcelable("icon", gameCurrency);
		cardFragment.setArguments(bundle);
		doFragmentTransaction(cardFragment);
	}
	
	private void openBankPayment() {
		DialogFragment bankFragment = new BankPaymentFragment();
		
		PaymentMethod bankMethod = null;
		for (PaymentMethod ap : supportPayments) {
			if (TextUtils.equals(ap.name, "PAYMENT_INTERNET_BANKING")) {
				bankMethod = ap;
			}
		}
		
		ArrayList<PaymentOption> listBank = bankMethod.paymentOptions;
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.bank", listBank);
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putParcelable("icon", gameCurrency);
		bankFragment.setArguments(bundle);
		doFragmentTransaction(bankFragment);
	}
	
	/**
	 * Google Play passes its GPItem list instead of payment options, under its own key.
	 */
	private void openGooglePlayPayment() {
		PaymentMethod gpMethod = null;
		for (PaymentMethod ap : supportPayments) {
			if (TextUtils.equals(ap.name, "PAYMENT_GOOGLE_PLAY")) {
				gpMethod = ap;
			}
		}
		
		ArrayList<GPItem> listGp = gpMethod.gpItems;
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.gp", listGp);
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putParcelable("icon", gameCurrency);
		DialogFragment gpFragment = new GooglePaymentFragment();
		gpFragment.setArguments(bundle);
		doFragmentTransaction(gpFragment);
	}
	
	/**
	 * E-wallet needs no per-method list, only the shared values, so it can open even when it is
	 * absent from the configuration.
	 */
	private void openEwalletPayment() {
		Bundle bundle = new Bundle();
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putParcelable("icon", gameCurrency);
		DialogFragment ewFragment = new EwalletPaymentFragment();
		ewFragment.setArguments(bundle);
		doFragmentTransaction(ewFragment);
	}
	
	private void openUnipinPayment() {
		DialogFragment uniPinFragment = new UniPinPaymentFragment();
		
		PaymentMethod uniPinMethod = null;
		for (PaymentMethod ap : supportPayments) {
			if (TextUtils.equals(ap.name, "PAYMENT_UNIPIN")) {
				uniPinMethod = ap;
			}
		}
		
		// A missing UniPin entry yields an empty option list. This matters because its row can
		// appear from the allowed list alone.
		ArrayList<PaymentOption> uniPinOptions = uniPinMethod != null
				? uniPinMethod.paymentOptions : new ArrayList<PaymentOption>();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("com.ralbetec.gamesdk.payment.unipin", uniPinOptions);
		bundle.putString("state", state);
		bundle.putString("noticeUrl", noticeUrl);
		bundle.putString("com.ralbetec.gamesdk.pref.apikey", apiKey);
		bundle.putString("com.ralbetec.gamesdk.pref.sb_apikey", sandboxApiKey);
		bundle.putParcelable("icon", gameCurrency);
		uniPinFragment.setArguments(bundle);
		doFragmentTransaction(uniPinFragment);
	}

	/**
	 * Replaces the content of fragment_container with the payment fragment.
	 */
	private void doFragmentTransaction(Fragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		// Adding to the back stack lets Back return to this payment list instead of leaving the
		// screen.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * The spinner also reports the selection set in onCreateView. The early returns below ignore a
	 * position that already matches lang, so the activity is not restarted again and again.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// English sits at 0, while both "vi" and "in" sit at 1, matching the setSelection logic in
		// onCreateView.
		if (TextUtils.equals(lang, "en") && position == 0) {
			return;
		}
		
		if (TextUtils.equals(lang, "vi") && position == 1) {
			return;
		}
		
		if (TextUtils.equals(lang, "in") && position == 1) {
			return;
		}
		
		// Any real change saves the new language and restarts the host activity with its original
		// intent, so every label is rebuilt in that language.
		switch (position) {
			case 0:
				changeLanguage("en");
				break;
			
			case 1:
				// Position 1 means "in" for country "id" and "vi" otherwise, mirroring which array
				// onCreateView loaded.
				if (countryCode.equalsIgnoreCase("id")) {
					preferenceHelper.setLang("in");
					Util.setLanguage(mContext, "in");
				} else {
					preferenceHelper.setLang("vi");
					Util.setLanguage(mContext, "vi");
				}
				// Relaunching with getIntent() keeps the original extras, and finish() removes the
				// old instance so only the relaunched one remains.
				Intent intent = getActivity().getIntent();
				startActivity(intent);
				getActivity().finish();
				break;
	
			default:
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Used only for English. Unlike the position 1 branch, it saves the language and restarts
	 * without calling Util.setLanguage first.
	 */
	private void changeLanguage(String lang) {
		preferenceHelper.setLang(lang);
		Intent intent = getActivity().getIntent();
		startActivity(intent);
		getActivity().finish();
	}
}
