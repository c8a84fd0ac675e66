/*
 * Kinds of chat rows; the item classes return an ordinal as their view type number.
 */
package com.torderio.android.chat.item;

public enum MessageType {
	TYPE_TEXT,
	TYPE_IMAGE,
	TYPE_VOICE,
	TYPE_ACTION,
	TYPE_STICKER,
	TYPE_DIVIDER,
	TYPE_SEEN
}
