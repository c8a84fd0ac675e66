package com.quanolor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter's OAuth 1.0a endpoints on api.twitter.com, as twitter4j calls them, for
 * the one local Twitter user: POST oauth/request_token (a consumer key and the callback, in the
 * OAuth header or the form) -> oauth_token, oauth_token_secret, oauth_callback_confirmed; GET
 * oauth/authenticate or oauth/authorize?oauth_token= -> the sign-in page, whose "Authorize app"
 * link goes to the callback with oauth_token and oauth_verifier ("Cancel": with denied); POST
 * oauth/access_token (the request token and its verifier in the header) -> oauth_token,
 * oauth_token_secret, user_id, screen_name. Signatures are not checked. The game API stand-in
 * checks the access tokens with {@link #account}.
 */
public class Twitter extends StandIn {

	public static final String USER_ID = "2000000001", SCREEN_NAME = "localtweeter";
	/** Request token -> {secret, callback, verifier}. */
	private final Map<String, String[]> requests = new HashMap<String, String[]>();
	/** Access token -> its secret. */
	private static final Map<String, String> access = new ConcurrentHashMap<String, String>();

	/** The {user_id, screen_name} an access token and its secret belong to, or null. */
	public static String[] account(String token, String secret) {
		return token != null && secret != null && secret.equals(access.get(token)) ? new String[] { USER_ID, SCREEN_NAME } : null;
	}

	/** The user taps "Authorize app" on the sign-in page that the app's web view shows. */
	public static void authorize(WebView page) throws Exception {
		String html;
		try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">Authorize app").matcher(html);
		if (!link.find())
			throw new AssertionError("no Authorize app link on " + html);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1).replace("&amp;", "&"));
	}

	/** In a script: the user taps "Authorize app" on the sign-in page on screen. */
	public static void authorize() throws Exception {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			WebView page = signIn(root);
			if (page != null) {
				authorize(page);
				return;
			}
		}
		throw new IllegalStateException("no Twitter sign-in page on screen");
	}

	private static WebView signIn(View v) {
		if (v instanceof WebView && v.isShown() && String.valueOf(shadowOf((WebView) v).getLastLoadedUrl()).contains("://api.twitter.com/oauth/"))
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView page = signIn(((ViewGroup) v).getChildAt(i));
			if (page != null)
				return page;
		}
		return null;
	}

	@Override
	public String[] hosts() {
		return new String[] { "api.twitter.com" };
	}

	@Override
	protected String contentType() {
		return "text/html; charset=utf-8";
	}

	@Override
	protected synchronized String answer(Request request) throws Exception {
		Map<String, String> oauth = new HashMap<String, String>(request.params);
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(request.headers.get("authorization")));
		while (m.find())
			oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		String[] r = requests.get(request.path.equals("/oauth/access_token") ? oauth.get("oauth_token") : request.params.get("oauth_token"));
		switch (request.path) {
		case "/oauth/request_token":
			if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null)
				return null;
			String token = random();
			requests.put(token, new String[] { random(), oauth.get("oauth_callback"), random() });
			return "oauth_token=" + token + "&oauth_token_secret=" + requests.get(token)[0] + "&oauth_callback_confirmed=true";
		case "/oauth/authenticate":
		case "/oauth/authorize":
			if (r == null)
				return null;
			String callback = r[1] + (r[1].indexOf('?') < 0 ? "?" : "&");
			return "<html><body><p>Sign in as @" + SCREEN_NAME + " and let the app use your account?</p><a href=\"" + callback + "oauth_token="
					+ request.params.get("oauth_token") + "&amp;oauth_verifier=" + r[2] + "\">Authorize app</a> <a href=\"" + callback + "denied="
					+ request.params.get("oauth_token") + "\">Cancel</a></body></html>";
		case "/oauth/access_token":
			if (r == null || !r[2].equals(oauth.get("oauth_verifier")))
				return null;
			requests.remove(oauth.get("oauth_token"));
			String accessToken = USER_ID + "-" + random(), secret = random();
			access.put(accessToken, secret);
			return "oauth_token=" + accessToken + "&oauth_token_secret=" + secret + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME;
		default:
			return null;
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
