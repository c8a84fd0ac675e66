package com.quanolor.android.host;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game API (host api.example, Constants.DOMAIN_ENDPOINT, and the UniPin endpoint
 * on payment-api.example), in the wire format documented on RalbetecNetworkHelper: JSON bodies,
 * replies with status, error_code and message. It answers the domain, client tracking, the game's
 * remote config (at /config.json, the configUrl the game passes), the update check, time on app,
 * the device check, the logins (account, quick, Facebook, Google, Twitter), register, and with an
 * access token logout, device removal, user info and its update and the transaction list; then
 * the payments and their status. Users, sessions, devices (by the device_id each request carries)
 * and transactions live in memory. Requests without an API key, or with an unknown access token,
 * are refused. A Facebook token is the Facebook stand-in's ("USERID-..."); Google and Twitter
 * tokens must be ones the {@link Google} and {@link Twitter} stand-ins gave out.
 * <p>
 * Payments stay unpaid: a card (card or UniPin) is rejected when malformed or used, else left
 * pending; bank and SMS payments stay pending; a Google Play purchase is not confirmed. Only a
 * test's {@link #markPaid} pays one: a card's transaction id is its kind, "-" and its serial
 * ("card-123456789", so it may be marked before the card is sent again), a purchase's is
 * "google-" and its orderId, the others' come in the reply.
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
			   "price": "0.99 USD", "gameCurrencyAmount": 100}]},
			  {"name": "PAYMENT_UNIPIN", "paymentOptions": [{"currency": "VND", "country": "vn",
			   "amounts": [{"amount": 20000, "gameCurrencyAmount": 200}]}]},
			  {"name": "PAYMENT_EWALLET"}],
			 "paymentConfig": {"EWALLET": [
			  {"key": "baokim", "logo": "", "name": "BaoKim", "type": "EWALLET", "vendor": "baokim", "amounts": ["50000", "100000"]},
			  {"key": "nganluong", "logo": "", "name": "NganLuong", "type": "EWALLET", "vendor": "nganluong", "amounts": ["20000"]}]},
			 "languages": [{"lang": "vi", "xmlUrl": "https://download.example/lang/strings-vi.xml", "flag": "", "nation": "Tiếng Việt"}]}
			""";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The transactions a test marked paid. */
	private static final Set<String> paid = ConcurrentHashMap.newKeySet();

	public static class User {
		public String userId, username, password, email = "", phone = "", loginType;
		/** The outside account it was made for (device:ID, facebook:ID, google:EMAIL, twitter:ID), or null. */
		public String link;
	}

	public static class Session {
		public String token, userId, expires;
	}

	public static class Transaction {
		public String transactionId, userId, amount, currency, type, time;
		/** True once a reply has given it as paid (a card is used up then). */
		public boolean credited;
	}

	/** The update published per package name: {update_type, version, version_code, changelog, install_url}. */
	public final Map<String, JSONObject> updates = new HashMap<String, JSONObject>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Device id -> the ids of the users logged in there, in order. */
	public final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
	public final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
	/** Device id -> the seconds spent in the game, as reported. */
	public final Map<String, Long> timeOnApp = new HashMap<String, Long>();

	/** Marks a transaction paid: a test's own call, the only way to pay. */
	public static void markPaid(String transactionId) {
		paid.add(transactionId);
	}

	/**
	 * In a script: a new version of the app is published, force (true) or normal, with this change
	 * log (HTML) and the APK on the game's file host ({@link Downloads}): the update check finds it.
	 */
	public static void publishUpdate(boolean force, String changelog) throws Exception {
		GameApi api = Network.get(GameApi.class);
		synchronized (api) {
			JSONObject last = api.updates.get("com.quanolor.android");
			int code = last == null ? 2 : last.getInt("version_code") + 1;
			api.updates.put("com.quanolor.android", new JSONObject().put("update_type", force ? "force_update" : "normal_update")
					.put("version", code + ".0").put("version_code", code).put("changelog", changelog).put("install_url", Downloads.APK));
		}
	}

	/** The user object of the login replies for a game-SDK access token, or null (for the social stand-in). */
	public static JSONObject userByToken(String token) throws Exception {
		GameApi api = Network.get(GameApi.class);
		synchronized (api) {
			Session s = api.sessions.get(token);
			return s == null ? null : api.user(s);
		}
	}

	@Override
	public String[] hosts() {
		return new String[] { "api.example", "payment-api.example" };
	}

	@Override
	protected synchronized String answer(Request request) throws Exception {
		if (request.path.equals("/config.json"))
			return CONFIG;
		JSONObject body = request.body.startsWith("{") ? new JSONObject(request.body) : new JSONObject();
		String device = body.optString("device_id");
		if (request.params.containsKey("access_token")) {
			Session session = sessions.get(request.params.get("access_token"));
			return session == null ? reply(2, "Invalid access token").toString() : account(request.path, session, device, body);
		}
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
		case "/client/time_on_app":
			timeOnApp.merge(device, body.optLong("seconds"), Long::sum);
			return reply(0, "").toString();
		case "/game/checkDeviceId":
			JSONArray used = new JSONArray();
			for (String id : devices.getOrDefault(device, Collections.<String>emptySet()))
				used.put(login(users.get(id), device));
			return reply(0, "").put("data", used).toString();
		case "/game/quickLogin":
			return quickLogin(device).toString();
		case "/game/login":
			for (User u : users.values())
				if (u.username != null && u.username.equals(body.optString("username")) && body.optString("password").equals(u.password))
					return reply(0, "").put("data", login(u, device)).toString();
			return reply(3, "Wrong username or password").toString();
		case "/game/register":
			return register(body, device).toString();
		case "/game/login_facebook":
			String token = body.optString("token");
			return social("facebook", token.matches("\\d+-\\w+") ? token.substring(0, token.indexOf('-')) : null, null, null, device).toString();
		case "/game/login_google":
			String email = Google.account(body.optString("token"));
			return social("google", email, email == null ? null : email.substring(0, email.indexOf('@')), email, device).toString();
		case "/game/login_twitter":
			String[] twitter = Twitter.account(body.optString("token"), body.optString("token_secret"));
			return social("twitter", twitter == null ? null : twitter[0], twitter == null ? null : twitter[1], null, device).toString();
		case "/payment/inapp_card":
			return card("card", body).toString();
		case "/payment/unipin.php":
			return card("unipin", body).toString();
		case "/payment/inapp_bank":
			return bank(body).toString();
		case "/payment/inapp_sms":
			return sms(body).toString();
		case "/payment/inapp_ewallet":
			return ewallet(body).toString();
		case "/payment/confirm":
			return confirm(body).toString();
		case "/payment/inapp":
			Transaction t = transactions.get(body.optString("transaction_id"));
			if (t == null)
				return reply(3, "Unknown transaction").toString();
			return reply(0, paid.contains(t.transactionId) ? "Paid" : "Waiting for the payment").put("transaction", transaction(t)).toString();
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

	// --- users and sessions

	private User newUser(String username, String password, String email, String loginType, String link) {
		User u = new User();
		u.userId = String.valueOf(100001 + users.size());
		u.username = username == null || byName(username) != null ? null : username;
		u.password = password;
		u.email = email == null ? "" : email;
		u.loginType = loginType;
		u.link = link;
		users.put(u.userId, u);
		return u;
	}

	private User byName(String username) {
		for (User u : users.values())
			if (username.equalsIgnoreCase(u.username))
				return u;
		return null;
	}

	private User linked(String link) {
		for (User u : users.values())
			if (link.equals(u.link))
				return u;
		return null;
	}

	/** A new session of the user on the device: the user object of the login replies. */
	private JSONObject login(User u, String device) throws Exception {
		Session s = new Session();
		s.token = "t-" + UUID.randomUUID();
		s.userId = u.userId;
		s.expires = TIME.format(LocalDateTime.now().plusDays(30));
		sessions.put(s.token, s);
		devices.computeIfAbsent(device, d -> new LinkedHashSet<String>()).add(u.userId);
		return user(s);
	}

	private JSONObject user(Session s) throws Exception {
		User u = users.get(s.userId);
		return new JSONObject().put("access_token", s.token).put("refresh_token", "r-" + s.token).put("expire_date", s.expires)
				.put("user_id", u.userId).put("username", u.username).put("email", u.email).put("login_type", u.loginType)
				.put("require_update_password", u.password == null);
	}

	/** The device's guest, made on its first quick login. */
	private JSONObject quickLogin(String device) throws Exception {
		User guest = linked("device:" + device);
		boolean first = guest == null;
		if (first)
			guest = newUser("guest" + (100001 + users.size()), null, null, "quick", "device:" + device);
		return reply(0, "").put("first_login", first ? 1 : 0).put("data", new JSONArray().put(login(guest, device)));
	}

	private JSONObject register(JSONObject body, String device) throws Exception {
		String username = body.optString("username"), password = body.optString("password");
		if (username.isEmpty() || password.isEmpty())
			return reply(6, "Username and password are required");
		if (byName(username) != null)
			return reply(4, "Username already exists");
		return reply(0, "Registered").put("data", login(newUser(username, password, body.optString("email"), "ralbetec", null), device));
	}

	/** A login by an outside account (null: its token was not accepted); its first login makes the user. */
	private JSONObject social(String kind, String account, String username, String email, String device) throws Exception {
		if (account == null)
			return reply(2, "Invalid " + kind + " token");
		User u = linked(kind + ":" + account);
		boolean first = u == null;
		if (first)
			u = newUser(username, null, email, kind, kind + ":" + account);
		return reply(0, "").put("first_login", first ? 1 : 0).put("data", login(u, device));
	}

	/** The calls with an access token. */
	private String account(String path, Session session, String device, JSONObject body) throws Exception {
		User u = users.get(session.userId);
		switch (path) {
		case "/game/logout":
			// a guest's session stays: the SDK keeps the guest's login (guest.sdk) and logs in with it again
			if (!String.valueOf(u.link).startsWith("device:"))
				sessions.remove(session.token);
			return reply(0, "Logged out").toString();
		case "/game/removeDevice":
			if (body.optInt("force") == 0 && u.password == null)
				return reply(2, "Set a password before removing this account from the device").toString();
			// the session stays: the app logs out with it afterwards
			devices.getOrDefault(device, new LinkedHashSet<String>()).remove(u.userId);
			return reply(0, "Removed").toString();
		case "/game/get_user_info":
			return reply(0, "").put("data", new JSONObject().put("email", u.email).put("phone", u.phone)).toString();
		case "/game/update_profile":
			JSONObject data = new JSONObject(body.optString("data", "{}"));
			String username = data.optString("username");
			if (!username.isEmpty() && byName(username) != null && byName(username) != u)
				return reply(4, "Username already exists").toString();
			u.username = username.isEmpty() ? u.username : username;
			u.email = data.optString("email", u.email);
			u.phone = data.optString("phone", u.phone);
			u.password = data.optString("password", u.password);
			return reply(0, "Profile updated").toString();
		case "/game/getTransactionList":
			List<Transaction> mine = new ArrayList<Transaction>();
			for (Transaction t : transactions.values())
				if (t.userId.equals(u.userId))
					mine.add(0, t);
			JSONArray page = new JSONArray();
			for (int i = body.optInt("start"); i < Math.min(mine.size(), body.optInt("start") + 20); i++)
				page.put(transaction(mine.get(i)));
			return reply(0, "").put("data", page).toString();
		default:
			return null;
		}
	}

	// --- payments

	/** The user of the payment's target, "username:NAME|userid:ID". */
	private User target(JSONObject body) {
		String target = body.optString("target");
		return users.get(target.substring(target.indexOf("userid:") + "userid:".length()));
	}

	private Transaction newTransaction(String id, User u, String type, Object amount, String currency) {
		Transaction t = new Transaction();
		t.transactionId = id;
		t.userId = u.userId;
		t.type = type;
		t.amount = String.valueOf(amount);
		t.currency = currency;
		t.time = TIME.format(LocalDateTime.now());
		transactions.put(id, t);
		return t;
	}

	private JSONObject transaction(Transaction t) throws Exception {
		return new JSONObject().put("transaction_id", t.transactionId).put("amount", t.amount).put("currency", t.currency)
				.put("type", t.type).put("time", t.time).put("status", paid.contains(t.transactionId));
	}

	/** The config's payment method of that name. */
	private static JSONObject method(String name) throws Exception {
		JSONArray methods = new JSONObject(CONFIG).getJSONArray("paymentMethods");
		for (int i = 0; i < methods.length(); i++)
			if (methods.getJSONObject(i).getString("name").equals(name))
				return methods.getJSONObject(i);
		return null;
	}

	/** The method's first payment option: {currency, country, amounts}. */
	private static JSONObject option(String name) throws Exception {
		return method(name).getJSONArray("paymentOptions").getJSONObject(0);
	}

	/** A card or UniPin card: its face value is one of the method's amounts in the config, by the serial's last digit. */
	private JSONObject card(String kind, JSONObject body) throws Exception {
		User u = target(body);
		String serial = body.optString("serial");
		if (u == null)
			return reply(2, "Unknown user");
		if (!serial.matches("\\d{6,}") || !body.optString("code").matches("\\d{6,}"))
			return reply(3, "Invalid card");
		Transaction t = transactions.get(kind + "-" + serial);
		if (t != null && t.credited)
			return reply(4, "This card has been used");
		if (t == null) {
			JSONObject option = option("PAYMENT_" + kind.toUpperCase());
			JSONArray amounts = option.getJSONArray("amounts");
			t = newTransaction(kind + "-" + serial, u, kind, amounts.getJSONObject((serial.charAt(serial.length() - 1) - '0') % amounts.length())
					.getLong("amount"), option.getString("currency"));
		}
		if (!paid.contains(t.transactionId))
			return reply(5, "The card is being checked (transaction " + t.transactionId + ")").put("transaction", transaction(t));
		t.credited = true;
		return reply(0, "").put("transaction", transaction(t));
	}

	private JSONObject bank(JSONObject body) throws Exception {
		User u = target(body);
		if (u == null)
			return reply(2, "Unknown user");
		if (body.optInt("amount") <= 0)
			return reply(3, "Invalid amount");
		String currency = option("PAYMENT_INTERNET_BANKING").getString("currency");
		Transaction t = newTransaction("bank-" + UUID.randomUUID(), u, "bank", body.optInt("amount"), currency);
		JSONArray banks = new JSONArray();
		for (String bank : new String[] { "smartlink", "onepay" })
			banks.put(new JSONObject().put("bank", bank).put("url", "https://bank.example/" + bank + "?transaction_id=" + t.transactionId)
					.put("amount", body.optInt("amount")).put("currency", currency));
		return reply(0, "").put("transaction", transaction(t)).put("banks", banks);
	}

	/** One message per SMS amount of the config; the syntax names the transaction. */
	private JSONObject sms(JSONObject body) throws Exception {
		User u = target(body);
		if (u == null)
			return reply(2, "Unknown user");
		JSONObject option = option("PAYMENT_SMS");
		Transaction t = newTransaction("sms-" + UUID.randomUUID(), u, "sms", 0, option.getString("currency"));
		JSONArray sms = new JSONArray(), amounts = option.getJSONArray("amounts");
		for (int i = 0; i < amounts.length(); i++) {
			long amount = amounts.getJSONObject(i).getLong("amount");
			sms.put(new JSONObject().put("amount", amount).put("send_number", "90" + amount / 1000).put("syntax", "GAME " + t.transactionId));
		}
		return reply(0, "").put("transaction", transaction(t)).put("sms", sms);
	}

	/** An e-wallet payment of one of that wallet's amounts in the config, paid on the wallet's page. */
	private JSONObject ewallet(JSONObject body) throws Exception {
		User u = target(body);
		if (u == null)
			return reply(2, "Unknown user");
		JSONArray wallets = new JSONObject(CONFIG).getJSONObject("paymentConfig").getJSONArray("EWALLET");
		for (int i = 0; i < wallets.length(); i++) {
			JSONObject wallet = wallets.getJSONObject(i);
			if (wallet.getString("vendor").equals(body.optString("vendor"))
					&& wallet.getJSONArray("amounts").toString().contains("\"" + body.optString("amount") + "\"")) {
				Transaction t = newTransaction("ewallet-" + UUID.randomUUID(), u, wallet.getString("vendor"), body.optString("amount"), "VND");
				return reply(0, "").put("transaction", transaction(t))
						.put("url", "https://" + wallet.getString("vendor") + ".example/pay?transaction_id=" + t.transactionId);
			}
		}
		return reply(3, "Invalid amount");
	}

	/** A Google Play purchase, priced from the config's item. */
	private JSONObject confirm(JSONObject body) throws Exception {
		User u = target(body);
		if (u == null)
			return reply(2, "Unknown user");
		JSONObject purchase = new JSONObject(body.optString("purchase_data", "{}"));
		if (!body.optString("type").equals("google") || purchase.optString("orderId").isEmpty())
			return reply(3, "Invalid purchase");
		String id = "google-" + purchase.getString("orderId");
		Transaction t = transactions.get(id);
		if (t != null && t.credited)
			return reply(4, "This purchase has been credited");
		if (t == null) {
			JSONArray items = method("PAYMENT_GOOGLE_PLAY").getJSONArray("gpItems");
			String[] price = { "", "" };
			for (int i = 0; i < items.length(); i++)
				if (items.getJSONObject(i).getString("productId").equals(purchase.optString("productId")))
					price = items.getJSONObject(i).getString("price").split(" ");
			t = newTransaction(id, u, "google", price[0], price[1]);
		}
		if (!paid.contains(id))
			return reply(5, "The purchase could not be verified");
		t.credited = true;
		return reply(0, "").put("transaction", transaction(t));
	}
}
