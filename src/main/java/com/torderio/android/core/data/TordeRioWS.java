package com.torderio.android.core.data;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.TextUtils;

import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Request;
import com.torderio.android.core.volley.RequestQueue;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.core.volley.toolbox.JsonObjectRequest;
import com.torderio.android.core.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TordeRio web service client: JSON requests on {@link TordeRioVolley}'s queue, each tagged
 * with the caller's tag so that {@link #cancelRequests(Object)} and {@link #cancelAll()} can drop
 * them.
 * <p>
 * <b>Wire format.</b> Every endpoint below is on {@link #DOMAIN_ENDPOINT}
 * (https://social-api.example/), except the Google and Analytics URLs, which are absolute.
 * <ul>
 * <li>Query: every call carries {@code access_token} (the user's token; for track the API key
 * until there is one; for convert_token and update_info_game_sdk the game SDK's token) or
 * {@code api_key} (the manifest API key, calls made before login), then {@code lang} (the UI
 * language, "en") and {@code version=1.0}; GET calls add their arguments to the query.</li>
 * <li>Body: POST calls send their arguments as a JSON object (Content-Type application/json).</li>
 * <li>Reply: a JSON object {@code {"status":true,"errorCode":0,"message":"","error":"","data":{...}}};
 * success is status true and errorCode 0 (a missing errorCode counts as 0). On failure the text
 * is read from {@code message} by some callers and from {@code error} by others: send both. The
 * two calls marked "game-SDK style" read {@code error_code} instead of errorCode.</li>
 * <li>Timestamps (chat) are UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (Util.parseFullTime).</li>
 * </ul>
 * Endpoints (method path: query | body -> data fields read):
 * <ul>
 * <li>GET sdk/track: (access_token = token or API key) -> data{gaId, gameId,
 * languages[]{flag, code, name, data (URL of an Android strings.xml, served with Last-Modified)}}</li>
 * <li>GET chat/subscription -> data{host, port:int, encrypt, clientId, auth{username, password},
 * will{topic, payload, qos:int}, subscriptions[]{topic, qos:int}}</li>
 * <li>POST user/convert_token (access_token = game SDK token), user/login {username, password},
 * user/login_torderio {token}, user/login_facebook {token}, user/login_google {token},
 * user/login_twitter {token, secret}, user/register {username, password, email, fullname}; all
 * but the first with api_key -> data{torderio{access_token, userId, expires_in, fullname, avatar,
 * subscription{host, port:int, encrypt, clientId, publicKey}} (subscription required),
 * ralbetec{...} (optional: the game SDK's session JSON, stored as its session.sdk)}</li>
 * <li>POST user/quick_login (api_key) {deviceId} -> game-SDK style: {status, error_code,
 * data:[{user_id, username, token{access_token, refresh_token, expires_in}}]}</li>
 * <li>POST user/update_info {username, password (only when set), email, fullname} -> status,
 * errorCode, message</li>
 * <li>POST user/update_info_game_sdk (access_token = game SDK token), same body -> game-SDK style:
 * status, error_code, message</li>
 * <li>POST user/logout, user/quick_logout {remove:int (0 = keep the device)} -> status,
 * errorCode, message / error</li>
 * <li>GET user/info -> data{userId, useAlias, defaultAlias, fullname, avatar, level:int,
 * vipLevel:int, totalFollower:int} (the host gets the whole reply)</li>
 * <li>GET user/friends: limit, cursor -> data{count, cursor, friends[]{userId, fullname, avatar}}
 * (the host gets the whole reply)</li>
 * <li>GET game/info -> data{icon, gameId, name, totalPlayer:int, totalClan:int, alias{avatar,
 * aliasId, alias} (optional), dev{userId} (required: the support chat's user)}</li>
 * <li>GET game/players: limit, cursor; GET chat/players: limit, cursor; GET game/search_player:
 * keyword, limit, offset -> data{total, count:int, cursor, players[]{userId, aliasId, aliasNum,
 * fullname, avatar, followed:bool, followedMe:bool, totalFollower:int}}</li>
 * <li>GET game/clans: limit, cursor -> data{total, count:int, cursor, clans[]{clanId, name, image,
 * cover, level:int, totalMember:int, totalPost:int, totalComment:int, totalTip:int, status,
 * memberStatus ("joined" or other, required), role, timestamp, creator{userId}}}</li>
 * <li>POST game/invite {gameId, userIds (comma separated), message} -> any</li>
 * <li>GET leaderboard/list -> data{leaderboards[]{leaderboardId, name, image, pointType,
 * pointUnit, submitType, totalPlayer:int}}</li>
 * <li>GET leaderboard/players, leaderboard/friends: leaderboardId, period ("month"), order
 * ("desc"), limit, cursor -> data{count:int, cursor, me{rank:int, avatar, fullname, point:int},
 * players[]{userId, aliasId, aliasNum, fullname, avatar, point:int, rank:int}}</li>
 * <li>POST leaderboard/submit {leaderboardId, score:number, time:ms} -> any</li>
 * <li>GET media/photos: limit, cursor -> data{count:int, cursor, photos[]{photoId, type, thumb,
 * url}}</li>
 * <li>GET chat/recent: cursor -> data{cursor, topics[]{topicId, name, type ("user", "group",
 * "clan"...), image, pathPub, pathSub, unread:bool, options{qos:int}, time (optional),
 * lastMsg{fullname, text}}}</li>
 * <li>GET chat/topic: topicId; chat/user: userId; chat/alias: aliasId -> message, data{topicId,
 * name, image, notification:bool (opt), type, pathPub, pathSub (opt), options{qos:int}, subType
 * (opt), creator{userId, avatar, fullname} (opt), game{bundleId, icon, gameId, name} (opt),
 * alias{alias, aliasId, avatar} (opt)}</li>
 * <li>GET chat/{topicId}/history: cursor, before, after, read (0/1), limit (ConversationManager
 * sends the same path and reply on https://chat-api.example/) -> data{messages[]{type (text,
 * image, voice, sticky, add_user, kick_user), messageId, timestamp, from{userId or aliasId,
 * avatar, fullname}, text, textColor, emojiId, attachmentId, thumb, url, width:int, height:int,
 * length:ms}}</li>
 * <li>POST chat/{topicId}/upload ({@link #UPLOAD_ATTACHMENT_ENDPOINT}, sent by chat.network.UploadTask):
 * multipart/form-data fields type ("image" or "voice") and file -> data{attachmentId, url, thumb,
 * width:int, height:int}</li>
 * <li>GET chat/users: topicId, cursor, limit -> data{users[]{avatar, fullname, userId or aliasId,
 * role (opt), level:int (opt)}}</li>
 * <li>GET sticker/mine -> data{stickers[]{stickerId, name, icon, emojis[]{emojiId, url}}}</li>
 * <li>GET sticker/emojis: stickerId -> data{emojis[]{emojiId, url}}</li>
 * <li>POST chat/translate_log {source, target, sourceText, targetText} -> any</li>
 * <li>Google: GET {@link #GOOGLE_USERINFO_URL} (reply only logged); GET
 * {@link #GOOGLE_DETECT_URL} -> data{detections[[{language}]]}; GET {@link #GOOGLE_TRANSLATE_URL}
 * -> data{translations[{translatedText}]}; key from the meta-data
 * com.torderio.android.GoogleApiKey.</li>
 * <li>Analytics: GET {@link #GOOGLE_ANALYTICS_URL} with a Measurement Protocol hit (tid = the
 * gaId of the track reply), reply ignored; nothing is sent before track has given a gaId.</li>
 * </ul>
 */
public class TordeRioWS {

	private static final String TAG = TordeRioWS.class.getSimpleName();

	// endpoint
	public static final String DOMAIN_ENDPOINT = "https://social-api.example/";
	/**
	 * Relative to DOMAIN_ENDPOINT. %1$s is the access token or the API key, %2$s the language,
	 * then the call's own arguments.
	 */
	public static final String TRACK_ENDPOINT = "sdk/track?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String SUBSCRIPTION_ENDPOINT = "chat/subscription?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String CONVERT_TOKEN_ENDPOINT = "user/convert_token?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String LOGIN_ENDPOINT = "user/login?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String LOGIN_TORDERIO_ENDPOINT = "user/login_torderio?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String LOGIN_FACEBOOK_ENDPOINT = "user/login_facebook?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String LOGIN_GOOGLE_ENDPOINT = "user/login_google?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String LOGIN_TWITTER_ENDPOINT = "user/login_twitter?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String QUICK_LOGIN_ENDPOINT = "user/quick_login?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String REGISTER_ENDPOINT = "user/register?api_key=%1$s&lang=%2$s&version=1.0";
	public static final String UPDATE_INFO_ENDPOINT = "user/update_info?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String UPDATE_INFO_GAME_SDK_ENDPOINT = "user/update_info_game_sdk?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String LOGOUT_ENDPOINT = "user/logout?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String QUICK_LOGOUT_ENDPOINT = "user/quick_logout?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String USER_INFO_ENDPOINT = "user/info?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String FRIEND_LIST_ENDPOINT = "user/friends?access_token=%1$s&lang=%2$s&version=1.0&limit=%3$s&cursor=%4$s";
	public static final String GAME_INFO_ENDPOINT = "game/info?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String GAME_PLAYERS_ENDPOINT = "game/players?access_token=%1$s&lang=%2$s&version=1.0&limit=%3$s&cursor=%4$s";
	public static final String GAME_CLANS_ENDPOINT = "game/clans?access_token=%1$s&lang=%2$s&version=1.0&limit=%3$s&cursor=%4$s";
	public static final String INVITE_ENDPOINT = "game/invite?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String SEARCH_PLAYER_ENDPOINT = "game/search_player?access_token=%1$s&lang=%2$s&version=1.0&keyword=%3$s&limit=%4$s&offset=%5$s";
	public static final String LEADERBOARDS_ENDPOINT = "leaderboard/list?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String BOARD_PLAYERS_ENDPOINT = "leaderboard/players?access_token=%1$s&lang=%2$s&version=1.0&leaderboardId=%3$s&period=%4$s&order=%5$s&limit=%6$s&cursor=%7$s";
	public static final String BOARD_FRIENDS_ENDPOINT = "leaderboard/friends?access_token=%1$s&lang=%2$s&version=1.0&leaderboardId=%3$s&period=%4$s&order=%5$s&limit=%6$s&cursor=%7$s";
	public static final String SUBMIT_SCORE_ENDPOINT = "leaderboard/submit?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String PHOTO_ENDPOINT = "media/photos?access_token=%1$s&lang=%2$s&version=1.0&limit=%3$s&cursor=%4$s";
	public static final String RECENT_CHAT_ENDPOINT = "chat/recent?access_token=%1$s&lang=%2$s&version=1.0&cursor=%3$s";
	public static final String TOPIC_INFO_ENDPOINT = "chat/topic?access_token=%1$s&lang=%2$s&version=1.0&topicId=%3$s";
	public static final String USER_CHAT_ENDPOINT = "chat/user?access_token=%1$s&lang=%2$s&version=1.0&userId=%3$s";
	public static final String ALIAS_CHAT_ENDPOINT = "chat/alias?access_token=%1$s&lang=%2$s&version=1.0&aliasId=%3$s";
	/**
	 * The topic id comes first, as in ConversationManager's history URL.
	 */
	public static final String CHAT_HISTORY_ENDPOINT = "chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0&cursor=%4$s&before=%5$s&after=%6$s&read=%7$s";
	/**
	 * Absolute: chat.network.UploadTask posts to it directly.
	 */
	public static final String CHAT_USERS_ENDPOINT = "chat/users?access_token=%1$s&lang=%2$s&version=1.0&topicId=%3$s&cursor=%4$s&limit=%5$s";
	public static final String CHAT_PLAYERS_ENDPOINT = "chat/players?access_token=%1$s&lang=%2$s&version=1.0&limit=%3$s&cursor=%4$s";
	public static final String MY_STICKERS_ENDPOINT = "sticker/mine?access_token=%1$s&lang=%2$s&version=1.0";
	public static final String STICKER_EMOJIS_ENDPOINT = "sticker/emojis?access_token=%1$s&lang=%2$s&version=1.0&stickerId=%3$s";
	public static final String TRANSLATE_LOG_ENDPOINT = "chat/translate_log?access_token=%1$s&lang=%2$s&version=1.0";
	/**
	 * UploadTask's multipart POST (fields type, file); the topic id comes first, as in the history.
	 */
	public static final String UPLOAD_ATTACHMENT_ENDPOINT = "chat/%1$s/upload?access_token=%2$s&lang=%3$s&version=1.0";

	/**
	 * Absolute URLs of Google.
	 */
	public static final String GOOGLE_USERINFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=%1$s";
	public static final String GOOGLE_DETECT_URL = "https://www.googleapis.com/language/translate/v2/detect?key=%1$s&q=%2$s";
	public static final String GOOGLE_TRANSLATE_URL = "https://www.googleapis.com/language/translate/v2?key=%1$s&q=%2$s&target=%3$s";
	public static final String GOOGLE_API_KEY_META = "com.torderio.android.GoogleApiKey";

	// GA tracking: %1$s tid, %2$s cid, %3$s app name, then the screen or the category and action
	public static final String GOOGLE_ANALYTICS_URL = "https://www.google-analytics.com/collect";
	public static final String GA_SCREEN_VIEW = "v=1&tid=%1$s&cid=%2$s&an=%3$s&t=screenview&cd=%4$s";
	public static final String GA_EVENT = "v=1&tid=%1$s&cid=%2$s&an=%3$s&t=event&ec=%4$s&ea=%5$s";

	private static TordeRioWS instance;
	private Context context;
	private TordeRioPreferences pref;

	private Response.Listener<String> gaListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			TordeRioLog.d("GA hit sent");
		}
	};

	private Response.ErrorListener gaErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.w("GA hit failed: " + error);
		}
	};

	private TordeRioWS() {
	}

	public static TordeRioWS getInstance() {
		if (instance == null) {
			synchronized (TordeRioWS.class) {
				if (instance == null) {
					instance = new TordeRioWS();
				}
			}
		}
		return instance;
	}

	/**
	 * The first call sets up the request queue; later calls change nothing.
	 */
	public TordeRioWS initialize(Context context) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
			TordeRioVolley.init(this.context);
			pref = TordeRioPreferences.getInstance().init(this.context);
		}
		return this;
	}

	/**
	 * Drops every pending request made through this class (image loads are kept).
	 */
	public void cancelAll() {
		TordeRioVolley.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return request.getTag() != null;
			}
		});
	}

	public void cancelRequests(Object tag) {
		TordeRioVolley.getRequestQueue().cancelAll(tag);
	}

	/**
	 * A blocking GET that returns the body; for background tasks only.
	 */
	public static String httpRequest(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(15000);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	// --------------------------------- analytics ----------------------------------

	public void sendGaScreenView(String screenName) {
		sendGa(GA_SCREEN_VIEW, screenName);
	}

	public void sendGaEventNomal(String action) {
		sendGa(GA_EVENT, "normal", action);
	}

	public void sendGaEventLogin(String action) {
		sendGa(GA_EVENT, "login", action);
	}

	private void sendGa(String hit, String... values) {
		String gaId = pref.getGaId();
		if (TextUtils.isEmpty(gaId)) {
			return;
		}
		Object[] args = new Object[3 + values.length];
		args[0] = gaId;
		args[1] = getDeviceId();
		args[2] = Util.getAppName(context);
		System.arraycopy(values, 0, args, 3, values.length);
		StringRequest request = new StringRequest(Request.Method.GET,
				GOOGLE_ANALYTICS_URL + "?" + format(hit, args), gaListener, gaErrorListener);
		request.setTag(TAG);
		TordeRioVolley.getRequestQueue().add(request);
	}

	// --------------------------------- session ------------------------------------

	public void track(String tag, String accessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(TRACK_ENDPOINT, accessToken, lang()), listener, errorListener);
	}

	public void getSubscriptions(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(SUBSCRIPTION_ENDPOINT, token(), lang()), listener, errorListener);
	}

	/**
	 * Exchanges the game SDK's access token for a TordeRio session.
	 */
	public void convertAccessToken(String gameSdkToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(TAG, url(CONVERT_TOKEN_ENDPOINT, gameSdkToken, lang()), new JSONObject(), listener,
				errorListener);
	}

	public void login(String tag, String username, String password,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws NameNotFoundException {
		post(tag, url(LOGIN_ENDPOINT, Util.getApiKey(context), lang()),
				body("username", username, "password", password), listener, errorListener);
	}

	/**
	 * Logs in with the token the TordeRio app gave.
	 */
	public void loginTordeRio(String tag, String token, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws NameNotFoundException {
		post(tag, url(LOGIN_TORDERIO_ENDPOINT, Util.getApiKey(context), lang()),
				body("token", token), listener, errorListener);
	}

	public void loginFaceBook(String tag, String facebookToken,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws NameNotFoundException {
		post(tag, url(LOGIN_FACEBOOK_ENDPOINT, Util.getApiKey(context), lang()),
				body("token", facebookToken), listener, errorListener);
	}

	public void loginGoogle(String tag, String googleToken,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws NameNotFoundException {
		post(tag, url(LOGIN_GOOGLE_ENDPOINT, Util.getApiKey(context), lang()),
				body("token", googleToken), listener, errorListener);
	}

	public void loginTwitter(String tag, String token, String secret,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws NameNotFoundException {
		post(tag, url(LOGIN_TWITTER_ENDPOINT, Util.getApiKey(context), lang()),
				body("token", token, "secret", secret), listener, errorListener);
	}

	/**
	 * Guest login, identified by this install's device id.
	 */
	public void quickLogin(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws NameNotFoundException {
		post(tag, url(QUICK_LOGIN_ENDPOINT, Util.getApiKey(context), lang()),
				body("deviceId", getDeviceId()), listener, errorListener);
	}

	public void register(String tag, String username, String password, String email,
			String fullName, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws NameNotFoundException {
		post(tag, url(REGISTER_ENDPOINT, Util.getApiKey(context), lang()),
				body("username", username, "password", password, "email", email, "fullname",
						fullName), listener, errorListener);
	}

	/**
	 * Checks the Google token against Google's userinfo.
	 */
	public void requestGoogleAPI(String tag, String googleToken,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, format(GOOGLE_USERINFO_URL, googleToken), listener, errorListener);
	}

	/**
	 * @param json {"username", "password" (optional), "email", "fullname"}
	 */
	public void updateInfo(String tag, String json, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(tag, url(UPDATE_INFO_ENDPOINT, token(), lang()), JSONUtil.createJSONObject(json),
				listener, errorListener);
	}

	/**
	 * Sets the account details of a game SDK user, authenticated by the game SDK's token.
	 */
	public void updateUserInfoGameSDK(String gameSdkToken, String json,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(TAG, url(UPDATE_INFO_GAME_SDK_ENDPOINT, gameSdkToken, lang()),
				JSONUtil.createJSONObject(json), listener, errorListener);
	}

	/**
	 * @param remove 1 also unlinks this device, 0 keeps it
	 */
	public void logout(String tag, int remove, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(tag, url(LOGOUT_ENDPOINT, token(), lang()), body("remove", remove), listener,
				errorListener);
	}

	public void quickLogout(String tag, int remove, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(tag, url(QUICK_LOGOUT_ENDPOINT, token(), lang()), body("remove", remove), listener,
				errorListener);
	}

	// --------------------------------- social -------------------------------------

	public void getUserInfo(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(USER_INFO_ENDPOINT, token(), lang()), listener, errorListener);
	}

	public void getFriendList(int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(TAG, url(FRIEND_LIST_ENDPOINT, token(), lang(), limit, cursor), listener,
				errorListener);
	}

	public void getGameInfo(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(GAME_INFO_ENDPOINT, token(), lang()), listener, errorListener);
	}

	public void getGamePlayers(String tag, int limit, String cursor,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, url(GAME_PLAYERS_ENDPOINT, token(), lang(), limit, cursor), listener,
				errorListener);
	}

	public void getGameClans(String tag, int limit, String cursor,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, url(GAME_CLANS_ENDPOINT, token(), lang(), limit, cursor), listener,
				errorListener);
	}

	/**
	 * @param userIds the invited users' ids, comma separated
	 */
	public void invitePlayGame(String gameId, String userIds, String message,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(TAG, url(INVITE_ENDPOINT, token(), lang()),
				body("gameId", gameId, "userIds", userIds, "message", message), listener,
				errorListener);
	}

	// --------------------------------- leaderboard --------------------------------

	public void getListBoards(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(LEADERBOARDS_ENDPOINT, token(), lang()), listener, errorListener);
	}

	/**
	 * @param period e.g. "month"
	 * @param order "desc" or "asc"
	 */
	public void getBoardOfPlayers(String tag, String leaderboardId, String period, String order,
			int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(BOARD_PLAYERS_ENDPOINT, token(), lang(), leaderboardId, period, order, limit,
				cursor), listener, errorListener);
	}

	public void getBoardOfFriends(String tag, String leaderboardId, String period, String order,
			int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(BOARD_FRIENDS_ENDPOINT, token(), lang(), leaderboardId, period, order, limit,
				cursor), listener, errorListener);
	}

	public void submitScore(String tag, String leaderboardId, float score, long timeMillis,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		post(tag, url(SUBMIT_SCORE_ENDPOINT, token(), lang()),
				body("leaderboardId", leaderboardId, "score", score, "time", timeMillis), listener,
				errorListener);
	}

	// --------------------------------- media --------------------------------------

	/**
	 * @param cursor null or "" for the first page
	 */
	public void getPhoto(String tag, int limit, String cursor,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, url(PHOTO_ENDPOINT, token(), lang(), limit, cursor), listener, errorListener);
	}

	// --------------------------------- chat ---------------------------------------

	public void getRecentChat(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(RECENT_CHAT_ENDPOINT, token(), lang(), cursor), listener, errorListener);
	}

	public void getTopicInfo(String tag, String topicId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(TOPIC_INFO_ENDPOINT, token(), lang(), topicId), listener, errorListener);
	}

	/**
	 * The one-to-one topic with that user.
	 */
	public void getUserChat(String tag, String userId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(USER_CHAT_ENDPOINT, token(), lang(), userId), listener, errorListener);
	}

	public void getAliasChat(String tag, String aliasId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(ALIAS_CHAT_ENDPOINT, token(), lang(), aliasId), listener, errorListener);
	}

	/**
	 * @param read 1 marks the topic read
	 */
	public void getChatHistory(String tag, String topicId, String cursor, String beforeId,
			String afterId, int read, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(CHAT_HISTORY_ENDPOINT, topicId, token(), lang(), cursor, beforeId, afterId,
				read), listener, errorListener);
	}

	public void getListUserInChat(String tag, String topicId, String cursor, int limit,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, url(CHAT_USERS_ENDPOINT, token(), lang(), topicId, cursor, limit), listener,
				errorListener);
	}

	public void getChatPlayers(String tag, int limit, String cursor,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, url(CHAT_PLAYERS_ENDPOINT, token(), lang(), limit, cursor), listener,
				errorListener);
	}

	public void searchPlayerOfGame(String tag, String keyword, int limit, int offset,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, url(SEARCH_PLAYER_ENDPOINT, token(), lang(), keyword, limit, offset), listener,
				errorListener);
	}

	public void getMyStickers(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(MY_STICKERS_ENDPOINT, token(), lang()), listener, errorListener);
	}

	public void getAllStickers(String tag, String stickerId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, url(STICKER_EMOJIS_ENDPOINT, token(), lang(), stickerId), listener,
				errorListener);
	}

	public void detectLanguage(String text, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(TAG, format(GOOGLE_DETECT_URL, googleApiKey(), text), listener, errorListener);
	}

	/**
	 * Translates into the UI language.
	 */
	public void translate(String tag, String text, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, format(GOOGLE_TRANSLATE_URL, googleApiKey(), text, lang()), listener,
				errorListener);
	}

	public void logTranslate(String sourceLang, String targetLang, String sourceText,
			String targetText, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		post(TAG, url(TRANSLATE_LOG_ENDPOINT, token(), lang()),
				body("source", sourceLang, "target", targetLang, "sourceText", sourceText,
						"targetText", targetText), listener, errorListener);
	}

	// --------------------------------- helpers ------------------------------------

	private String token() {
		return pref.getAccessToken();
	}

	private String lang() {
		return pref.getCurrentLanguage();
	}

	private String googleApiKey() {
		return Util.getOptionalMetaData(context, GOOGLE_API_KEY_META);
	}

	/**
	 * This install's id, made once: the guest account's device and the analytics client.
	 */
	private String getDeviceId() {
		String deviceId = pref.getQuickDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString();
			pref.saveQuickDeviceId(deviceId);
		}
		return deviceId;
	}

	/**
	 * Fills the template with the arguments, URL-encoding the strings (null as empty).
	 */
	private static String format(String template, Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null || args[i] instanceof String) {
				args[i] = Uri.encode(args[i] == null ? "" : (String) args[i]);
			}
		}
		return String.format(Locale.US, template, args);
	}

	private static String url(String endpoint, Object... args) {
		return DOMAIN_ENDPOINT + format(endpoint, args);
	}

	/**
	 * A JSON object of the given name, value pairs.
	 */
	private static JSONObject body(Object... namesAndValues) {
		JSONObject body = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				body.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			TordeRioLog.e(e.getMessage());
		}
		return body;
	}

	private void get(String tag, String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		send(tag, new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
	}

	private void post(String tag, String url, JSONObject body,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		send(tag, new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener));
	}

	private void send(String tag, Request<JSONObject> request) {
		request.setTag(tag);
		TordeRioVolley.getRequestQueue().add(request);
	}
}
