/*
 * Shows a cancelable progress dialog as soon as it is constructed, with either a localized
 * "loading" message or a caller-supplied text, and lets the caller dismiss it.
 */
package com.torderio.android.core.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;

public final class TordeRioProgress {
    private ProgressDialog progress;
    public TordeRioProgress (Context context) {
        progress = new ProgressDialog(context);
        String lang = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
        // ProgressDialog.show() builds and displays a new dialog, so the dialog is already on
        // screen when the constructor returns. The message is looked up by the key "loading" in
        // the stored language.
        progress = ProgressDialog.show(context, "", DaoManager.getInstance(context).getStringByKey("loading", lang));
        // The back key can cancel it, but taps outside the dialog do not.
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
    }
    public TordeRioProgress (Context context, String title) {
        progress = new ProgressDialog(context);
        progress = ProgressDialog.show(context, "", title);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
    }
    public void show() {
        progress.show();
    }
    public void dismiss() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            // Once this is null, show() or setCancelable() throws NullPointerException, so a new
            // instance is needed to show progress again.
            progress = null;
        }
    }
    public void setCancelable(boolean bl) {
        progress.setCancelable(bl);
    }
}
