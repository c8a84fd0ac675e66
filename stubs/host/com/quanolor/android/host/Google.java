package com.quanolor.android.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google's APIs on www.googleapis.com: the account's userinfo
 * (oauth2/v1/userinfo?access_token=) for the auth tokens that {@link Device} gives the device's
 * Google accounts (an unknown token is not found); the URL shortener (urlshortener/v1/url: POST
 * {longUrl} -> {id, longUrl}, the same id for the same URL; GET ?shortUrl= -> the long URL); and
 * Translate v2 with an API key: detect (Vietnamese when the text has Vietnamese letters, else
 * English) and translate (the text marked with the target language, unchanged if it is in it).
 */
public class Google extends StandIn {

	/** Auth token -> the Google account's email. */
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Short URL -> long URL. */
	public final Map<String, String> shortened = new LinkedHashMap<String, String>();

	static void addToken(String token, String email) {
		tokens.put(token, email);
	}

	/** The email of the account an auth token belongs to, or null. */
	public static String account(String token) {
		return token == null ? null : tokens.get(token);
	}

	@Override
	public String[] hosts() {
		return new String[] { "www.googleapis.com" };
	}

	@Override
	protected synchronized String answer(Request request) throws Exception {
		String q = request.params.get("q");
		switch (request.path) {
		case "/oauth2/v1/userinfo":
			String email = account(request.params.get("access_token"));
			if (email == null)
				return null;
			String name = email.substring(0, email.indexOf('@'));
			return new JSONObject().put("id", String.valueOf(Math.abs((long) email.hashCode()))).put("email", email)
					.put("verified_email", true).put("name", name).put("given_name", name).toString();
		case "/urlshortener/v1/url":
			if (request.method.equals("GET"))
				return shortened.containsKey(request.params.get("shortUrl"))
						? new JSONObject().put("id", request.params.get("shortUrl")).put("longUrl", shortened.get(request.params.get("shortUrl"))).toString()
						: null;
			String longUrl = new JSONObject(request.body).optString("longUrl");
			if (longUrl.isEmpty())
				return null;
			String id = null;
			for (Map.Entry<String, String> e : shortened.entrySet())
				if (e.getValue().equals(longUrl))
					id = e.getKey();
			if (id == null) {
				id = "https://goo.gl/" + Integer.toString(shortened.size() + 1000, 36);
				shortened.put(id, longUrl);
			}
			return new JSONObject().put("kind", "urlshortener#url").put("id", id).put("longUrl", longUrl).toString();
		case "/language/translate/v2/detect":
			if (!request.params.containsKey("key") || q == null)
				return null;
			JSONObject detection = new JSONObject().put("language", language(q)).put("isReliable", false).put("confidence", 1);
			return new JSONObject().put("data", new JSONObject().put("detections", new JSONArray().put(new JSONArray().put(detection)))).toString();
		case "/language/translate/v2":
			if (!request.params.containsKey("key") || q == null || request.params.get("target") == null)
				return null;
			String target = request.params.get("target");
			String text = language(q).equals(target) ? q : "[" + target + "] " + q;
			JSONObject translation = new JSONObject().put("translatedText", text).put("detectedSourceLanguage", language(q));
			return new JSONObject().put("data", new JSONObject().put("translations", new JSONArray().put(translation))).toString();
		default:
			return null;
		}
	}

	private static String language(String text) {
		return text.matches("(?s).*[\\u00c0-\\u01b0\\u1ea0-\\u1ef9].*") ? "vi" : "en";
	}
}
