/*
 * Turns incoming push JSON into stored chat messages, subscription changes and system
 * notifications. processPushMessage accepts only root type MESSAGE and makes sure the topic is
 * stored locally, fetching and saving it through the web service when it is missing. It then hands
 * the data object to processChatNotifications, which builds a MessageEntity by data type, inserts
 * it unless its messageId is already stored, and may post a per-topic notification. Join and kick
 * events about the current user are sent out as broadcasts carrying a ChatService code instead.
 * The shared singleton must get init before any push is processed, because every collaborator
 * field is set only there.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Notification;
import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.chat.model.NotificationMessageDao;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The processing center when push messages are received.
 * 
 */
public class PushReceiveProcessingCenter {

	/**
	 * Created lazily by getInstance; it holds no collaborators until init runs.
	 */
	private static PushReceiveProcessingCenter defaultInstance;

	private static final String TAG = PushReceiveProcessingCenter.class.getSimpleName();

	/**
	 * Sets the context, the preferences and the data and network helpers that every other method
	 * uses. Returns this so the call can be chained after getInstance(); calling it again replaces
	 * all of them.
	 */
	public PushReceiveProcessingCenter init(Context context, TordeRioPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		networkOperator = TordeRioWS.getInstance().initialize(context);
		conversationManager = ConversationManager.getInstance(context);
		daoManager = DaoManager.getInstance(context);
		messageEntityDao = daoManager.getMessageEntityDao();
		return this;
	}

	public static PushReceiveProcessingCenter getInstance() {
		if (defaultInstance == null) {
			synchronized (PushReceiveProcessingCenter.class) {
				if (defaultInstance == null) {
					defaultInstance = new PushReceiveProcessingCenter();
				}
			}
		}
		return defaultInstance;
	}

	/**
	 * A root without type or data, or a MESSAGE without topicId, throws JSONException, and the
	 * push is dropped after its stack trace is printed. Other root types are parsed and then
	 * ignored.
	 */
	public void processPushMessage(String jsonMessage) {
		JSONObject root;
		try {
			root = new JSONObject(jsonMessage);
			/* push message type */
			String pushType = root.getString("type");
			/* push message content */
			JSONObject data = root.getJSONObject("data");

			if (pushType.equalsIgnoreCase("MESSAGE")) {
				String topicId = data.getString("topicId");
				if (!conversationManager.checkTopicExists(topicId)) {
					// Asynchronous: the message is processed only later, in the success listener,
					// once the topic has been saved. On an error response the stack trace is
					// printed and the push is not processed.
					networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(data), getTopicInfoError());
				} else {
					TopicEntity topicEntity = conversationManager.getTopicEntityById(topicId);
					// A topic that checkTopicExists reports but getTopicEntityById cannot return
					// is skipped.
					if (topicEntity != null)
						processChatNotifications(data, topicEntity);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures the push data so the deferred callback can finish the work. The response needs both
	 * status true and errorCode 0; any other response, or a missing key, stores nothing.
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess(final JSONObject data) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean success = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (success && errorCode == 0) {
						TopicEntity topic = JSONUtil.parseTopicInfo(response);
						conversationManager.addTopicToDB(topic);
						processChatNotifications(data, topic);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Broadcasts an intent with the MESSAGE action; its extras hold msgtype and up to three
	 * strings under arg1, arg2 and arg3, with unused ones passed as null.
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		Intent i = new Intent("com.ralbetec.torderio.MESSAGE");
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		context.sendBroadcast(i);
	}

	private Response.ErrorListener getTopicInfoError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * A null data does nothing. The topic is looked up again by its topic id, and each message
	 * records that stored row's getId(), so a topic that is passed in but not found in storage is
	 * skipped.
	 */
	private void processChatNotifications(JSONObject data, TopicEntity topicEntity) {
		if (data != null) {
			try {
				MessageEntity messageEntity = new MessageEntity();
				// The data type, not the root type, selects the branch. A type with no branch
				// here, such as read, sets no fields and, as in the add_user case, is not stored.
				String pushAction = data.getString("type");

				TopicEntity existingTopic = conversationManager.getTopicEntityById(topicEntity.getTopicId());
				if (existingTopic != null) {

					// Stays empty when from has no userId, as with an alias sender; the
					// notification check then compares an empty string with the current user's id.
					String userId = "";
					String notifyText = null;
					// from is required for every data type; without it getJSONObject throws and
					// the whole push is dropped.
					JSONObject from = data.getJSONObject("from");
					if (from.has("aliasId")) {
						String fromAliasId = from.getString("aliasId");
						messageEntity.setFromAliasId(fromAliasId);
					}

					if (from.has("userId")) {
						userId = from.getString("userId");
						messageEntity.setFromUserId(userId);
					}

					// Every content branch stamps the message with the local receive time rather
					// than the pushed timestamp, sets status 0 and links the stored topic.
					if (TextUtils.equals(pushAction, "text")) {
						String fullName = from.getString("fullname");
						String messageContent = data.getString("text");

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setType("text");
						messageEntity.setText(messageContent);
						notifyText = fullName + ": " + messageContent;

						// textColor is optional and defaults to 000000, while text, fullname and
						// messageId are required.
						if (data.has("textColor")) {
							messageEntity.setTextColor(data.getString("textColor"));
						} else {
							messageEntity.setTextColor("000000");
						}

						messageEntity.setFromUserId(userId);
						messageEntity.setFromUserName(fullName);
						long currentTimeMillis = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(currentTimeMillis));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(existingTopic.getId());

					} else if (TextUtils.equals(pushAction, "image")) {
						String fullName = from.getString("fullname");
						// Media branches notify with a fixed sentence instead of the content: a
						// fullname X gives X sent an image.
						notifyText = String.format("%s sent an image", fullName);

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setType("image");
						messageEntity.setFromUserId(userId);
						messageEntity.setFromUserName(fullName);

						messageEntity.setAttachmentId(data.getString("attachmentId"));
						// attachmentId, height, url and width are required, so an image push
						// missing any of them throws and is dropped.
						messageEntity.setHeight(data.getInt("height"));

						if (data.has("thumb")) {
							messageEntity.setAttachmentThumb(data.getString("thumb"));
						} else {
							// A missing thumb is stored as an empty string rather than left unset.
							messageEntity.setAttachmentThumb("");
						}

						messageEntity.setAttachmentUrl(data.getString("url"));
						messageEntity.setWidth(data.getInt("width"));
						long currentTimeMillis = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(currentTimeMillis));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(existingTopic.getId());
					} else if (TextUtils.equals(pushAction, "sticky")) {
						/* sticky message */
						String fullName = from.getString("fullname");
						notifyText = String.format("%s sent a sticker", fullName);

						messageEntity.setMessageId(data.getString("messageId"));

						messageEntity.setFromUserId(userId);
						messageEntity.setFromUserName(fullName);

						messageEntity.setStickerId(data.getString("emojiId"));
						messageEntity.setType("sticky");

						long currentTimeMillis = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(currentTimeMillis));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(existingTopic.getId());

					} else if (TextUtils.equals(pushAction, "voice")) {
						String fullName = from.getString("fullname");
						notifyText = String.format("%s sent a voice message", fullName);

						messageEntity.setMessageId(data.getString("messageId"));
						messageEntity.setFromUserId(userId);
						messageEntity.setFromUserName(fullName);

						/* voice message */
						messageEntity.setType("voice");
						messageEntity.setAttachmentId(data.getString("attachmentId"));
						messageEntity.setAttachmentUrl(data.getString("url"));
						// length is read as a long, and attachmentId and url are required, as they
						// are for images.
						messageEntity.setLength(data.getLong("length"));

						long currentTimeMillis = System.currentTimeMillis();
						messageEntity.setTimestamp(Util.parseFullTime(currentTimeMillis));
						messageEntity.setStatus(0);
						messageEntity.setTopicId(existingTopic.getId());

					} else if (TextUtils.equals(pushAction, "add_user")) {
						/*
						 * add user message
						 */
						String addedUserId = data.getString("userId");
						// If the added user is the current user, only MQTT_SUBSCRIBE with the
						// subscription path is broadcast. The id stays null, so nothing is stored.
						if (TextUtils.equals(addedUserId, preferences.getUserId())) {
							sendMessage(ChatService.MQTT_SUBSCRIBE, topicEntity.getPathSub(), null, null);
						} else {
							// Another user's join event is stored as a line of server text with no
							// sender, and it is never notified because notifyText stays null.
							messageEntity.setText(data.getString("text"));
							messageEntity.setType(pushAction);
							messageEntity.setTopicId(existingTopic.getId());
							messageEntity.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
							messageEntity.setStatus(0);
							if (data.has("messageId")) {
								messageEntity.setMessageId(data.getString("messageId"));
							} else {
								messageEntity.setMessageId("");
							}
						}
					} else if (TextUtils.equals(pushAction, "kick_user")) {
						/*
						 * kick user message
						 */
						String kickUserId = data.getString("userId");
						if (TextUtils.equals(kickUserId, preferences.getUserId())) {
							// Current user was kicked: broadcasts MQTT_UNSUBSCRIBE with the subscription
							// path and topic id, and stores nothing.
							sendMessage(ChatService.MQTT_UNSUBSCRIBE, topicEntity.getPathSub(), topicEntity.getTopicId(), null);
						} else {
							// Mirrors the join branch when another user is kicked.
							messageEntity.setText(data.getString("text"));
							messageEntity.setType(pushAction);
							messageEntity.setTopicId(existingTopic.getId());
							messageEntity.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
							messageEntity.setStatus(0);
							if (data.has("messageId")) {
								messageEntity.setMessageId(data.getString("messageId"));
							} else {
								messageEntity.setMessageId("");
							}
						}
					}

					// Insert only when an id is set and not already stored, so repeated pushes of
					// the same messageId are skipped. An empty id is never treated as stored.
					if (messageEntity.getMessageId() != null && (messageEntity.getMessageId().isEmpty()
							|| !conversationManager.checkMessageExists(messageEntity.getMessageId()))) {
						messageEntityDao.insert(messageEntity);
						// Another player's message in a topic that is not open is notified.
						if (notifyText != null && !TextUtils.equals(userId, preferences.getUserId())
								&& !TextUtils.equals(existingTopic.getTopicId(), preferences.getCurrentActiveTopic())
								&& !Boolean.FALSE.equals(existingTopic.getNotification())) {
							// A null notification setting on the topic counts as enabled; only an
							// explicit FALSE suppresses the notification.
							showNotification(existingTopic, notifyText);
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the line to the topic's notification and shows all its lines; a tap opens the
	 * conversation.
	 */
	private void showNotification(TopicEntity topic, String line) {
		// Keeps one Notification row per topic, created on first use. Its id also serves as the
		// system notification id, so each later line replaces the same notification.
		Notification notification = daoManager.getNotificationByTopicId(topic.getTopicId());
		if (notification == null) {
			notification = new Notification();
			notification.setTopicId(topic.getTopicId());
			daoManager.getNotificationDao().insert(notification);
		}
		NotificationMessage message = new NotificationMessage();
		// Relies on the insert above having given a new Notification its id.
		message.setNotificationId(notification.getId());
		message.setMessage(line);
		daoManager.getNotificationMessageDao().insert(message);
		// Queries every line stored for this notification, including the one just added, so the
		// list passed on is never empty.
		List<NotificationMessage> lines = daoManager.getNotificationMessageDao().queryBuilder()
				.where(NotificationMessageDao.Properties.NotificationId.eq(notification.getId())).list();
		new TordeRioNotificationManager(context).showBigStyleNotification(notification.getId(), topic.getTopicId(),
				topic.getName(), lines, null, true);
	}

	/**
	 * All six are set together by init.
	 */
	private DaoManager daoManager;
	private MessageEntityDao messageEntityDao;
	private TordeRioPreferences preferences;
	private ConversationManager conversationManager;
	private TordeRioWS networkOperator;
	private Context context;
}
