/*
 * Stands in for the Facebook SDK (3.x): the states of a Session.
 */
package com.ralbetec.facebook;

public enum SessionState {
	/** New, with no token. */
	CREATED,
	/** New, with a token loaded from the cache; opening it needs no login. */
	CREATED_TOKEN_LOADED,
	/** Waiting for the login screen's result. */
	OPENING,
	OPENED,
	/** Opened, and its token was replaced after a request for more permissions. */
	OPENED_TOKEN_UPDATED,
	/** The login was cancelled. */
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
