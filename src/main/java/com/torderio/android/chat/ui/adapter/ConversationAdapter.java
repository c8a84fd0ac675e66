package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.MessageType;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * Rows of a conversation. Each row builds its own view through its MessageItem. Ids stay with the
 * item, not the position, so ConversationListView can follow rows while one is added.
 */
public class ConversationAdapter extends ArrayAdapter<MessageItem> {

	/**
	 * Keyed by identity: MessageItem.equals compares messageIds, and every divider has the same
	 * one, so equal items still need ids of their own.
	 */
	private final IdentityHashMap<MessageItem, Long> idMap = new IdentityHashMap<MessageItem, Long>();
	private long nextId = 0;

	public ConversationAdapter(Context context, int resource, List<MessageItem> objects) {
		super(context, resource, objects);
	}

	/**
	 * Positions outside the data (the list view's header rows shift them) have no id.
	 */
	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= getCount()) {
			return AdapterView.INVALID_ROW_ID;
		}
		return stableIdOf(getItem(position));
	}

	/**
	 * Gives the item at position its id, if it has none yet.
	 */
	public void addStableIdForDataAtPosition(int position) {
		stableIdOf(getItem(position));
	}

	private long stableIdOf(MessageItem item) {
		Long id = idMap.get(item);
		if (id == null) {
			id = nextId++;
			idMap.put(item, id);
		}
		return id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return MessageType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView);
	}
}
