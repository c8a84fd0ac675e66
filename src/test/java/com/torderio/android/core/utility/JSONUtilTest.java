/*
 * Feeds hand-built JSON payloads to JSONUtil's parsers under Robolectric and checks the entities
 * they return. Each payload wraps its list in a data object, and each test builds one JSON string
 * per item, joins them into the array the parser reads, then asserts on the parsed items by index.
 */
package com.torderio.android.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.entity.Player;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recent chats list: each topic shows its own last message, never the one of the topic before it.
 * A player list keeps whom I follow apart from who follows me.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

	@Test
	public void recentChatTopicWithoutLastMessageKeepsNoneOfTheTopicBefore() throws Exception {
		String group = "{\"name\":\"Game\",\"type\":\"group\",\"topicId\":\"t1\",\"image\":\"\",\"pathPub\":\"g/t1\",\"unread\":false,"
				+ "\"options\":{\"qos\":1},\"lastMsg\":{\"fullname\":\"Kim\",\"text\":\"after the drop\"}}";
		// The second topic carries an empty lastMsg object, so any text it ends up with could only
		// come from the first topic's message.
		String support = "{\"name\":\"Support\",\"type\":\"user\",\"topicId\":\"t2\",\"image\":\"\",\"pathPub\":\"s/t2\",\"unread\":false,"
				+ "\"options\":{\"qos\":1},\"lastMsg\":{}}";
		List<TopicEntity> topics = JSONUtil.parseRecentChat(new JSONObject("{\"data\":{\"topics\":[" + group + "," + support + "]}}"));

		// A message with a sender reads as the sender's full name, a colon and a space, then the
		// text.
		assertEquals("Kim: after the drop", topics.get(0).getLastMessage());
		// An empty lastMsg must give an empty string, not null and not the previous topic's line.
		assertEquals("", topics.get(1).getLastMessage());
	}

	@Test
	public void playerFollowedByMeAndFollowingMeAreKeptApart() throws Exception {
		// followed and followedMe get opposite values, so a parser that read one key into both
		// flags fails one of the two asserts.
		String player = "{\"avatar\":\"\",\"fullname\":\"Bob\",\"userId\":\"u2\",\"followed\":false,\"followedMe\":true}";
		Player bob = JSONUtil.parsePlayers(new JSONObject("{\"data\":{\"players\":[" + player + "]}}")).get(0);

		assertFalse(bob.isFollowed());
		assertTrue(bob.isFollowedMe());
	}
}
