/*
 * Stands in for the Facebook SDK (3.x): what the SDK's log may show.
 */
package com.ralbetec.facebook;

public enum LoggingBehavior {
	/** Session log lines show the access token instead of hiding it. */
	INCLUDE_ACCESS_TOKENS
}
