/*
 * Base for chat list rows: each supplies a view type number, a built or reused view, and its
 * backing message.
 */
package com.torderio.android.chat.item;

import android.view.View;

import com.torderio.android.chat.model.Message;

/**
 * Class to provide the logic for individual chat messages.
 */
public abstract class MessageItem {

	public abstract int getViewType();

	public abstract View getView(View view);

	public abstract Message getMessage();

	/**
	 * Two items are equal when their messages' ids are equal.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if ((other != null) && (other instanceof MessageItem)) {
			result = this.getMessage().getMessageId().equals(((MessageItem) other).getMessage().getMessageId());
		}
		return result;
	}
}
