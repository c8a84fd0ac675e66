package com.ralbetec.gamesdk.commons;

import android.content.Context;

import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.GPItem;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.GameCurrency;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentAmount;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentMethod;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig.PaymentOption;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.BankPaymentResult;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.model.SMSPaymentResult;
import com.ralbetec.gamesdk.model.SupportedLanguage;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.model.UpdateData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsers of the game API's replies and of the remote configuration; the field names are listed
 * in RalbetecNetworkHelper's documentation.
 */
public class JsonUtil {

	/**
	 * The user object under "data" of a login reply, or of a session file written by
	 * createJsonStringFromUser; null when there is none or it has no access token.
	 */
	public static RalbetecSession parseLogin(JSONObject json) {
		JSONObject data = json.optJSONObject("data");
		if (data == null || data.optString("access_token").length() == 0) {
			return null;
		}
		return parseUser(data);
	}

	/**
	 * The users of the "data" array (empty when the reply has none).
	 */
	public static List<RalbetecSession> parseCheckDevice(JSONObject json) {
		List<RalbetecSession> users = new ArrayList<RalbetecSession>();
		JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				users.add(parseUser(data.optJSONObject(i)));
			}
		}
		return users;
	}

	private static RalbetecSession parseUser(JSONObject user) {
		RalbetecSession session = new RalbetecSession();
		session.accessToken = user.optString("access_token");
		session.refreshToken = user.optString("refresh_token");
		session.expireDate = user.optString("expire_date");
		session.userId = user.optString("user_id");
		session.username = user.optString("username");
		session.email = user.optString("email");
		session.loginType = user.optString("login_type");
		session.shouldUpdatePassword = user.optBoolean("require_update_password");
		return session;
	}

	/**
	 * The session as the session file keeps it: in the shape of a login reply, so parseLogin reads
	 * it back.
	 */
	public static String createJsonStringFromUser(RalbetecSession session) {
		JSONObject user = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			user.put("access_token", session.accessToken);
			user.put("refresh_token", session.refreshToken);
			user.put("expire_date", session.expireDate);
			user.put("user_id", session.userId);
			user.put("username", session.username);
			user.put("email", session.email);
			user.put("login_type", session.loginType);
			user.put("require_update_password", session.shouldUpdatePassword);
			json.put("data", user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Lists are null when their key is missing; a config without "paymentMethods" offers no
	 * payment.
	 */
	public static RalbetecGameSDKConfig parseConfiguration(JSONObject json) {
		RalbetecGameSDKConfig config = new RalbetecGameSDKConfig();
		config.setAutoCheckUpdate(json.optBoolean("autoCheckUpdate"));
		JSONArray loginMethods = json.optJSONArray("loginMethods");
		if (loginMethods != null) {
			ArrayList<String> methods = new ArrayList<String>();
			for (int i = 0; i < loginMethods.length(); i++) {
				methods.add(loginMethods.optString(i));
			}
			config.setLoginMethods(methods);
		}
		JSONObject currency = json.optJSONObject("gameCurrency");
		if (currency != null) {
			GameCurrency gameCurrency = new GameCurrency();
			gameCurrency.type = currency.optString("type");
			gameCurrency.data = currency.optString("data");
			config.setGameCurrency(gameCurrency);
		}
		JSONArray paymentMethods = json.optJSONArray("paymentMethods");
		if (paymentMethods != null) {
			ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();
			for (int i = 0; i < paymentMethods.length(); i++) {
				methods.add(parsePaymentMethod(paymentMethods.optJSONObject(i)));
			}
			config.setPaymentMethods(methods);
		}
		return config;
	}

	private static PaymentMethod parsePaymentMethod(JSONObject json) {
		PaymentMethod method = new PaymentMethod();
		method.name = json.optString("name");
		method.paymentOptions = new ArrayList<PaymentOption>();
		JSONArray options = json.optJSONArray("paymentOptions");
		for (int i = 0; options != null && i < options.length(); i++) {
			JSONObject optionObj = options.optJSONObject(i);
			PaymentOption option = new PaymentOption();
			option.currency = optionObj.optString("currency");
			option.country = optionObj.optString("country");
			option.amounts = new ArrayList<PaymentAmount>();
			JSONArray amounts = optionObj.optJSONArray("amounts");
			for (int j = 0; amounts != null && j < amounts.length(); j++) {
				JSONObject amountObj = amounts.optJSONObject(j);
				PaymentAmount amount = new PaymentAmount();
				amount.amount = amountObj.optDouble("amount");
				amount.gameCurrencyAmount = amountObj.optDouble("gameCurrencyAmount");
				option.amounts.add(amount);
			}
			method.paymentOptions.add(option);
		}
		method.gpItems = new ArrayList<GPItem>();
		JSONArray items = json.optJSONArray("gpItems");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject itemObj = items.optJSONObject(i);
			GPItem item = new GPItem();
			item.productId = itemObj.optString("productId");
			item.itemName = itemObj.optString("itemName");
			item.price = itemObj.optString("price");
			item.gameCurrencyAmount = itemObj.optDouble("gameCurrencyAmount");
			method.gpItems.add(item);
		}
		return method;
	}

	public static UpdateData parseUpdateData(JSONObject json) throws JSONException {
		UpdateData update = new UpdateData();
		update.setUpdateType(json.getString("update_type"));
		update.setVersion(json.getString("version"));
		update.setChangelog(json.getString("changelog"));
		update.setInstallUrl(json.getString("install_url"));
		return update;
	}

	/**
	 * Languages of the configuration: lang, xmlUrl (its strings.xml), flag (image URL), nation.
	 */
	public static List<SupportedLanguage> parseLanguage(JSONArray json) {
		List<SupportedLanguage> langs = new ArrayList<SupportedLanguage>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject langObj = json.optJSONObject(i);
			SupportedLanguage lang = new SupportedLanguage();
			lang.setLang(langObj.optString("lang"));
			lang.setXmlUrl(langObj.optString("xmlUrl"));
			lang.setFlag(langObj.optString("flag"));
			lang.setNation(langObj.optString("nation"));
			langs.add(lang);
		}
		return langs;
	}

	private static TransactionResult parseTransaction(JSONObject json) {
		TransactionResult result = new TransactionResult();
		result.transactionId = json.optString("transaction_id");
		result.amount = json.optString("amount");
		result.currency = json.optString("currency");
		result.type = json.optString("type");
		result.time = json.optString("time");
		result.status = json.optBoolean("status");
		return result;
	}

	/**
	 * The "transaction" of a card or UniPin payment reply, with the state and target the payment
	 * was made for (the host's state and the logged-in user, as the request sent them).
	 */
	public static TransactionResult parseCardPayment(Context context, JSONObject json) throws JSONException {
		TransactionResult result = parseTransaction(json.getJSONObject("transaction"));
		RalbetecPreferenceHelper pref = RalbetecPreferenceHelper.getInstance().init(context);
		result.state = pref.getState();
		result.target = "username:" + pref.getUserName() + "|userid:" + pref.getUserId();
		return result;
	}

	/**
	 * The transaction id and the bank pages ("banks") of a bank payment reply.
	 */
	public static BankPaymentResult parseBankPayment(JSONObject json) throws JSONException {
		BankPaymentResult result = new BankPaymentResult();
		result.transactionId = json.getJSONObject("transaction").getString("transaction_id");
		result.bankOptions = new ArrayList<BankPaymentResult.BankOption>();
		JSONArray banks = json.getJSONArray("banks");
		for (int i = 0; i < banks.length(); i++) {
			JSONObject bankObj = banks.getJSONObject(i);
			BankPaymentResult.BankOption bank = new BankPaymentResult.BankOption();
			bank.bank = bankObj.getString("bank");
			bank.url = bankObj.getString("url");
			bank.amount = bankObj.getLong("amount");
			bank.currency = bankObj.getString("currency");
			result.bankOptions.add(bank);
		}
		return result;
	}

	/**
	 * The "transaction" of a confirm or transaction status reply.
	 */
	public static TransactionResult parseConfirmPayment(JSONObject json) throws JSONException {
		return parseTransaction(json.getJSONObject("transaction"));
	}

	/**
	 * The SMS messages of an SMS payment reply ("sms": amount, send_number, syntax) for the amounts
	 * that the configuration offers in countryCode, with their game currency and currency.
	 */
	public static SMSPaymentResult parseSMS(List<PaymentOption> options, JSONObject json, String countryCode)
			throws JSONException {
		SMSPaymentResult result = new SMSPaymentResult();
		result.transactionId = json.getJSONObject("transaction").getString("transaction_id");
		List<SMSPaymentResult.SMSOption> smsOptions = new ArrayList<SMSPaymentResult.SMSOption>();
		JSONArray sms = json.getJSONArray("sms");
		for (PaymentOption option : options) {
			if (!countryCode.equalsIgnoreCase(option.country)) {
				continue;
			}
			for (PaymentAmount amount : option.amounts) {
				for (int i = 0; i < sms.length(); i++) {
					JSONObject smsObj = sms.getJSONObject(i);
					if (smsObj.getDouble("amount") == amount.amount) {
						SMSPaymentResult.SMSOption smsOption = new SMSPaymentResult.SMSOption();
						smsOption.setSyntax(smsObj.getString("syntax"));
						smsOption.setSendNumber(smsObj.getString("send_number"));
						smsOption.setAmount(amount.amount);
						smsOption.setVirtualAmount(amount.gameCurrencyAmount);
						smsOption.setCurrency(option.currency);
						smsOptions.add(smsOption);
					}
				}
			}
		}
		result.setSmsOptions(smsOptions);
		return result;
	}

	/**
	 * The transactions of the "data" array (empty when the reply has none).
	 */
	public static List<TransactionResult> parseTransactionList(JSONObject json) {
		List<TransactionResult> results = new ArrayList<TransactionResult>();
		JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				results.add(parseTransaction(data.optJSONObject(i)));
			}
		}
		return results;
	}
}
