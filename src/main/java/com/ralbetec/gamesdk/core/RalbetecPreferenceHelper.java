/*
 * Persists SDK state as key/value pairs: session tokens and user identity, API keys, client
 * credentials, language, country, payment configuration JSON, update-prompt flags, social login
 * tokens and per-payment purchase tokens. A single lazily created instance holds one
 * SharedPreferences backed by SecurePreferences and one Editor that every setter reuses.
 * init(Context) must run before any other method, because every getter and setter dereferences
 * those two fields. Each setter commits immediately, and every method except getInstance and init
 * is synchronized on the instance.
 */
package com.ralbetec.gamesdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralbetec.gamesdk.model.RalbetecSession;

/**
 * Lint expects edit() to be followed by a commit in the same method. Here the editor is kept in a
 * field and committed by each setter instead.
 */
@SuppressLint("CommitPrefEdits")
public class RalbetecPreferenceHelper {
	private static RalbetecPreferenceHelper defaultInstance;
	private SharedPreferences.Editor editor;
	private SharedPreferences preference;
	
	/**
	 * The unsynchronized test skips locking once the instance exists. The second test inside the
	 * lock stops two threads that both saw null from creating two instances.
	 */
	public static RalbetecPreferenceHelper getInstance() {
		if (defaultInstance == null) {
			synchronized(RalbetecPreferenceHelper.class) {
				if (defaultInstance == null) {
					defaultInstance = new RalbetecPreferenceHelper();
				}
			}
		}
		return defaultInstance;
	}
	
	/**
	 * Only the first call creates the store and editor; later calls keep them and ignore their
	 * context. Returns this so calls can be chained, as in
	 * getInstance().init(context).getUserId().
	 */
	public RalbetecPreferenceHelper init(Context context) {
		if (preference == null) {
			preference = new SecurePreferences(context);
		}
		
		if (editor == null) {
			// One editor is reused for every write. Because each setter commits right after its
			// puts, nothing stays pending between calls.
			editor = preference.edit();
		}
		return this;
	}

	/**
	 * Check whether the user logged in via twitter or not
	 */
	public synchronized boolean isTwitterLoggedIn() {
		return preference.getBoolean("com.ralbetec.twitter.islogin", false);
	}
	
	/**
	 * Indicates that the user is already login via twitter or not
	 * @param login
	 */
	public synchronized void setTwitterLogin(boolean login) {
		editor.putBoolean("com.ralbetec.twitter.islogin", login);
		editor.commit();
	}

	/**
	 * Saves device info
	 * @param infoJSON
	 */
	public synchronized void saveUserDeviceInfo(String infoJSON) {
		editor.putString("com.ralbetec.gamesdk.user", infoJSON);
		editor.commit();
	}
	
	/**
	 * Gets the saved device info
	 * @return infoJSON
	 */
	public synchronized String getSavedUser() {
		// Returns an empty string, not null, when no user info has been saved.
		return preference.getString("com.ralbetec.gamesdk.user", "");
	}
	
	/**
	 * True only after saveSession has run, and false again after clear. The tokens themselves are
	 * not checked.
	 */
	public synchronized boolean isUserLogin() {
		return preference.getBoolean("com.ralbetec.gamesdk.pref.login", false);
	}
	
	/**
	 * Writes all six session fields and raises the login flag in a single commit, so the flag and
	 * the tokens change together. A null session throws NullPointerException at the first put,
	 * before anything is committed.
	 */
	public synchronized void saveSession(RalbetecSession session) {
		editor.putString("com.ralbetec.gamesdk.pref.accesstoken", session.accessToken);
		editor.putString("com.ralbetec.gamesdk.pref.reftoken", session.refreshToken);
		editor.putString("com.ralbetec.gamesdk.pref.expire", session.expireDate);
		editor.putString("com.ralbetec.gamesdk.pref.userid", session.userId);
		editor.putString("com.ralbetec.gamesdk.pref.username", session.username);
		editor.putString("com.ralbetec.sdk.logintype", session.loginType);
		editor.putBoolean("com.ralbetec.gamesdk.pref.login", true);
		editor.commit();
	}
	
	/**
	 * Always builds a new session, even when nobody is logged in, and any missing field comes back
	 * as an empty string. isUserLogin, not a null test, tells whether a session exists.
	 */
	public synchronized RalbetecSession getSession(){
		RalbetecSession session = new RalbetecSession();
		session.accessToken = preference.getString("com.ralbetec.gamesdk.pref.accesstoken", "");
		session.refreshToken = preference.getString("com.ralbetec.gamesdk.pref.reftoken", "");
		session.expireDate = preference.getString("com.ralbetec.gamesdk.pref.expire", "");
		session.userId = preference.getString("com.ralbetec.gamesdk.pref.userid", "");
		session.username = preference.getString("com.ralbetec.gamesdk.pref.username", "");
		session.loginType = preference.getString("com.ralbetec.sdk.logintype", "");
		return session;
	}
	
	/**
	 * Blanks the same six session keys with empty strings instead of removing them, and lowers the
	 * login flag. API keys, client credentials, social tokens and all other keys are left
	 * unchanged.
	 */
	public synchronized void clear() {
		editor.putString("com.ralbetec.gamesdk.pref.accesstoken", "");
		editor.putString("com.ralbetec.gamesdk.pref.reftoken", "");
		editor.putString("com.ralbetec.gamesdk.pref.expire", "");
		editor.putString("com.ralbetec.gamesdk.pref.userid", "");
		editor.putString("com.ralbetec.gamesdk.pref.username", "");
		editor.putString("com.ralbetec.sdk.logintype", "");
		editor.putBoolean("com.ralbetec.gamesdk.pref.login", false);
		editor.commit();
	}
	
	public synchronized String getAccessToken(){
		return preference.getString("com.ralbetec.gamesdk.pref.accesstoken", "");
	}
	
	public synchronized String getExpireDate(){
		return preference.getString("com.ralbetec.gamesdk.pref.expire", "");
	}
	
	public synchronized String getUserId(){
		return preference.getString("com.ralbetec.gamesdk.pref.userid", "");
	}
	
	public synchronized String getUserName(){
		return preference.getString("com.ralbetec.gamesdk.pref.username", "");
	}
	
	public synchronized String getLoginType(){
		return preference.getString("com.ralbetec.sdk.logintype", "");
	}
	
	public synchronized void saveUsername(String username) {
		editor.putString("com.ralbetec.gamesdk.pref.username", username);
		editor.commit();
	}
	
	public synchronized void saveApiKey(String pub_api_key) {
		editor.putString("com.ralbetec.gamesdk.pref.apikey", pub_api_key);
		editor.commit();
	}
	
	public synchronized void saveSandboxApiKey(String sb_api_key) {
		editor.putString("com.ralbetec.gamesdk.pref.sb_apikey", sb_api_key);
		editor.commit();
	}
	
	public synchronized String getApiKey() {
		return preference.getString("com.ralbetec.gamesdk.pref.apikey", "");
	}
	
	public synchronized String getSandboxApiKey() {
		return preference.getString("com.ralbetec.gamesdk.pref.sb_apikey", "");
	}
	
	/**
	 * Saves a device language 
	 * @param lang
	 */
	public synchronized void setLang(String lang) {
		editor.putString("com.ralbetec.gamesdk.lang", lang);
		editor.commit();
	}
	
	
	/**
	 * 
	 * Gets a device language
	 * @return lang
	 */
	public synchronized String getLang() {
		// Defaults to en when no language has been saved. This key is separate from the one
		// saveLanguageConfig writes.
		return preference.getString("com.ralbetec.gamesdk.lang", "en");
	}

	/**
	 * Save today date
	 * @param date
	 */
	public synchronized void saveTodayDate(String date) {
		editor.putString("com.ralbetec.gamesdk.date", date);
		editor.commit();
	}
	
	/**
	 * The argument is only the fallback returned when no date has been saved; it is never stored
	 * or compared.
	 */
	public synchronized String getSavedDate(String date) {
		return preference.getString("com.ralbetec.gamesdk.date", date);
	}
	
	
	/**
	 * Save is shown update today or not
	 * @param isShow
	 */
	public synchronized void saveIsShownUpdate(boolean isShow) {
		editor.putBoolean("com.ralbetec.gamesdk.showUpdate", isShow);
		editor.commit();
	}
	
	/**
	 * Return true if showing update, otherwise false
	 */
	public synchronized boolean isShowUpdateToday() {
		return preference.getBoolean("com.ralbetec.gamesdk.showUpdate", false);
	}
	
	public synchronized void saveNeverShowUpdate(boolean isNever) {
		editor.putBoolean("com.ralbetec.gamesdk.neverShowUpdate", isNever);
		editor.commit();
	}
	
	public synchronized boolean isNeverShowUpdate() {
		return preference.getBoolean("com.ralbetec.gamesdk.neverShowUpdate", false);
	}
	
	public synchronized void saveCountryCode(String countryCode) {
		editor.putString("com.ralbetec.gamesdk.countrycode", countryCode);
		editor.commit();
	}
	
	public synchronized String getCountryCode() {
		// Defaults to vn when nothing has been saved.
		return preference.getString("com.ralbetec.gamesdk.countrycode", "vn");
	}
	
	public synchronized void saveGaId(String gaId) {
		editor.putString("com.ralbetec.gamesdk.gaid", gaId);
		editor.commit();
	}
	
	public synchronized String getGaId() {
		return preference.getString("com.ralbetec.gamesdk.gaid", "");
	}
	
	
	public synchronized void saveAllowedPaymentMethod(String paymentMethod) {
		editor.putString("com.ralbetec.gamesdk.allowed.payment", paymentMethod);
		editor.commit();
	}
	
	public synchronized String getAllowedPaymentMethod() {
		return preference.getString("com.ralbetec.gamesdk.allowed.payment", "");
	}
	
	public synchronized void saveState(String state) {
		editor.putString("com.ralbetec.gamesdk.state", state);
		editor.commit();
	}
	
	
	public synchronized String getState() {
		return preference.getString("com.ralbetec.gamesdk.state", "");
	}
	
	public synchronized void setEnableLogging(boolean isEnableLogging) {
		editor.putBoolean("com.ralbetec.gamesdk.enablelog", isEnableLogging);
		editor.commit();
	}
	
	
	public synchronized boolean isEnableLogging() {
		return preference.getBoolean("com.ralbetec.gamesdk.enablelog", false);
	}
	
	public synchronized void saveDeviceId(String did) {
		editor.putString("com.ralbetec.gamesdk.did", did);
		editor.commit();
	}
	
	public synchronized String getDeviceId() {
		return preference.getString("com.ralbetec.gamesdk.did", "");
	}
	
	public synchronized void setLoginFacebookType(int loginType) {
		editor.putInt("com.ralbetec.gamesdk.fbtype", loginType);
		editor.commit();
	}
	
	public synchronized int getLoginFacebookType() {
		// Falls back to RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE when no type has been stored.
		return preference.getInt("com.ralbetec.gamesdk.fbtype", RalbetecGameSDK.LOGIN_FACEBOOK_NATIVE);
	}
	
	public synchronized void setClientId(String clientId) {
		editor.putString("com.ralbetec.gamesdk.clientid", clientId);
		editor.commit();
	}
	
	public synchronized String getClientId() {
		return preference.getString("com.ralbetec.gamesdk.clientid", "");
	}
	
	public synchronized void setClientSecret(String clientSecret) {
		editor.putString("com.ralbetec.gamesdk.clientsecret", clientSecret);
		editor.commit();
	}
	
	public synchronized String getClientSecret() {
		return preference.getString("com.ralbetec.gamesdk.clientsecret", "");
	}

	/**
	 * Payment config and payment methods use two different keys, so saving one does not replace
	 * the other.
	 */
	public synchronized void savePaymentConfig(String methodsJson) {
		editor.putString("com.ralbetec.gamesdk.payment.config", methodsJson);
		editor.commit();
	}
	
	public synchronized void savePaymentMethods(String methodsJson) {
		editor.putString("com.ralbetec.gamesdk.payment.methods", methodsJson);
		editor.commit();
	}
	
	public synchronized String getPaymentMethods() {
		return preference.getString("com.ralbetec.gamesdk.payment.methods", "");
	}
	
	public synchronized String getPaymentConfig() {
		return preference.getString("com.ralbetec.gamesdk.payment.config", "");
	}

	public synchronized void saveLanguageConfig(String methodsJson) {
		// Stored under a payment-prefixed key, separate from the device language written by
		// setLang.
		editor.putString("com.ralbetec.gamesdk.payment.lang", methodsJson);
		editor.commit();
	}
	
	public synchronized String getLanguageConfig() {
		return preference.getString("com.ralbetec.gamesdk.payment.lang", "");
	}
	
	
	public synchronized void saveDomain(String domain) {
		editor.putString("com.ralbetec.gamesdk.payment.domain", domain);
		editor.commit();
	}
	
	public synchronized String getDomain() {
		// Returns the built-in default host until saveDomain stores another one.
		return preference.getString("com.ralbetec.gamesdk.payment.domain", "api.ralbetec.com");
	}
	
	public synchronized void savePirateId(String pirateId) {
		editor.putString("com.ralbetec.gamesdk.payment.pirateId", pirateId);
		editor.commit();
	}
	
	public synchronized String getPirateId() {
		return preference.getString("com.ralbetec.gamesdk.payment.pirateId", "");
	}

	public synchronized void saveFacebookToken(String accessToken) {
		editor.putString("com.ralbetec.gamesdk.fbtoken", accessToken);
		editor.commit();
	}
	
	public synchronized String getFacebookToken() {
		return preference.getString("com.ralbetec.gamesdk.fbtoken", "");
	}
	
	public synchronized void saveGoogleToken(String accessToken) {
		editor.putString("com.ralbetec.gamesdk.googletoken", accessToken);
		editor.commit();
	}
	
	public synchronized String getGoogleToken() {
		return preference.getString("com.ralbetec.gamesdk.googletoken", "");
	}
	
	public synchronized void setNoticeUrl(String noticeUrl) {
		editor.putString("com.ralbetec.gamesdk.noticeurl", noticeUrl);
		editor.commit();
	}
	
	public synchronized String getNoticeUrl() {
		return preference.getString("com.ralbetec.gamesdk.noticeurl", "");
	}
	
	public synchronized void savePurchaseToken(String paymentUUID, String token) {
		// The payment UUID itself is the key, with no prefix, in the same store as every fixed key
		// above. One token is kept per UUID, and a later save for the same UUID overwrites it.
		editor.putString(paymentUUID, token).commit();
	}
	
	public synchronized String getPurchaseToken(String paymentUUID) {
		// Returns an empty string when no token has been saved for this UUID.
		return preference.getString(paymentUUID, "");
	}
}
