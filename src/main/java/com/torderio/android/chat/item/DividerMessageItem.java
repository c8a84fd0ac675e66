/*
 * Draws a full-width gray line one pixel high as a separator row in the chat list, reusing a
 * passed-in view through the ViewHolder kept in its tag.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Message;

public class DividerMessageItem extends MessageItem {
	private Context context;

	public DividerMessageItem(Context context) {
		this.context = context;
	}

	@Override
	public int getViewType() {
		return MessageType.TYPE_DIVIDER.ordinal();
	}

	@Override
	public View getView(View view) {
		ViewHolder viewHolder;

		if (view == null) {
			viewHolder = new ViewHolder();

			LinearLayout linearLayoutParent = new LinearLayout(context);
			AbsListView.LayoutParams layoutParamsParent = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			linearLayoutParent.setLayoutParams(layoutParamsParent);

			viewHolder.divider = new View(context);
			// The height of 1 is in raw pixels, not converted from dp like the margins in the
			// other rows.
			LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			viewHolder.divider.setLayoutParams(layoutParams0);

			linearLayoutParent.addView(viewHolder.divider);
			view = linearLayoutParent;

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The color is applied on every call, whether the row was just built or reused.
		viewHolder.divider.setBackgroundColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
		return view;
	}

	@Override
	public Message getMessage() {
		// We return an empty message cause we don't need to do anything with it. 
		// We will just check if the messageId == "divider"
		Message message = new Message();
		// Every call returns a new Message whose id is "divider", so under MessageItem.equals any
		// two divider items compare equal.
		message.setMessageId("divider");
		return message;
	}

	private class ViewHolder {
		View divider;
	}
}
