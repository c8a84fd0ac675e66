/*
 * Stores the signed-in user's tokens, profile fields and session flags, plus assorted chat, MQTT
 * and game-SDK values, as key-value pairs in one shared instance. getInstance() creates the object
 * lazily, and init(context) must then be called to create the backing SecurePreferences and its
 * single Editor. Every getter reads from that store, and every setter writes one key and calls
 * apply(). Getters return fixed defaults when a key is absent, mostly an empty string or false.
 * clearLogin() removes the session-related keys together in one apply().
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class TordeRioPreferences {

	/**
	 * These key strings name the stored entries. Several methods further down use literal keys
	 * with other prefixes or none, so a key's string must match exactly between its setter, its
	 * getter and clearLogin().
	 */
	private static final String ACCESS_TOKEN = "com.torderio.android.accessToken";
	private static final String REFRESH_TOKEN = "com.torderio.android.refreshToken";
	private static final String EXPIRE_DATE = "com.torderio.android.expire";
	private static final String USER_ID = "com.torderio.android.userId";
	private static final String NAME = "com.torderio.android.displayName";
	private static final String AVATAR = "com.torderio.android.avatar";
	private static final String EMAIL = "com.torderio.android.email";
	private static final String FULLNAME = "com.torderio.android.fullName";
	private static final String QUICK_DEVICE_ID = "com.torderio.android.quickDeviceId";
	private static final String DEV_ID = "com.torderio.android.devId";
	private static final String GAME_ID = "com.torderio.android.gameId";
	private static final String POINT_UNIT = "com.torderio.android.pointUnit";
	private static final String IS_REMEMBER = "com.torderio.android.isRemember";
	private static final String IS_LOGIN = "com.torderio.android.isLogin";
	private static final String IS_QUICK = "com.torderio.android.isQuick";
	private static final String IS_WELCOME = "com.torderio.android.isWelcome";
	private static final String ENABLE_LOGOUT = "com.torderio.android.enableLogout";
	private static final String GA_ID = "com.torderio.android.gaId";

	/**
	 * Both stay null until init() runs, so any getter or setter called before that throws
	 * NullPointerException.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	/**
	 * Created on the first getInstance() call and returned by every later call.
	 */
	private static TordeRioPreferences defaultInstance;

	public static TordeRioPreferences getInstance() {

		if (defaultInstance == null) {
			defaultInstance = new TordeRioPreferences();
		}

		return defaultInstance;
	}

	/**
	 * Only the first context passed matters. Once pref and editor are set, later calls just return
	 * this, so calling getInstance().init(context) at each use site costs little.
	 */
	public TordeRioPreferences init(Context context) {

		if (pref == null) {
			pref =  new SecurePreferences(context);
		}

		if (editor == null) {
			editor = pref.edit();
		}

		return this;
	}

	/**
	 * apply() updates the in-memory value at once and writes to disk in the background, so a
	 * getter called right after already sees the new value. All setters share this one Editor.
	 */
	public void saveAccessToken(String accessToken) {
		editor.putString(ACCESS_TOKEN, accessToken).apply();
	}

	public String getAccessToken() {
		// An absent key reads as the empty string, and callers cannot tell that apart from a
		// stored empty value.
		return pref.getString(ACCESS_TOKEN, "");
	}

	public void saveRefreshToken(String refreshToken) {
		editor.putString(REFRESH_TOKEN, refreshToken).apply();
	}

	public String getRefreshToken() {
		return pref.getString(REFRESH_TOKEN, "");
	}

	public void saveExpireDate(String expire) {
		editor.putString(EXPIRE_DATE, expire).apply();
	}

	public String getExpireDate() {
		return pref.getString(EXPIRE_DATE, "");
	}

	public void saveUserId(String userId) {
		editor.putString(USER_ID, userId).apply();
	}

	public String getUserId() {
		return pref.getString(USER_ID, "");
	}

	public void saveDisplayName(String name) {
		editor.putString(NAME, name).apply();
	}

	public String getDisplayName() {
		return pref.getString(NAME, "");
	}

	public void saveAvatar(String name) {
		editor.putString(AVATAR, name).apply();
	}

	public String getAvatar() {
		return pref.getString(AVATAR, "");
	}

	public void saveEmail(String email) {
		editor.putString(EMAIL, email).apply();
	}

	public String getEmail() {
		return pref.getString(EMAIL, "");
	}

	public void saveFullName(String fullName) {
		editor.putString(FULLNAME, fullName).apply();
	}

	public String getFullName() {
		return pref.getString(FULLNAME, "");
	}

	public void saveQuickDeviceId(String quickId) {
		editor.putString(QUICK_DEVICE_ID, quickId).apply();
	}

	public String getQuickDeviceId() {
		return pref.getString(QUICK_DEVICE_ID, "");
	}

	public void saveDevId(String devId) {
		editor.putString(DEV_ID, devId).apply();
	}

	public String getDevId() {
		return pref.getString(DEV_ID, "");
	}

	public void saveGameId(String devId) {
		editor.putString(GAME_ID, devId).apply();
	}

	public String getGameId() {
		return pref.getString(GAME_ID, "");
	}

	public void savePointUnit(String pointUnit) {
		editor.putString(POINT_UNIT, pointUnit).apply();
	}

	public String getPointUnit() {
		return pref.getString(POINT_UNIT, "");
	}

	/**
	 * Boolean flags read false when unset, except enableLogout() and isWelcome(), which read true.
	 */
	public void setLogin(boolean login) {
		editor.putBoolean(IS_LOGIN, login).apply();
	}

	public boolean isLogin() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	public void setQuick(boolean quick) {
		editor.putBoolean(IS_QUICK, quick).apply();
	}

	public boolean isQuick() {
		return pref.getBoolean(IS_QUICK, false);
	}

	public void setRemember(boolean isShow) {
		editor.putBoolean(IS_REMEMBER, isShow).apply();
	}

	public boolean isRemember() {
		return pref.getBoolean(IS_REMEMBER, false);
	}

	public void setGaId(String gaId) {
		editor.putString(GA_ID, gaId).apply();
	}

	public String getGaId() {
		return pref.getString(GA_ID, "");
	}

	public void saveEnableLogout(boolean enableLogout) {
		editor.putBoolean(ENABLE_LOGOUT, enableLogout).apply();
	}

	/**
	 * Defaults to true, so logout counts as enabled until false is saved.
	 */
	public boolean enableLogout() {
		return pref.getBoolean(ENABLE_LOGOUT, true);
	}

	public void setWelcome(boolean welcome) {
		editor.putBoolean(IS_WELCOME, welcome).apply();
	}

	/**
	 * Defaults to true. Because clearLogin() removes this key, it reads true again after a logout.
	 */
	public boolean isWelcome() {
		return pref.getBoolean(IS_WELCOME, true);
	}

	/**
	 * Ends the session in a single apply(). It removes both tokens, expiry, profile fields,
	 * login/quick/welcome flags, game-SDK credentials and unread count. Language, device and game
	 * ids, text colour and camera choice are kept.
	 */
	public void clearLogin() {
		editor.remove(ACCESS_TOKEN);
		editor.remove(REFRESH_TOKEN);
		editor.remove(EXPIRE_DATE);
		editor.remove(USER_ID);
		editor.remove(NAME);
		editor.remove(AVATAR);
		editor.remove(EMAIL);
		editor.remove(FULLNAME);

		editor.remove(IS_LOGIN);
		editor.remove(IS_QUICK);
		editor.remove(IS_WELCOME);
		editor.remove(NAME);
		// These literal keys are the same strings used by the game-SDK and unread-count accessors
		// below. Renaming one there without renaming it here leaves that value behind after
		// logout.
		editor.remove("com.torderio.GameSDKAccessToken");
		editor.remove("com.torderio.usernameFromGameSDK");
		editor.remove("com.torderio.emailFromGameSDK");
		editor.remove("com.torderio.shouldUpdatePassword");
		editor.remove("com.torderio.unread");
		// Keys not listed above survive logout. These include the remember flag, GA id,
		// enableLogout, point unit, MQTT retry interval, the FromGameSDK flag, the active, temp
		// and will topics, isSuGranted and lastModified.
		editor.apply();
	}

	public long getMQTTRetryInterval() {
		// Returns 0 when no interval has been stored.
		return pref.getLong("com.torderio.android.MQTTRetryInterval", 0);
	}

	public void setMQTTRetryInterval(long retryInterval) {
		editor.putLong("com.torderio.android.MQTTRetryInterval", retryInterval).apply();
	}

	/**
	 * Uses a bare key with no package prefix, unlike most entries here.
	 */
	public boolean isSuGranted() {
		return pref.getBoolean("isSuGranted", false);
	}

	public void setSuGranted(boolean isSuGranted) {
		editor.putBoolean("isSuGranted", isSuGranted).apply();
	}
	
	public void saveLastModified(String lastModified) {
		editor.putString("lastModified", lastModified).apply();
	}
	
	public String getLastModified() {
		return pref.getString("lastModified", "");
	}



	public String getCurrentLanguage() {
		// Falls back to "en" when no language is stored. TordeRioProgress and WelcomeView pass
		// this value to DaoManager string lookups.
		return pref.getString("com.torderio.lang", "en");
	}

	public void setCurrentLang(String lang) {
		editor.putString("com.torderio.lang", lang).apply();
	}

	/**
	 * saving unread message count to SharedPreferences
     */
	public void saveUnreadMessageCount(int unreadMessageCount) {
		editor.putInt("com.torderio.unread", unreadMessageCount).apply();
	}

	/**
	 * get unread messages count
     */
	public int getUnreadMessageCount() {
		// Reads 0 when unset, which is also what it reads after clearLogin() removes the key.
		return pref.getInt("com.torderio.unread", 0);
	}

	public void saveRequireUpdatePassword(boolean requireUpdatePassword) {
		editor.putBoolean("com.torderio.shouldUpdatePassword", requireUpdatePassword).apply();
	}

	public boolean getRequireUpdatePassword() {
		return pref.getBoolean("com.torderio.shouldUpdatePassword", false);
	}

	public void saveEmailFromGameSDK(String email) {
		editor.putString("com.torderio.emailFromGameSDK", email).apply();
	}

	public String getEmailFromGameSDK() {
		return pref.getString("com.torderio.emailFromGameSDK", "");
	}

	public void saveUserNameFromSDK(String username) {
		editor.putString("com.torderio.usernameFromGameSDK", username).apply();
	}

	public String getUserNameFromGameSDK() {
		return pref.getString("com.torderio.usernameFromGameSDK", "");
	}

	public void saveGameSDKAccessToken(String token) {
		editor.putString("com.torderio.GameSDKAccessToken", token).apply();
	}

	public String getGameSDKAccessToken() {
		return pref.getString("com.torderio.GameSDKAccessToken", "");
	}

	public void setFromGameSDK(boolean fromGameSDK) {
		editor.putBoolean("com.torderio.FromGameSDK", fromGameSDK).apply();
	}

	public boolean getFromGameSDK() {
		return pref.getBoolean("com.torderio.FromGameSDK", false);
	}

	public void saveTordeRioAppUserId(String tordeRioUserId) {
		// Stored under a different prefix from USER_ID, so this id and getUserId() are separate
		// values, and clearLogin() does not remove this one.
		editor.putString("com.ralbetec.torderio.userId", tordeRioUserId).apply();
	}

	public String getTordeRioAppUserId() {
		return pref.getString("com.ralbetec.torderio.userId", "");
	}

	/**
	 * synchronized locks this instance, so it only excludes concurrent calls to the other
	 * synchronized methods, getCurrentActiveTopic() and setMqttWillTopic().
	 */
	public synchronized void setCurrentActiveTopic(String topicId) {
		editor.putString("activeTopic", topicId).apply();
	}

	public synchronized String getCurrentActiveTopic() {
		return pref.getString("activeTopic", "");
	}

	/**
	 * Writes the same key as NAME, so it has the same effect as saveDisplayName().
	 */
	public void setDisplayName(String name) {
		editor.putString("com.torderio.android.displayName", name).apply();
	}

	public String getTextColor() {
		// Defaults to "black" when no colour is stored.
		return pref.getString("com.torderio.android.chat.textColor", "black");
	}

	public void saveTextColor(String colorCode) {
		editor.putString("com.torderio.android.chat.textColor", colorCode).apply();
	}

	public boolean isUseFrontCamera() {
		// Defaults to true, so the front camera is chosen until false is saved.
		return pref.getBoolean("com.torderio.android.chat.frontCamera", true);
	}

	public void setUseFrontCamera(boolean isFrontCamera) {
		editor.putBoolean("com.torderio.android.chat.frontCamera", isFrontCamera).apply();
	}

	public void saveTempTopicId(String topicId) {
		editor.putString("tempTopicId", topicId).apply();
	}

	public String getTempTopicId() {
		return pref.getString("tempTopicId", "");
	}

	public synchronized void setMqttWillTopic(String topicName) {
		editor.putString("mqttWillTopic", topicName).apply();
	}

	public String getMqttWillTopic() {
		return pref.getString("mqttWillTopic", "");
	}
}
