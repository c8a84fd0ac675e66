/*
 * Stands in for the Facebook SDK (3.x): who sees what the app posts for the user.
 */
package com.ralbetec.facebook;

public enum SessionDefaultAudience {
	EVERYONE
}
