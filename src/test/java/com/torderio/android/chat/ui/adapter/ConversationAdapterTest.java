package com.torderio.android.chat.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.AdapterView;

import com.torderio.android.chat.item.DividerMessageItem;
import com.torderio.android.chat.item.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation rows keep their ids when rows are put before them, also rows that compare equal
 * (every divider does).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationAdapterTest {

	@Test
	public void idsFollowTheItemsNotThePositions() {
		Context context = RuntimeEnvironment.getApplication();
		List<MessageItem> messageList = new ArrayList<MessageItem>();
		ConversationAdapter adapter = new ConversationAdapter(context, 0, messageList);
		DividerMessageItem first = new DividerMessageItem(context);
		DividerMessageItem second = new DividerMessageItem(context);
		assertTrue(first.equals(second));

		messageList.add(first);
		adapter.addStableIdForDataAtPosition(0);
		messageList.add(second);
		adapter.addStableIdForDataAtPosition(1);
		long firstId = adapter.getItemId(0);
		long secondId = adapter.getItemId(1);
		assertNotEquals(firstId, secondId);

		// Older history goes in at the top.
		messageList.add(0, new DividerMessageItem(context));
		assertEquals(firstId, adapter.getItemId(1));
		assertEquals(secondId, adapter.getItemId(2));
		assertNotEquals(firstId, adapter.getItemId(0));
		assertNotEquals(secondId, adapter.getItemId(0));
		// A header row shifts the list view's positions past the data.
		assertEquals(AdapterView.INVALID_ROW_ID, adapter.getItemId(3));
		assertTrue(adapter.hasStableIds());
		assertEquals(first.getViewType(), adapter.getItemViewType(1));
	}
}
