/*
 * Gives the device's SDK level, read once at class load, for version checks.
 */
package com.torderio.android.core.utility;

public class Constants {
	public static final int API = android.os.Build.VERSION.SDK_INT;
}
