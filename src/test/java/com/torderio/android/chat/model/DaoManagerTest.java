/*
 * Checks, under Robolectric, that DaoManager builds tordeRio.db with the ten tables listed below
 * and that what its helpers and DAOs store reads back unchanged. The single test first clears the
 * static singleton and deletes the file so that getInstance must create a new database. It then
 * takes the raw SQLiteDatabase from the image DAO for direct SQL checks, and walks through images,
 * languages with strings, a sticker pack with stickers, a notification with its lines, and a topic
 * with a member and a message. Where it can, each section checks a value both through DaoManager
 * or a query builder and through raw SQL.
 */
package com.torderio.android.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DaoManager opens tordeRio.db with all ten tables and reads back what it stores.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

	@Test
	public void createsEveryTableAndReadsBackWhatItStored() {
		Context context = RuntimeEnvironment.getApplication();
		// a fresh database: an earlier test of this JVM may have left its DaoManager behind
		ReflectionHelpers.setStaticField(DaoManager.class, "defaultInstance", null);
		// The singleton is cleared before the file is deleted, so getInstance cannot hand back an
		// instance still bound to the old database, and the exists check afterwards shows this
		// call created the file.
		context.deleteDatabase("tordeRio.db");
		DaoManager daoManager = DaoManager.getInstance(context);

		assertTrue(context.getDatabasePath("tordeRio.db").exists());
		// All raw queries below use this one handle, so the table checks pass only if every listed
		// table is in the database the image DAO writes to.
		SQLiteDatabase db = daoManager.getImageDao().getDatabase();
		for (String table : Arrays.asList(TopicEntityDao.TABLENAME, MessageEntityDao.TABLENAME,
				UserEntityDao.TABLENAME, StickerPackDao.TABLENAME, StickerDao.TABLENAME, NotificationDao.TABLENAME,
				NotificationMessageDao.TABLENAME, ImageDao.TABLENAME, LanguageDao.TABLENAME, StringsDao.TABLENAME)) {
			// sqlite_master has one row per table, so a count of 1 means the table exists; the
			// table name is the assertion message, so a failure names the missing table.
			Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { table });
			assertEquals(table, 1, cursor.getCount());
			cursor.close();
		}

		// Images: the name is unique, so storing a name again replaces its value.
		Image image = new Image();
		image.setName("head_chat.png");
		image.setValue("AAAA");
		daoManager.getImageDao().insertOrReplace(image);
		image = new Image();
		image.setName("head_chat.png");
		image.setValue("BBBB");
		daoManager.getImageDao().insertOrReplace(image);
		// A count of 1 after two stores of the same name shows that the second store replaced the
		// row instead of adding one.
		assertEquals(1, daoManager.getImageDao().count());
		assertEquals("BBBB", daoManager.getImageByName("head_chat.png"));
		// An unknown name gives null, not an empty string.
		assertNull(daoManager.getImageByName("missing.png"));
		// This reads the column with raw SQL, so the stored value is checked apart from
		// getImageByName's read path.
		Cursor cursor = db.rawQuery("SELECT VALUE FROM IMAGE WHERE NAME=?", new String[] { "head_chat.png" });
		assertTrue(cursor.moveToFirst());
		assertEquals("BBBB", cursor.getString(0));
		cursor.close();

		// Languages and their strings.
		daoManager.addLanguageToDB(Arrays.asList(new Language("English", "en")));
		daoManager.addLanguageToDB(Arrays.asList(new Language("English", "en")));
		// Adding the same language twice leaves a single entry.
		assertEquals(1, daoManager.getListLanguage().size());
		assertTrue(daoManager.checkLangExists("en"));
		Strings strings = new Strings();
		strings.setKey("sending");
		strings.setValue("Sending...");
		strings.setCode("en");
		daoManager.addStringsToDB("en", Arrays.asList(strings));
		assertEquals("Sending...", daoManager.getStringByKey("sending", "en"));
		// A key with no string for the given code yields an empty string, unlike getImageByName,
		// which yields null.
		assertEquals("", daoManager.getStringByKey("sending", "vi"));

		// A sticker pack and its stickers, linked by the pack's row id.
		StickerPack pack = new StickerPack();
		pack.setStickerPackId("pack1");
		pack.setName("Cats");
		pack.setTabIcon("https://api.example/pack1.png");
		daoManager.saveStickerPack(pack);
		List<Sticker> stickers = new ArrayList<Sticker>();
		for (String id : Arrays.asList("cat1", "cat2")) {
			Sticker sticker = new Sticker();
			sticker.setStickerId(id);
			sticker.setStickerUrl("https://api.example/" + id + ".png");
			stickers.add(sticker);
		}
		// The stickers are given the pack's own id string; getAllStickers then returns the one
		// pack with both stickers in insertion order, so cat2 is at index 1.
		daoManager.saveStickers(stickers, "pack1");
		List<StickerPack> packs = daoManager.getAllStickers();
		assertEquals(1, packs.size());
		assertEquals("Cats", packs.get(0).getName());
		assertEquals(2, packs.get(0).getStickers().size());
		assertEquals("cat2", packs.get(0).getStickers().get(1).getStickerId());

		// A notification of a topic with its lines.
		assertFalse(daoManager.isNotificationExists("topic1"));
		Notification notification = new Notification();
		notification.setTopicId("topic1");
		// The insert sets the entity's row id, which the next lines expect getNotificationId to
		// return for topic1.
		daoManager.getNotificationDao().insert(notification);
		assertTrue(daoManager.isNotificationExists("topic1"));
		long notificationId = daoManager.getNotificationId("topic1");
		assertEquals(notification.getId().longValue(), notificationId);
		NotificationMessage line = new NotificationMessage();
		line.setNotificationId(notificationId);
		line.setMessage("Anna: hi");
		daoManager.getNotificationMessageDao().insert(line);
		List<Long> lineIds = daoManager.getMessageIdByNotificationId(notificationId);
		assertEquals(Arrays.asList(line.getId()), lineIds);
		// The line ids from getMessageIdByNotificationId are deleted in one transaction, then the
		// notification by its key, after which topic1 has no notification again.
		daoManager.getNotificationMessageDao().deleteByKeyInTx(lineIds);
		daoManager.getNotificationDao().deleteByKey(notificationId);
		assertFalse(daoManager.isNotificationExists("topic1"));

		// A topic, a member and a message, read back through a new query.
		TopicEntity topic = new TopicEntity();
		topic.setTopicId("topic1");
		topic.setName("Friends");
		topic.setType("group");
		topic.setQos(1);
		topic.setNotification(true);
		daoManager.getTopicEntityDao().insert(topic);
		UserEntity user = new UserEntity();
		user.setUserId("u1");
		user.setDisplayName("Anna");
		user.setLevel(3);
		// The member points at the topic's row id, which the insert above assigned, and not at the
		// "topic1" string.
		user.setTopicId(topic.getId());
		daoManager.getUserEntityDao().insert(user);
		MessageEntity message = new MessageEntity();
		message.setMessageId("5f1d7a2b0000000000000001");
		message.setType("text");
		message.setText("hi");
		message.setStatus(1);
		message.setTopicId(topic.getId());
		daoManager.getMessageEntityDao().insert(message);

		// Reading raw columns shows how values are stored: the QOS is kept as 1, the Boolean
		// notification flag as the integer 1, and unread, which was never set, as NULL.
		cursor = db.rawQuery("SELECT TOPIC_ID, NAME, QOS, NOTIFICATION, UNREAD FROM TOPIC_ENTITY", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("topic1", cursor.getString(0));
		assertEquals("Friends", cursor.getString(1));
		assertEquals(1, cursor.getInt(2));
		assertEquals(1, cursor.getInt(3));
		assertTrue(cursor.isNull(4));
		cursor.close();

		TopicEntity storedTopic = daoManager.getTopicEntityDao().queryBuilder()
				.where(TopicEntityDao.Properties.TopicId.eq("topic1")).unique();
		assertEquals(Boolean.TRUE, storedTopic.getNotification());
		assertNull(storedTopic.getUnread());
		assertEquals("Anna", daoManager.getUserEntityDao().queryBuilder()
				.where(UserEntityDao.Properties.TopicId.eq(topic.getId())).unique().getDisplayName());
		// Both conditions must match, so this finds the message only because the topic row id and
		// status 1 agree with what was inserted.
		MessageEntity storedMessage = daoManager.getMessageEntityDao().queryBuilder()
				.where(MessageEntityDao.Properties.TopicId.eq(topic.getId()),
						MessageEntityDao.Properties.Status.eq(1)).unique();
		assertEquals("hi", storedMessage.getText());
		// A width that was never set reads back as null, not 0.
		assertNull(storedMessage.getWidth());
	}
}
