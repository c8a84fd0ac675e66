/*
 * Stands in for the Facebook SDK (3.x): the Facebook web dialogs (app requests, feed posts),
 * answered by the stand-in service for the session's user: OK sends, Cancel or Back cancels.
 */
package com.ralbetec.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.facebook.FacebookException;
import com.ralbetec.facebook.FacebookOperationCanceledException;
import com.ralbetec.facebook.Session;

/**
 * Shows a plain dialog with the post's name or the request's message in place of Facebook's web
 * page, answering OK or Cancel locally; a cancel, by button or Back, reaches the listener as
 * FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {

	private static int lastId;

	private WebDialog(Context context, final Session session, final String action, final Bundle params,
			final OnCompleteListener listener) {
		super(context);
		setTitle("Facebook");
		TextView text = new TextView(context);
		text.setText(params.getString(action.equals("feed") ? "name" : "message"));
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				complete(session, action, listener);
			}
		});
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onComplete(null, new FacebookOperationCanceledException("The dialog was cancelled"));
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(ok);
		layout.addView(cancel);
		setContentView(layout);
	}

	/**
	 * A request gets a request id and no recipients (the user has no friends who use the app); a
	 * feed post gets a post id. Either needs an open session.
	 */
	private static void complete(Session session, String action, OnCompleteListener listener) {
		if (session == null || !session.isOpened()) {
			listener.onComplete(null, new FacebookException("An open session is required"));
			return;
		}
		Bundle values = new Bundle();
		// Requests and feed posts share one counter, so the first answer gets id "1" and the next
		// "2", whichever kind each is.
		values.putString(action.equals("feed") ? "post_id" : "request", String.valueOf(++lastId));
		listener.onComplete(values, null);
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static abstract class Builder<T extends Builder<T>> {

		private final Context context;
		private final Session session;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.params = params;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, action, params, listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, session, "apprequests", params);
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			super(context, session, "feed", params);
		}
	}
}
