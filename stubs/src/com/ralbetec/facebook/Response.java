/*
 * Stands in for the Facebook SDK (3.x): the outcome of a Graph request.
 */
package com.ralbetec.facebook;

public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	/** Null when the request succeeded. */
	public FacebookRequestError getError() {
		return error;
	}
}
