/*
 * Stands in for the Facebook SDK (3.x): the user cancelled a login or a dialog.
 */
package com.ralbetec.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
