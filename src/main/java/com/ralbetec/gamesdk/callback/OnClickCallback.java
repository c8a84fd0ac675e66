/*
 * Handles two dialog choices: remove, or update-and-remove with an apk string.
 */
package com.ralbetec.gamesdk.callback;

import android.app.Dialog;

public interface OnClickCallback {

	public void onRemoveClick(Dialog dialog);

	public void onUpdateAndRemoveClick(String apk, Dialog dialog);
}
