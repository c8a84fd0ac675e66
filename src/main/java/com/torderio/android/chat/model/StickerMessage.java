package com.torderio.android.chat.model;

/**
 * Sticker message; stickerId is the emojiId, looked up in the Image table by name.
 */
public class StickerMessage extends Message {

	private String stickerId;

	public StickerMessage() {
	}

	public StickerMessage(String stickerId) {
		this.stickerId = stickerId;
	}

	public String getStickerId() {
		return stickerId;
	}

	public void setStickerId(String stickerId) {
		this.stickerId = stickerId;
	}
}
