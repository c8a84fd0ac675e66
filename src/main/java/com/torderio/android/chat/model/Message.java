/*
 * Base holder for the data every chat message shares: id, type, timestamp, delivery status and the
 * sender's ids, name and avatar. It has only accessors and no validation. status is a primitive
 * int, so a message whose status was never set reads 0, which the class comment lists as sent.
 */
package com.torderio.android.chat.model;

/**
 * A chat message as shown in a conversation; the subclasses add the content of each type.
 * status: 0 sent, 1 sending, 2 failed.
 */
public class Message {

	private String messageId;
	private String type;
	private String timestamp;
	/**
	 * setStatus accepts any int; values other than 0, 1 and 2 are stored as given.
	 */
	private int status;
	private String fromUserId;
	private String fromAliasId;
	private String fromUserName;
	private String fromUserAvatar;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromAliasId() {
		return fromAliasId;
	}

	public void setFromAliasId(String fromAliasId) {
		this.fromAliasId = fromAliasId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getFromUserAvatar() {
		return fromUserAvatar;
	}

	public void setFromUserAvatar(String fromUserAvatar) {
		this.fromUserAvatar = fromUserAvatar;
	}
}
