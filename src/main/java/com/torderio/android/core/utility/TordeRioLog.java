/*
 * Wraps android.util.Log so that every level (debug, error, info, wtf, verbose and warning) can be
 * switched off by one static flag. Each level has two forms: one logs under the fixed tag, and the
 * other uses the simple class name of the passed Context as the tag.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.util.Log;

public final class TordeRioLog {
	private static final String TAG = "TordeRioLog";
	/**
	 * This is not final, and this class has no setter for it, so it stays true unless changed
	 * here. When it is false, every method below returns without logging.
	 */
	private static boolean LOG = true;
	
	/*-------------------------DEBUG-------------------------*/
	public static void d(String msg) {
		if (LOG) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * The Context is used only for its class name, so it must be non-null or getClass() throws
	 * NullPointerException.
	 */
	public static void d(Context context, String msg) {
		if (LOG) {
			Log.d(context.getClass().getSimpleName(), msg);
		}
	}

	/*-------------------------ERROR-------------------------*/
	public static void e(String msg) {
		if (LOG) {
			Log.e(TAG, msg);
		}
	}

	public static void e(Context context, String msg) {
		if (LOG) {
			Log.e(context.getClass().getSimpleName(), msg);
		}
	}

	/*-------------------------INFO-------------------------*/
	public static void i(String msg) {
		if (LOG) {
			Log.i(TAG, msg);
		}
	}

	public static void i(Context context, String msg) {
		if (LOG) {
			Log.i(context.getClass().getSimpleName(), msg);
		}
	}

	/*-------------------------WTF-------------------------*/
	public static void wtf(String msg) {
		if (LOG) {
			Log.wtf(TAG, msg);
		}
	}

	public static void wtf(Context context, String msg) {
		if (LOG) {
			Log.wtf(context.getClass().getSimpleName(), msg);
		}
	}

	/*-------------------------VERBOSE-------------------------*/
	public static void v(String msg) {
		if (LOG) {
			Log.v(TAG, msg);
		}
	}

	public static void v(Context context, String msg) {
		if (LOG) {
			Log.v(context.getClass().getSimpleName(), msg);
		}
	}

	/*-------------------------WARNING-------------------------*/
	public static void w(String msg) {
		if (LOG) {
			Log.w(TAG, msg);
		}
	}

	public static void w(Context context, String msg) {
		if (LOG) {
			Log.w(context.getClass().getSimpleName(), msg);
		}
	}
}
