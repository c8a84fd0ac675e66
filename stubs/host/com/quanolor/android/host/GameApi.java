package com.quanolor.android.host;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game API (host api.example, Constants.DOMAIN_ENDPOINT), in the wire format
 * documented on RalbetecNetworkHelper: JSON bodies, replies with status, error_code and message.
 * So far it answers the start: the domain, client tracking, the game's remote config (at
 * /config.json, the configUrl the game passes) and the update check. Requests without an API key
 * are refused. Further endpoints go into {@link #answer} beside these.
 */
public class GameApi extends StandIn {

	/** The game's remote config: login methods, currency and the payment methods it offers. */
	private static final String CONFIG = """
			{"loginMethods": ["LOGIN_RALBETEC", "LOGIN_FAST", "LOGIN_SOCIAL"],
			 "autoCheckUpdate": true,
			 "gameCurrency": {"type": "STRING", "data": "Gold"},
			 "paymentMethods": [
			  {"name": "PAYMENT_CARD", "paymentOptions": [{"currency": "VND", "country": "vn",
			   "amounts": [{"amount": 20000, "gameCurrencyAmount": 200}, {"amount": 50000, "gameCurrencyAmount": 550}]}]},
			  {"name": "PAYMENT_SMS", "paymentOptions": [{"currency": "VND", "country": "vn",
			   "amounts": [{"amount": 15000, "gameCurrencyAmount": 100}]}]},
			  {"name": "PAYMENT_INTERNET_BANKING", "paymentOptions": [{"currency": "VND", "country": "vn",
			   "amounts": [{"amount": 100000, "gameCurrencyAmount": 1200}]}]},
			  {"name": "PAYMENT_GOOGLE_PLAY", "gpItems": [{"productId": "gold_100", "itemName": "100 Gold",
			   "price": "0.99 USD", "gameCurrencyAmount": 100}]}]}
			""";

	/** The update published per package name: {update_type, version, version_code, changelog, install_url}. */
	public final Map<String, JSONObject> updates = new HashMap<String, JSONObject>();

	@Override
	public String[] hosts() {
		return new String[] { "api.example" };
	}

	@Override
	protected String answer(Request request) throws Exception {
		if (request.path.equals("/config.json"))
			return CONFIG;
		JSONObject body = request.body.startsWith("{") ? new JSONObject(request.body) : new JSONObject();
		String apiKey = request.params.containsKey("api_key") ? request.params.get("api_key") : body.optString("api_key");
		if (apiKey.isEmpty())
			return reply(1, "Invalid API key").toString();
		switch (request.path) {
		case "/":
			return reply(0, "").put("domain", request.host).toString();
		case "/client/track":
			return reply(0, "").put("data", track()).toString();
		case "/client/check_version":
			return reply(0, "").put("data", checkVersion(body)).toString();
		default:
			return null;
		}
	}

	/** The reply envelope: status true only for error code 0. */
	protected static JSONObject reply(int errorCode, String message) throws Exception {
		return new JSONObject().put("status", errorCode == 0).put("error_code", errorCode).put("message", message);
	}

	private static JSONObject track() throws Exception {
		JSONArray methods = new JSONArray();
		JSONArray offered = new JSONObject(CONFIG).getJSONArray("paymentMethods");
		for (int i = 0; i < offered.length(); i++)
			methods.put(offered.getJSONObject(i).getString("name"));
		return new JSONObject().put("payment_method", methods).put("location", new JSONObject().put("countrycode", "vn"))
				.put("ga_id", "UA-00000-1");
	}

	private JSONObject checkVersion(JSONObject body) throws Exception {
		JSONObject update = updates.get(body.optString("package_name"));
		if (update == null || update.getInt("version_code") <= body.optInt("version_code"))
			return new JSONObject().put("status", false);
		return new JSONObject().put("status", true).put("update", update);
	}
}
