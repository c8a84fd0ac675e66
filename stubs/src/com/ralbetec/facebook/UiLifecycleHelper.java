/*
 * Stands in for the Facebook SDK (3.x): ties the active Session and the Facebook dialogs to an
 * activity's life cycle.
 */
package com.ralbetec.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralbetec.facebook.widget.FacebookDialog;
import com.ralbetec.support.v4.content.LocalBroadcastManager;

/**
 * While the activity is resumed its callback hears the active session, following it when another
 * session becomes active.
 */
public class UiLifecycleHelper {

	private static final String SAVED_PENDING_CALL = "com.ralbetec.facebook.UiLifecycleHelper.pendingCall";

	private final Activity activity;
	private final Session.StatusCallback callback;
	private final LocalBroadcastManager broadcastManager;
	private Session watched;
	private boolean resumed;
	private FacebookDialog.PendingCall pendingCall;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (resumed) {
				watch(Session.getActiveSession());
			}
		}
	};

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
		broadcastManager = LocalBroadcastManager.getInstance(activity);
	}

	/**
	 * Makes the active session (restored from savedInstanceState if there is one, else new) and
	 * the pending dialog call that were saved.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = null;
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, callback, savedInstanceState);
			}
			Session.setActiveSession(session != null ? session : new Session(activity));
		}
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PENDING_CALL)) {
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(SAVED_PENDING_CALL));
		}
		broadcastManager.registerReceiver(receiver, new IntentFilter(Session.ACTION_ACTIVE_SESSION_SET));
	}

	/**
	 * Attaches the callback and opens a session that has a cached token.
	 */
	public void onResume() {
		resumed = true;
		Session session = Session.getActiveSession();
		watch(session);
		if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(null);
		}
	}

	public void onPause() {
		resumed = false;
		watch(null);
	}

	public void onDestroy() {
		broadcastManager.unregisterReceiver(receiver);
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
		if (pendingCall != null) {
			outState.putInt(SAVED_PENDING_CALL, pendingCall.getRequestCode());
		}
	}

	/**
	 * Passes the result to the active session (a login) or, for the pending dialog call, to
	 * dialogCallback: onComplete when the dialog finished, onError when it was cancelled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		if (pendingCall != null && requestCode == pendingCall.getRequestCode()) {
			FacebookDialog.PendingCall call = pendingCall;
			pendingCall = null;
			Bundle results = data != null ? data.getExtras() : null;
			if (resultCode == Activity.RESULT_OK) {
				dialogCallback.onComplete(call, results);
			} else {
				dialogCallback.onError(call, new FacebookOperationCanceledException("The dialog was cancelled"), results);
			}
		}
	}

	/**
	 * Remembers a dialog call started with FacebookDialog.present, whose result onActivityResult
	 * will take.
	 */
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	private void watch(Session session) {
		if (watched != null) {
			watched.removeCallback(callback);
		}
		watched = session;
		if (session != null) {
			session.addCallback(callback);
		}
	}
}
