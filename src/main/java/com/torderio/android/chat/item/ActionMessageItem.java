/*
 * Renders a text message as a small gray line centered in a full-width row of the chat list. The
 * row is built once, with its TextView kept in a ViewHolder stored as the view tag, and later
 * calls reuse a passed-in view by reading that tag back.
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

public class ActionMessageItem extends MessageItem {
	private Context context;
	private TextMessage textMessage;

	public ActionMessageItem(Context context, TextMessage textMessage) {
		this.textMessage = textMessage;
		this.context = context;
	}

	@Override
	public int getViewType() {
		// The enum ordinal serves as this row's view type number.
		return MessageType.TYPE_ACTION.ordinal();
	}

	@Override
	public View getView(View view) {
		ViewHolder viewHolder;

		// A null view means there is nothing to reuse, so the layout is built; otherwise the
		// holder is read back from the tag.
		if (view == null) {
			viewHolder = new ViewHolder();

			RelativeLayout relativeLayoutParent = new RelativeLayout(context);
			AbsListView.LayoutParams layoutParamsParent = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			relativeLayoutParent.setLayoutParams(layoutParamsParent);

			viewHolder.textView = new TextView(context);
			RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams0.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams0.topMargin = Util.convertDPToPixels(context, 2);
			layoutParams0.bottomMargin = Util.convertDPToPixels(context, 2);
			viewHolder.textView.setLayoutParams(layoutParams0);
			viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			viewHolder.textView.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));

			relativeLayoutParent.addView(viewHolder.textView);
			view = relativeLayoutParent;

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Text is set on every call, built or reused, so a reused row never shows an earlier
		// item's text.
		viewHolder.textView.setText(textMessage.getText());
		return view;
	}

	@Override
	public Message getMessage() {
		return textMessage;
	}

	private class ViewHolder {
		TextView textView;
	}
}
