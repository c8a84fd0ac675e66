package com.ralbetec.gamesdk.commons;

import android.content.Context;
import android.widget.Toast;

import com.ralbetec.gamesdk.R;

/**
 * Shows errors as short toasts.
 */
public class ErrorNotifier {

	public static void showToastError(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes either a string resource id of this app (package id 0x7f), shown as is, or a server
	 * error code (-1 when the reply had none), shown as the numbered error message.
	 */
	public static void showToastError(Context context, int error) {
		String message;
		if ((error >>> 24) == 0x7f) {
			message = context.getString(error);
		} else {
			message = String.format(context.getString(R.string.com_ralbetec_error_message), error);
		}
		showToastError(context, message);
	}
}
