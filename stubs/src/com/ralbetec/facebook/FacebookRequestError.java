/*
 * Stands in for the Facebook SDK (3.x): why a Graph request failed.
 */
package com.ralbetec.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
