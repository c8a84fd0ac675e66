/*
 * Builds the JSON strings for outgoing chat payloads: text, sticker, voice and image messages,
 * read receipts, and a fresh message id. Each builder wraps a data object in a root of type
 * MESSAGE, and data carries a type tag, the content fields, a from object, the topicId and the
 * messageId. The checked flag picks the sender key: aliasId when true, userId when false, with
 * fullname added either way. A JSONException is printed, and the partly built root is still
 * returned as a string.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageGenerator {

	/**
	 * The data object gets text, textColor, timestamp, type text, from, topicId and messageId.
	 * PushReceiveProcessingCenter reads all of these back except timestamp, and stores its own
	 * receive time instead.
	 */
	public static String generateTextMessage(TextMessage textMsg, String topicId, boolean checked) {
		JSONObject root = new JSONObject();
		try {
			root.put("type", "MESSAGE");
			JSONObject data = new JSONObject();
			data.put("text", textMsg.getText());
			data.put("textColor", textMsg.getTextColor());
			data.put("timestamp", textMsg.getTimestamp());
			data.put("type", "text");
			JSONObject from = new JSONObject();
			if (checked) {
				from.put("aliasId", textMsg.getFromAliasId());
			} else {
				from.put("userId", textMsg.getFromUserId());
			}
			
			from.put("fullname", textMsg.getFromUserName());
			data.put("from", from);
			data.put("topicId", topicId);
			data.put("messageId", textMsg.getMessageId());
			root.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	public static String generateStickerMessage(StickerMessage stickyMsg, String topicId, boolean checked) {
		JSONObject root = new JSONObject();
		try {
			root.put("type", "MESSAGE");
			JSONObject data = new JSONObject();
			// The sticker id goes out under emojiId with type sticky, the names the push handler
			// reads back.
			data.put("emojiId", stickyMsg.getStickerId());
			data.put("timestamp", stickyMsg.getTimestamp());
			data.put("type", "sticky");
			JSONObject from = new JSONObject();
			if (checked) {
				from.put("aliasId", stickyMsg.getFromAliasId());
			} else {
				from.put("userId", stickyMsg.getFromUserId());
			}
			
			from.put("fullname", stickyMsg.getFromUserName());
			data.put("from", from);

			data.put("topicId", topicId);
			data.put("messageId", stickyMsg.getMessageId());
			root.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	public static String generateVoiceMessage(VoiceMessage voiceMsg, String topicId, boolean checked) {
		JSONObject root = new JSONObject();
		try {
			root.put("type", "MESSAGE");
			JSONObject data = new JSONObject();
			// Voice payloads carry length, url and attachmentId, and the push handler requires
			// each of them for type voice.
			data.put("length", voiceMsg.getLength());
			data.put("url", voiceMsg.getUrl());
			data.put("attachmentId", voiceMsg.getAttachmentId());
			data.put("timestamp", voiceMsg.getTimestamp());
			data.put("type", "voice");
			JSONObject from = new JSONObject();
			if (checked) {
				from.put("aliasId", voiceMsg.getFromAliasId());
			} else {
				from.put("userId", voiceMsg.getFromUserId());
			}
			
			from.put("fullname", voiceMsg.getFromUserName());
			data.put("from", from);

			data.put("topicId", topicId);
			data.put("messageId", voiceMsg.getMessageId());
			root.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	public static String generateImageMessage(ImageMessage imgMsg, String topicId, boolean checked) {
		JSONObject root = new JSONObject();
		try {
			root.put("type", "MESSAGE");
			JSONObject data = new JSONObject();
			// thumb is the only image field the push handler treats as optional; url,
			// attachmentId, width and height are required there.
			data.put("thumb", imgMsg.getThumb());
			data.put("url", imgMsg.getUrl());
			data.put("attachmentId", imgMsg.getAttachmentId());
			data.put("width", imgMsg.getWidth());
			data.put("height", imgMsg.getHeight());
			data.put("timestamp", imgMsg.getTimestamp());
			data.put("type", "image");
			JSONObject from = new JSONObject();
			if (checked) {
				from.put("aliasId", imgMsg.getFromAliasId());
			} else {
				from.put("userId", imgMsg.getFromUserId());
			}
			from.put("fullname", imgMsg.getFromUserName());
			data.put("from", from);

			data.put("topicId", topicId);
			data.put("messageId", imgMsg.getMessageId());
			root.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * Returns the hex form of a newly created ObjectId.
	 */
	public static String generateMessageId() {
		ObjectId id = new ObjectId();
		return id.toHexString();
	}
	
	/**
	 * Builds a read receipt of type read that lists the given ids in a JSON array; an empty list
	 * gives an empty array. textMsg supplies only the sender fields and messageId. The push
	 * handler has no branch for type read and sets no message id for it.
	 */
	public static String generateSeenMessage(TextMessage textMsg, String topicId, List<String> ids, boolean checked) {
		JSONObject root = new JSONObject();
		try {
			root.put("type", "MESSAGE");
			JSONObject data = new JSONObject();
			data.put("type", "read");
			JSONArray arr = new JSONArray();
			for (String id: ids) {
				arr.put(id);
			}
			data.put("ids", arr);
			JSONObject from = new JSONObject();
			if (checked) {
				from.put("aliasId", textMsg.getFromAliasId());
			} else {
				from.put("userId", textMsg.getFromUserId());
			}
			from.put("fullname", textMsg.getFromUserName());
			data.put("from", from);
			data.put("topicId", topicId);
			data.put("messageId", textMsg.getMessageId());
			root.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}
}
