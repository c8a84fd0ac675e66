/*
 * Message subtype carrying a voice attachment: the attachment id and URL it was uploaded under,
 * and its length.
 */
package com.torderio.android.chat.model;

/**
 * Voice message; length in seconds.
 */
public class VoiceMessage extends Message {

	private String attachmentId;
	private String url;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long length;

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
