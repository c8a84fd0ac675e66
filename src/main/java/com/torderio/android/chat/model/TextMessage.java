package com.torderio.android.chat.model;

/**
 * Text message (also the like "(V)" and membership events); textColor is "rrggbb".
 */
public class TextMessage extends Message {

	private String text;
	private String textColor;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
}
