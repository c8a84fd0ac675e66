/*
 * Stands in for the Facebook SDK (3.x): Graph API requests, answered from the session's local
 * state. The stand-in service knows one user, so the user has no friends who use the app.
 */
package com.ralbetec.facebook;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralbetec.facebook.model.GraphUser;

public class Request {

	private final Session session;
	private final GraphUserCallback userCallback;
	private final GraphUserListCallback userListCallback;
	private Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
		this.session = session;
		this.userCallback = userCallback;
		this.userListCallback = userListCallback;
	}

	/** /me: the signed-in user. */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	/** /me/friends: the user's friends who use the app. */
	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	/**
	 * "fields" (comma separated) limits the user fields answered; id and name always come.
	 */
	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Answers on the main thread; fails unless the session is open.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean open = session != null && session.isOpened();
				Response response = new Response(open ? null : new FacebookRequestError("An open session is required"));
				if (userCallback != null) {
					userCallback.onCompleted(open ? me() : null, response);
				} else {
					userListCallback.onCompleted(open ? new ArrayList<GraphUser>() : null, response);
				}
			}
		});
	}

	private GraphUser me() {
		String fields = parameters.getString("fields");
		boolean withLink = fields == null || fields.contains("link");
		return new GraphUser(session.getUserId(), session.getUserName(),
				withLink ? "https://www.facebook.com/" + session.getUserId() : null);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
