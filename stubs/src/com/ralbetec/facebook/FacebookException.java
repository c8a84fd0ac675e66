/*
 * Stands in for the Facebook SDK (3.x): its error.
 */
package com.ralbetec.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
