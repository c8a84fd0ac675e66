/*
 * Wraps the system NotificationManager to post chat and upload notifications.
 * showBigStyleNotification stacks a topic's message lines in an inbox-style notification keyed by
 * the given id, which opens the conversation on tap. showSmallStyleNotification posts a single
 * line with an intent supplied by the caller. The upload pair shows an ongoing progress
 * notification and then swaps it for a finished one.
 */
package com.torderio.android.chat.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralbetec.support.v4.app.NotificationCompat;
import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.core.TordeRioActivity;

import java.util.List;

public class TordeRioNotificationManager {

	private NotificationManager notificationManager;
	private Context context;

	public TordeRioNotificationManager(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * notifyMsgs must hold at least one line, because the last entry supplies the content text and
	 * ticker. Every line is added to the inbox, and the count is shown through setNumber.
	 */
	public void showBigStyleNotification(long id, final String topicId, final String title, final List<NotificationMessage> notifyMsgs, final Bitmap bitmap, boolean vibrate) {

		NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
		inbox.setBigContentTitle(title);

		for (NotificationMessage notifyMsg : notifyMsgs) {
			inbox.addLine(notifyMsg.getMessage());
		}

		// For example, 11 lines give a summary of 3 more messages; with 8 or fewer lines no
		// summary is set.
		int more = notifyMsgs.size() - 8;

		if (notifyMsgs.size() > 8) {
			inbox.setSummaryText(more + " more messages");
		}

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title).setContentText(notifyMsgs.get(notifyMsgs.size() - 1).getMessage()).setNumber(notifyMsgs.size()).setDefaults(Notification.DEFAULT_ALL).setTicker(notifyMsgs.get(notifyMsgs.size() - 1).getMessage())
				.setAutoCancel(true).setLargeIcon(bitmap).setWhen(System.currentTimeMillis());

		nb.setStyle(inbox);
		nb.setAutoCancel(true);
		// A tap opens the topic's conversation, with the recent chats behind it.
		Intent conversation = new Intent(context, TordeRioActivity.class).putExtra("com.torderio.android.DialogType", "CONVERSATION")
				.putExtra("topicId", topicId).putExtra("backToList", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id, cast to int, is both the request code and the notification id. With
		// FLAG_UPDATE_CURRENT, a new call for the same topic updates the pending intent's extras
		// and replaces the notification on screen.
		nb.setContentIntent(PendingIntent.getActivity(context, (int) id, conversation, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notificationManager.notify((int) id, nb.build());
	}

	public void showSmallStyleNotification(String title, String contentText, String tickerText, PendingIntent intent, Bitmap largeIcon) {
		long when = System.currentTimeMillis();
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title).setContentText(contentText).setDefaults(Notification.DEFAULT_ALL).setTicker(tickerText)
				.setAutoCancel(true).setLargeIcon(largeIcon).setWhen(when).setContentIntent(intent);
		// Uses the current time, truncated to int, as the id, so separate calls usually produce
		// separate notifications.
		notificationManager.notify((int) when, nb.build());
	}

	public void showUploadNotification(String notificationTitle, int sent, int total, int progress) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(notificationTitle).setContentText(String.format("Uploading %d of %d", sent, total))
				.setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true).setProgress(100, progress, true);
		// The fixed id 69 lets repeated progress calls update one ongoing notification, which
		// showUploadComplete cancels.
		notificationManager.notify(69, mBuilder.build());
	}

	public void showUploadComplete(String notificationTitle, String videoId) {
		notificationManager.cancel(69);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentTitle(notificationTitle).setSmallIcon(android.R.drawable.stat_sys_upload_done).setOngoing(false).setAutoCancel(true);
		// The completion uses its own id, 96, so it stays after the progress notification is
		// removed.
		notificationManager.notify(96, mBuilder.build());
	}

}
