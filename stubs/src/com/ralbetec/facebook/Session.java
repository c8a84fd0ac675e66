/*
 * Stands in for the Facebook SDK (3.x): the user's Facebook login. Opening a session shows the
 * stand-in LoginActivity, which signs in the one local user; the session opens from its result
 * and caches the token, so a later Session starts with it (CREATED_TOKEN_LOADED).
 */
package com.ralbetec.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.content.LocalBroadcastManager;

public class Session {

	static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	static final String ACTION_ACTIVE_SESSION_SET = "com.ralbetec.facebook.ACTIVE_SESSION_SET";
	// keys of the token info, as the login screen returns it and the token cache keeps it
	static final String TOKEN = "access_token";
	static final String PERMISSIONS = "permissions";
	static final String USER_ID = "user_id";
	static final String USER_NAME = "user_name";
	private static final String SAVED_SESSION = "com.ralbetec.facebook.Session";
	private static final String SAVED_STATE = "state";
	private static final String SAVED_TOKEN_INFO = "token_info";
	private static final String SAVED_PENDING = "pending";
	private static final String TAG = "Session";

	private static Session activeSession;

	private final Context context;
	private final TokenCachingStrategy tokenCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private Bundle tokenInfo;
	// a login screen was started and its result has not come back yet
	private boolean pending;

	public Session(Context context) {
		this(context, null);
	}

	private Session(Context context, TokenCachingStrategy cachingStrategy) {
		this.context = context.getApplicationContext();
		tokenCache = cachingStrategy != null ? cachingStrategy : new TokenCachingStrategy(context);
		tokenInfo = tokenCache.load();
		state = tokenInfo != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Makes session the active one; UiLifecycleHelpers move their callbacks to it.
	 */
	public static void setActiveSession(Session session) {
		activeSession = session;
		LocalBroadcastManager.getInstance(session.context).sendBroadcast(new Intent(ACTION_ACTIVE_SESSION_SET));
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, new OpenRequest(activity).setCallback(callback));
	}

	public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI,
			StatusCallback callback) {
		return openActiveSession(context, allowLoginUI, new OpenRequest(fragment).setCallback(callback));
	}

	/**
	 * Makes a new session active and opens it, from the cached token or else, if allowLoginUI,
	 * through the login screen. Returns null, changing nothing, when neither is possible.
	 */
	private static Session openActiveSession(Context context, boolean allowLoginUI, OpenRequest request) {
		Session session = new Session(context);
		if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI) {
			return null;
		}
		setActiveSession(session);
		session.openForRead(request);
		return session;
	}

	/**
	 * Rebuilds a session that saveSession put in bundle, or returns null if it holds none.
	 */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		Bundle saved = bundle.getBundle(SAVED_SESSION);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context, cachingStrategy);
		session.state = SessionState.valueOf(saved.getString(SAVED_STATE));
		session.tokenInfo = saved.getBundle(SAVED_TOKEN_INFO);
		session.pending = saved.getBoolean(SAVED_PENDING);
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		Bundle saved = new Bundle();
		saved.putString(SAVED_STATE, session.state.name());
		saved.putBundle(SAVED_TOKEN_INFO, session.tokenInfo);
		saved.putBoolean(SAVED_PENDING, session.pending);
		bundle.putBundle(SAVED_SESSION, saved);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return tokenInfo != null ? tokenInfo.getString(TOKEN) : null;
	}

	public List<String> getPermissions() {
		return tokenInfo != null ? Collections.unmodifiableList(tokenInfo.getStringArrayList(PERMISSIONS))
				: Collections.<String>emptyList();
	}

	String getUserId() {
		return tokenInfo.getString(USER_ID);
	}

	String getUserName() {
		return tokenInfo.getString(USER_NAME);
	}

	/**
	 * Callbacks are told of every state change, on the main thread; adding one twice keeps one.
	 */
	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Opens the session at once with a cached token; otherwise shows the login screen from the
	 * request's fragment or activity, whose result must be passed to onActivityResult.
	 */
	public void openForRead(OpenRequest request) {
		if (request != null) {
			addCallback(request.callback);
		}
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			changeState(SessionState.OPENED, null);
		} else if (state == SessionState.CREATED || state == SessionState.OPENING) {
			changeState(SessionState.OPENING, null);
			startLogin(request, request.permissions);
		} else {
			throw new UnsupportedOperationException("Cannot call openForRead on a session in state " + state);
		}
	}

	/**
	 * Shows the login screen again, asking for the permissions held plus the new ones.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		List<String> permissions = new ArrayList<String>(getPermissions());
		permissions.addAll(request.permissions);
		startLogin(request, permissions);
	}

	private void startLogin(AuthorizationRequest request, List<String> permissions) {
		pending = true;
		Intent intent = new Intent(context, LoginActivity.class)
				.putStringArrayListExtra(PERMISSIONS, new ArrayList<String>(permissions));
		if (request.defaultAudience != null) {
			intent.putExtra(LoginActivity.DEFAULT_AUDIENCE, request.defaultAudience.name());
		}
		if (request.fragment != null) {
			request.fragment.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		} else {
			request.activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		}
	}

	/**
	 * Takes the login screen's result: the session opens (or gets its new token), or, if the user
	 * cancelled, the login fails. Returns false for a result that is not the login screen's.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || !pending) {
			return false;
		}
		pending = false;
		if (resultCode == Activity.RESULT_OK) {
			tokenInfo = data.getExtras();
			tokenCache.save(tokenInfo);
			changeState(state == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
		} else {
			changeState(state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : state,
					new FacebookOperationCanceledException("The login was cancelled"));
		}
		return true;
	}

	/**
	 * Closes the session and forgets its token, the cached one too.
	 */
	public void closeAndClearTokenInformation() {
		tokenCache.clear();
		tokenInfo = null;
		pending = false;
		if (!state.isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		Log.d(TAG, "state " + newState + ", token " + (Settings.isLoggingBehaviorEnabled(
				LoggingBehavior.INCLUDE_ACCESS_TOKENS) ? getAccessToken() : "ACCESS_TOKEN_REMOVED"));
		// as in the SDK, the callbacks told are those added by the time the change is told (an
		// activity resumed after a login result hears it)
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Where the login screen is started from, and what it asks for.
	 */
	static class AuthorizationRequest {

		final Activity activity;
		final Fragment fragment;
		List<String> permissions = Collections.emptyList();
		SessionDefaultAudience defaultAudience;
		StatusCallback callback;

		AuthorizationRequest(Activity activity, Fragment fragment) {
			this.activity = activity;
			this.fragment = fragment;
		}
	}

	public static final class OpenRequest extends AuthorizationRequest {

		public OpenRequest(Activity activity) {
			super(activity, null);
		}

		public OpenRequest(Fragment fragment) {
			super(null, fragment);
		}

		public OpenRequest setPermissions(String... permissions) {
			return setPermissions(Arrays.asList(permissions));
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			this.defaultAudience = defaultAudience;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest extends AuthorizationRequest {

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity, null);
			this.permissions = permissions;
		}
	}
}
