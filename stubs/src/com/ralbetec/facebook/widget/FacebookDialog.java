/*
 * Stands in for the Facebook SDK (3.x): the share and message dialogs of the Facebook apps. They
 * can be shown only when an installed app answers the platform intent; otherwise callers fall
 * back to WebDialog.
 */
package com.ralbetec.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {

	private static final String ACTION_PLATFORM = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static final String EXTRA_METHOD = "method";
	private static final int DIALOG_REQUEST_CODE = 0xfacf;

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return canPresent(context, platformIntent("share"));
	}

	private static Intent platformIntent(String method) {
		return new Intent(ACTION_PLATFORM).putExtra(EXTRA_METHOD, method);
	}

	private static boolean canPresent(Context context, Intent intent) {
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}

	/**
	 * Starts the app's dialog; its result goes to the activity's onActivityResult, where
	 * UiLifecycleHelper matches it to the returned call.
	 */
	public PendingCall present() {
		activity.startActivityForResult(intent, DIALOG_REQUEST_CODE);
		return new PendingCall(DIALOG_REQUEST_CODE);
	}

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {

		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	/**
	 * The link post to share or send: link, name, caption, description, picture.
	 */
	public static abstract class Builder<T extends Builder<T>> {

		private final Activity activity;
		private final Intent intent;

		Builder(Activity activity, String method) {
			this.activity = activity;
			intent = platformIntent(method);
		}

		@SuppressWarnings("unchecked")
		private T put(String key, String value) {
			intent.putExtra(key, value);
			return (T) this;
		}

		public T setLink(String link) {
			return put("link", link);
		}

		public T setName(String name) {
			return put("name", name);
		}

		public T setCaption(String caption) {
			return put("caption", caption);
		}

		public T setDescription(String description) {
			return put("description", description);
		}

		public T setPicture(String picture) {
			return put("picture", picture);
		}

		public boolean canPresent() {
			return FacebookDialog.canPresent(activity, intent);
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, intent);
		}
	}

	public static class ShareDialogBuilder extends Builder<ShareDialogBuilder> {

		public ShareDialogBuilder(Activity activity) {
			super(activity, "share");
		}
	}

	public static class MessageDialogBuilder extends Builder<MessageDialogBuilder> {

		public MessageDialogBuilder(Activity activity) {
			super(activity, "message");
		}
	}
}
