/*
 * Shows a small gray text line at the left edge of a row, for the seen notice passed in as a
 * string. The row is built once and reused through the ViewHolder in its tag; the text can be
 * replaced with setSeenMessage and appears on the next getView.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.Util;

public class SeenMessageItem extends MessageItem {
	private Context context;
	private String seenMessage;

	public SeenMessageItem(Context context, String seenMessage) {
		this.seenMessage = seenMessage;
		this.context = context;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_SEEN.ordinal();
	}

	@Override
	public View getView(View view) {
		ViewHolder viewHolder;

		// No view to reuse, so the row is built; otherwise the holder is read back from the tag.
		if (view == null) {
			viewHolder = new ViewHolder();

			RelativeLayout relativeLayoutParent = new RelativeLayout(context);
			AbsListView.LayoutParams layoutParamsParent = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			relativeLayoutParent.setLayoutParams(layoutParamsParent);

			viewHolder.textView = new TextView(context);
			RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams0.topMargin = Util.convertDPToPixels(context, 2);
			layoutParams0.bottomMargin = Util.convertDPToPixels(context, 2);
			layoutParams0.leftMargin = Util.convertDPToPixels(context, 4);
			viewHolder.textView.setLayoutParams(layoutParams0);
			viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			viewHolder.textView.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));

			relativeLayoutParent.addView(viewHolder.textView);
			view = relativeLayoutParent;

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Set on every call so a reused row shows this item's current text.
		viewHolder.textView.setText(seenMessage);
		return view;
	}

	/**
	 * Changes only the stored text; a displayed row updates on its next getView.
	 */
	public void setSeenMessage(String seenMessage) {
		this.seenMessage = seenMessage;
	}

	@Override
	public Message getMessage() {
		// We return an empty message cause we don't need to do anything with it.
		TextMessage textMessage = new TextMessage();
		// Every call builds a new TextMessage with id "a", so under MessageItem.equals any two
		// seen items are equal, as is any item whose message id is "a".
		textMessage.setMessageId("a");
		return textMessage;
	}

	private class ViewHolder {
		TextView textView;
	}
}
