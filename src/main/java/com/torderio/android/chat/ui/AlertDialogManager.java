package com.torderio.android.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain system dialogs of the social SDK. Item dialogs hand the tapped index to the listener.
 */
public class AlertDialogManager {

	/**
	 * The message with a single OK button that closes it.
	 */
	public static void showBasicDialog(Context mContext, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The message with one button labelled buttonText; the listener runs when it is pressed.
	 */
	public static void showBasicDialogWithListener(Context mContext, String message, String buttonText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setPositiveButton(buttonText, listener);
		builder.show();
	}

	public static void showItemsDialog(Context mContext, String[] items, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setItems(items, listener);
		builder.show();
	}

	/**
	 * Options for a message that failed to send: index 0 resends it, index 1 deletes it.
	 */
	public static void showMessageFailOptionsDialog(Context mContext, DialogInterface.OnClickListener listener) {
		showItemsDialog(mContext, new String[] { "Resend", "Delete" }, listener);
	}
}
