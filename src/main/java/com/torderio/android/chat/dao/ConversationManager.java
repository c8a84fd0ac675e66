/*
 * Caches chat topics, their members, messages and sticker packs in a local database, and keeps the
 * message cache in step with a chat history web service. One shared instance is built on the first
 * getInstance call. It fetches each DAO once from DaoManager and reads the access token for
 * requests from TordeRioPreferences. Topics are looked up by their server topic id, but messages
 * and members are linked to a topic through its local row id, so a topic must be stored with
 * addTopicToDB before its messages or users can be saved. Cached rows are turned back into typed
 * Message objects for display, and syncMessages runs background tasks that replace the newest
 * topics' cached messages with the latest page from the server. Static helpers build preview and
 * seen-by texts.
 */
package com.torderio.android.chat.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.dao.query.LazyList;
import com.torderio.android.chat.dao.query.Query;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerDao;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.TopicEntityDao;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.UserEntityDao;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import khandroid.ext.apache.http.client.utils.URIBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationManager {

	private static final String TAG = ConversationManager.class.getSimpleName();

	/**
	 * Created lazily under the class lock. Once it is set, later getInstance calls return it and
	 * ignore their context argument.
	 */
	private static ConversationManager defaultInstance;

	/**
	 * The context from the first getInstance call, used to set up the preferences and to reach
	 * DaoManager in initDao.
	 */
	private Context context;

	/**
	 * Supplies the access token put into every history request URL.
	 */
	private TordeRioPreferences preferences;

	/**
	 * Each DAO is fetched once in initDao and reused by every query below.
	 */
	private MessageEntityDao messageEntityDao;
	private TopicEntityDao topicEntityDao;
	private UserEntityDao userEntityDao;
	private StickerPackDao stickerPackDao;
	private StickerDao stickerDao;

	/**
	 * Double-checked creation. The unlocked null test skips the lock once the instance exists. The
	 * second test inside the lock stops two threads that both saw null from each building one.
	 */
	public static ConversationManager getInstance(Context context) {

		if (defaultInstance == null) {
			synchronized (ConversationManager.class) {
				if (defaultInstance == null) {
					defaultInstance = new ConversationManager(context);
				}
			}
		}

		return defaultInstance;
	}

	private ConversationManager(Context context) {
		this.context = context;
		if (preferences == null) {
			this.preferences = TordeRioPreferences.getInstance().init(context);
		}
		initDao();
	}

	/**
	 * Must run before any query, because every DAO field stays null until it does.
	 */
	private void initDao() {
		DaoManager daoManager = DaoManager.getInstance(this.context);
		topicEntityDao = daoManager.getTopicEntityDao();
		messageEntityDao = daoManager.getMessageEntityDao();
		userEntityDao = daoManager.getUserEntityDao();
		stickerPackDao = daoManager.getStickerPackDao();
		stickerDao = daoManager.getStickerDao();
	}

	/**
	 * Inserts each user with the topic's local row id as its link. Nothing is stored when topicId
	 * has no cached topic. Users are inserted without checking for an existing row, so repeating a
	 * call stores them again.
	 */
	public void saveTopicUserList(String topicId, List<UserEntity> userList) {
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {
			for (UserEntity user : userList) {
				user.setTopicId(topicEntity.getId());
				userEntityDao.insert(user);
			}
		}
	}

	/**
	 * The topic only has to exist; the row deleted is the first one with this user id that is
	 * linked to that topic.
	 */
	public void removeUser(UserEntity user, String topicId) {
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {

			// Matches on both the user id and the topic's row id, so the same user's rows in other
			// topics are left alone.
			List<UserEntity> userEntities = userEntityDao.queryBuilder()
					.where(UserEntityDao.Properties.UserId.eq(user.getUserId()),
							UserEntityDao.Properties.TopicId.eq(topicEntity.getId())).list();
			if (userEntities.size() > 0) {
				userEntityDao.delete(userEntities.get(0));
			}
		}
	}

	/**
	 * Returns an empty list rather than null when the topic is unknown.
	 */
	public List<UserEntity> getTopicUserList(String topicId) {
		List<UserEntity> list = null;
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {

			list = userEntityDao.queryBuilder()
					.where(UserEntityDao.Properties.TopicId.eq(topicEntity.getId())).list();

		} else {
			list = new ArrayList<UserEntity>();
		}
		return list;
	}

	/**
	 * Returns the id of the newest confirmed message in the topic, meaning status 0 and a
	 * non-empty id. Returns an empty string when the topic is unknown or holds no such message.
	 * getLatestMessagesAndNotify uses the result as its 'after' cursor.
	 */
	public String getAfterMessageId(String topicId) {
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {
			LazyList<MessageEntity> messageEntities =
					messageEntityDao.queryBuilder()
							.where(MessageEntityDao.Properties.TopicId.eq(topicEntity.getId()),
									MessageEntityDao.Properties.Status.eq(0),
									MessageEntityDao.Properties.MessageId.notEq("")).listLazy();

			if (messageEntities.size() > 0) {
				// MessageComparator ranks messages by converted timestamp, so max picks the latest
				// one. For example, timestamps 100, 250 and 180 give the message stamped 250.
				MessageEntity messageEntity =
						Collections.max(messageEntities, new MessageComparator());
				return messageEntity.getMessageId();
			} else {
				messageEntities.close();
			}
		}
		return "";
	}

	/**
	 * Pages through the topic's cache newest first, 20 rows per page. Offset 0 gives the 20 latest
	 * rows and offset 20 the next 20 older ones. Returns an empty list for an unknown topic.
	 */
	public List<Message> getCachedChatHistory(String topicId, int offset) {

		List<Message> messages = new ArrayList<Message>();

		TopicEntity topicEntity = getTopicById(topicId);
		if (topicEntity == null) {
			return messages;
		}

		LazyList<MessageEntity> messageEntities =
				messageEntityDao.queryBuilder()
						.where(MessageEntityDao.Properties.TopicId.eq(topicEntity.getId()))
						.orderDesc(MessageEntityDao.Properties.Timestamp).offset(offset).limit(20)
						.listLazy();

		// Fills messages in place; the list stays empty when the page has no rows.
		analysisMessages(messageEntities, messages);
		// Closed only after analysisMessages has read every row it needs.
		messageEntities.close();

		return messages;
	}

	// A message still sending after 120 seconds is marked as unsent (status 2)
	private void checkMessageUnSent(MessageEntity message) {
		if (message.getStatus().intValue() == 1) {
			// The current time is in whole seconds since the epoch. For example, a message stamped
			// 1000 and checked at 1121 gives a difference of 121. That is over the 120 limit, so
			// the message becomes status 2.
			long timestamp = (Util.getFullUnixTime(message.getTimestamp()));
			long current = System.currentTimeMillis() / 1000;
			Log.d(TAG, "timestamp = " + timestamp + ", current = " + current + " = "
					+ (current - timestamp));
			if (current - timestamp > 120) {
				// The status changes in two places. The entity changes, so the message converted
				// from it shows 2 at once. The stored row, found through its message id, changes
				// too.
				message.setStatus(2);
				updateMessage(message.getMessageId(), 2);
			}
		}
	}

	/**
	 * Converts cached entities into typed messages and appends them to messages. Each row is first
	 * checked for a stale send. Rows whose type matches none of the handled names are skipped.
	 */
	private void analysisMessages(LazyList<MessageEntity> messageEntities, List<Message> messages) {
		if (messageEntities.size() > 0) {
			int size = messageEntities.size();
			// Walks from the last index down, turning the newest-first query order into
			// oldest-first output within the page.
			for (int i = size - 1; i >= 0; i--) {
				MessageEntity message = messageEntities.get(i);

				checkMessageUnSent(message);

				String msgType = message.getType();
				// Type names are compared ignoring case. The name 'sticky' maps to StickerMessage.
				if (msgType.equalsIgnoreCase("text")) {
					TextMessage txtMsg = new TextMessage();
					txtMsg.setText(message.getText());

					// A null or empty stored colour falls back to 000000, so every text message
					// leaves here with a colour.
					if (message.getTextColor() == null
							|| TextUtils.isEmpty(message.getTextColor())) {
						txtMsg.setTextColor("000000");
					} else {
						txtMsg.setTextColor(message.getTextColor());
					}
					txtMsg.setFromUserId(message.getFromUserId());
					txtMsg.setFromAliasId(message.getFromAliasId());
					txtMsg.setFromUserName(message.getFromUserName());
					txtMsg.setType("text");
					txtMsg.setTimestamp(message.getTimestamp());
					txtMsg.setStatus(message.getStatus());
					txtMsg.setMessageId(message.getMessageId());

					messages.add(txtMsg);

				} else if (msgType.equalsIgnoreCase("image")) {
					ImageMessage msg = new ImageMessage();
					msg.setFromUserId(message.getFromUserId());
					msg.setFromAliasId(message.getFromAliasId());
					msg.setFromUserName(message.getFromUserName());
					msg.setAttachmentId(message.getAttachmentId());
					msg.setHeight(message.getHeight());
					msg.setLocalPath(message.getAttachmentThumb());
					msg.setUrl(message.getAttachmentUrl());
					msg.setWidth(message.getWidth());
					msg.setType("image");
					msg.setMessageId(message.getMessageId());
					msg.setTimestamp(message.getTimestamp());
					msg.setStatus(message.getStatus());

					messages.add(msg);

				} else if (msgType.equalsIgnoreCase("sticky")) {
					StickerMessage msg = new StickerMessage();
					msg.setFromUserId(message.getFromUserId());
					msg.setFromAliasId(message.getFromAliasId());
					msg.setFromUserName(message.getFromUserName());
					msg.setStickerId(message.getStickerId());
					msg.setType("sticky");
					msg.setTimestamp(message.getTimestamp());
					msg.setStatus(message.getStatus());
					msg.setMessageId(message.getMessageId());

					messages.add(msg);

				} else if (msgType.equalsIgnoreCase("voice")) {
					VoiceMessage msg = new VoiceMessage();

					msg.setFromUserId(message.getFromUserId());
					msg.setFromAliasId(message.getFromAliasId());
					msg.setFromUserName(message.getFromUserName());
					msg.setAttachmentId(message.getAttachmentId());
					msg.setUrl(message.getAttachmentUrl());
					msg.setLength(message.getLength());
					msg.setType("voice");
					msg.setMessageId(message.getMessageId());
					msg.setTimestamp(message.getTimestamp());
					msg.setStatus(message.getStatus());

					messages.add(msg);
				} else if (msgType.equalsIgnoreCase("add_user")
						|| msgType.equalsIgnoreCase("kick_user")
						|| msgType.equalsIgnoreCase("left")) {
					// Membership events reuse TextMessage but keep their own type name, so callers
					// tell them apart by type. Message and alias ids are copied only when present.
					TextMessage txtMsg = new TextMessage();

					txtMsg.setText(message.getText());

					txtMsg.setType(msgType);
					txtMsg.setTimestamp(message.getTimestamp());
					txtMsg.setFromUserId(message.getFromUserId());
					if (message.getMessageId() != null) {
						txtMsg.setMessageId(message.getMessageId());
					}
					if (message.getFromAliasId() != null) {
						txtMsg.setFromAliasId(message.getFromAliasId());
					}
					messages.add(txtMsg);
				}
			}
		}
	}

	/**
	 * Builds the preview text for an incoming server message. Text messages give the text itself.
	 * Image, voice and sticker messages give a sentence built from from.fullname; for example,
	 * fullname X with type image gives 'X sent an image'. Other types, add_user included, yield an
	 * empty string.
	 */
	public static String getLastReceivedMessage(Context context, JSONObject message) {
		String lastReceived = "";
		String msgType;
		try {
			msgType = message.getString("type");

			if (TextUtils.equals(msgType, "text")) {
				lastReceived = message.getString("text");
			} else if (TextUtils.equals(msgType, "image")) {
				String fromName = message.getJSONObject("from").getString("fullname");
				lastReceived = String.format("%s sent an image", fromName);
			} else if (TextUtils.equals(msgType, "voice")) {
				String fromName = message.getJSONObject("from").getString("fullname");
				lastReceived = String.format("%s sent a voice message", fromName);
			} else if (TextUtils.equals(msgType, "sticky")) {
				String fromName = message.getJSONObject("from").getString("fullname");
				lastReceived = String.format("%s sent a sticker", fromName);
			} else if (TextUtils.equals(msgType, "add_user")) {

			}

		} catch (JSONException e) {
			// A missing key or wrongly typed field ends the parse with the empty string.
			e.printStackTrace();
			return lastReceived;
		}
		return lastReceived;
	}

	/**
	 * Stores a copy of topic when no row has its topic id, and returns that copy. Otherwise it
	 * returns the existing row unchanged, so fields of an already stored topic are not refreshed
	 * here.
	 */
	public TopicEntity addTopicToDB(TopicEntity topic) {
		TopicEntity topicDB;

		if (!checkTopicExists(topic.getTopicId())) {
			topicDB = new TopicEntity();
			topicDB.setTopicId(topic.getTopicId());
			topicDB.setName(topic.getName());
			topicDB.setImage(topic.getImage());
			topicDB.setType(topic.getType());
			topicDB.setNotification(topic.getNotification());

			// Optional fields are copied only when non-null. Game fields are copied as a group
			// keyed on the game id, and alias fields as a group keyed on the alias id.
			if (topic.getPathSub() != null) {
				topicDB.setPathSub(topic.getPathSub());
			}
			if (topic.getPathPub() != null) {
				topicDB.setPathPub(topic.getPathPub());
			}

			if (topic.getCreatorId() != null) {
				topicDB.setCreatorId(topic.getCreatorId());
			}
			if (topic.getCreatorName() != null) {
				topicDB.setCreatorName(topic.getCreatorName());
			}
			if (topic.getCreatorAvatar() != null) {
				topicDB.setCreatorAvatar(topic.getCreatorAvatar());
			}

			if (topic.getGameId() != null) {
				topicDB.setGameId(topic.getGameId());
				topicDB.setGamePackageName(topic.getGamePackageName());
				topicDB.setGameIcon(topic.getGameIcon());
				topicDB.setGameName(topic.getName());
			}

			if (topic.getAliasId() != null) {
				topicDB.setAliasId(topic.getAliasId());
				topicDB.setAliasName(topic.getAliasName());
				topicDB.setAliasAvatar(topic.getAliasAvatar());
			}


			topicEntityDao.insert(topicDB);

		} else {
			topicDB = getTopicEntityById(topic.getTopicId());
		}
		return topicDB;
	}

	/**
	 * True when at least one row has this server topic id.
	 */
	public boolean checkTopicExists(String topicId) {
		boolean result = true;

		Query<TopicEntity> query =
				topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId))
						.build();
		List<TopicEntity> findTopicEntities = query.list();
		if (findTopicEntities.size() == 0) {
			result = false;
		}
		return result;

	}

	/**
	 * An id with no stored message is ignored. When several rows share the id, only the first is
	 * updated.
	 */
	public void updateMessage(String messageId, int status) {
		MessageEntity messageEntity = getMessageEntityById(messageId);
		if (messageEntity != null) {
			messageEntity.setStatus(status);
			messageEntityDao.update(messageEntity);
		}
	}

	/**
	 * Copies upload results onto the stored image row found by message id. Nothing happens when no
	 * row matches.
	 */
	public void updateImageMessage(ImageMessage message) {
		MessageEntity messageEntity = getMessageEntityById(message.getMessageId());
		if (messageEntity != null) {
			messageEntity.setStatus(message.getStatus());
			if (message.getUrl() != null) {
				messageEntity.setAttachmentUrl(message.getUrl());
			}
			if (message.getLocalPath() != null) {
				messageEntity.setAttachmentThumb(message.getLocalPath());
			}
			messageEntity.setAttachmentId(message.getAttachmentId());
			messageEntity.setAttachmentThumb(message.getLocalPath());
			messageEntity.setWidth(message.getWidth());
			messageEntity.setHeight(message.getHeight());

			messageEntityDao.update(messageEntity);
		}
	}

	/**
	 * Overwrites status, URL and attachment id exactly as given, nulls included, on the stored
	 * voice row.
	 */
	public void updateVoiceMessage(VoiceMessage message) {
		MessageEntity messageEntity = getMessageEntityById(message.getMessageId());
		if (messageEntity != null) {
			messageEntity.setStatus(message.getStatus());
			messageEntity.setAttachmentUrl(message.getUrl());
			messageEntity.setAttachmentId(message.getAttachmentId());

			messageEntityDao.update(messageEntity);
		}
	}

	/**
	 * Deletes the first row with this message id, if there is one.
	 */
	public void deleteMessage(String messageId) {
		MessageEntity messageEntity = getMessageEntityById(messageId);
		if (messageEntity != null) {
			messageEntityDao.delete(messageEntity);
		}
	}

	/**
	 * Returns the first topic with this server topic id, or null.
	 */
	public TopicEntity getTopicEntityById(String topicId) {
		TopicEntity topicEntity;

		Query<TopicEntity> query =
				topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId))
						.build();
		List<TopicEntity> findTopics = query.list();

		topicEntity = findTopics.size() > 0 ? findTopics.get(0) : null;

		return topicEntity;
	}

	/**
	 * Runs the same query as getTopicEntityById and returns the first match or null.
	 */
	public TopicEntity getTopicById(String topicId) {
		TopicEntity topicEntity;

		Query<TopicEntity> query =
				topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId.eq(topicId))
						.build();
		List<TopicEntity> findTopicEntities = query.list();

		topicEntity = findTopicEntities.size() > 0 ? findTopicEntities.get(0) : null;

		return topicEntity;
	}

	/**
	 * Matches on message id alone, across all topics, and returns the first match or null.
	 */
	public MessageEntity getMessageEntityById(String messageId) {
		MessageEntity messageEntity;

		Query<MessageEntity> query =
				messageEntityDao.queryBuilder()
						.where(MessageEntityDao.Properties.MessageId.eq(messageId)).build();
		List<MessageEntity> findMessageEntities = query.list();

		messageEntity = findMessageEntities.size() > 0 ? findMessageEntities.get(0) : null;
		return messageEntity;
	}

	/**
	 * Matches on user id alone. For a user cached in several topics, the first stored row is
	 * returned.
	 */
	public UserEntity getUserEntityById(String userId) {
		UserEntity userEntity;

		Query<UserEntity> query =
				userEntityDao.queryBuilder().where(UserEntityDao.Properties.UserId.eq(userId))
						.build();
		List<UserEntity> findEntities = query.list();

		userEntity = findEntities.size() > 0 ? findEntities.get(0) : null;
		return userEntity;
	}

	/**
	 * Inserts without checking for an existing pack with the same id.
	 */
	public void saveStickerPack(StickerPack stickerPack) {
		stickerPackDao.insert(stickerPack);
	}

	public void saveStickerPacks(List<StickerPack> stickerPacks) {
		for (StickerPack stickerPack : stickerPacks) {
			stickerPackDao.insert(stickerPack);
		}
	}

	/**
	 * Links each sticker to the pack's local row id. The pack with stickerPackId must already be
	 * stored, because its row id is read for every sticker.
	 */
	public void saveStickers(List<Sticker> stickers, String stickerPackId) {
		StickerPack stickerPack = getStickerPackById(stickerPackId);

		for (Sticker sticker : stickers) {
			sticker.setStickerPackId(stickerPack.getId());
			stickerDao.insert(sticker);
		}
	}

	public StickerPack getStickerPackById(String stickerPackId) {
		StickerPack stickerPack;

		Query<StickerPack> query =
				stickerPackDao.queryBuilder()
						.where(StickerPackDao.Properties.StickerPackId.eq(stickerPackId)).build();
		List<StickerPack> findStickers = query.list();

		stickerPack = findStickers.size() > 0 ? findStickers.get(0) : null;
		return stickerPack;
	}

	/**
	 * Returns every stored pack with its stickers attached. Both tables are read in full once,
	 * then each pack collects the stickers whose pack link equals its row id. A pack with no
	 * stickers gets an empty list.
	 */
	public List<StickerPack> getAllStickers() {


		Query<StickerPack> query =
				stickerPackDao.queryBuilder().build();
		List<StickerPack> stickerPacks = query.list();

		List<Sticker> allStickers = stickerDao.queryBuilder().build().list();

		for (StickerPack stickerPack : stickerPacks) {
			List<Sticker> stickers = new ArrayList<Sticker>();

			for (Sticker sticker : allStickers) {
				if (stickerPack.getId().longValue() == sticker.getStickerPackId()) {
					stickers.add(sticker);
				}
			}

			stickerPack.setStickers(stickers);
		}

		return stickerPacks;
	}

	/**
	 * True when any row, in any topic, has this message id.
	 */
	public boolean checkMessageExists(String messageId) {
		boolean result = true;

		MessageEntity messageEntity = getMessageEntityById(messageId);
		if (messageEntity == null) {
			result = false;
		}
		return result;

	}

	/**
	 * Stores one message for a known topic unless its id is already cached. The status comes from
	 * the caller, except for membership events, which are always stored as 0. An id-less
	 * membership event is stored with an empty id, which getAfterMessageId skips.
	 */
	public void addMessageToDB(Message message, int status, String topicId) {
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {

			if (!checkMessageExists(message.getMessageId())) {
				MessageEntity messageEntity = null;
				String msgType = message.getType();
				// Each branch casts to the class that matches the type name. A Message whose type
				// string disagrees with its class throws ClassCastException.
				if (msgType.equalsIgnoreCase("text")) {
					TextMessage textMessage = (TextMessage) message;
					messageEntity = new MessageEntity();
					messageEntity.setType(msgType);
					messageEntity.setText(textMessage.getText());
					messageEntity.setTextColor(textMessage.getTextColor());
					messageEntity.setFromUserId(textMessage.getFromUserId());
					messageEntity.setFromAliasId(textMessage.getFromAliasId());
					messageEntity.setFromUserName(textMessage.getFromUserName());
					messageEntity.setMessageId(textMessage.getMessageId());
					messageEntity.setTimestamp(textMessage.getTimestamp());
					messageEntity.setTopicId(topicEntity.getId());
					messageEntity.setStatus(status);
				} else if (msgType.equalsIgnoreCase("image")) {
					ImageMessage imageMessage = (ImageMessage) message;
					messageEntity = new MessageEntity();
					messageEntity.setType(msgType);
					messageEntity.setFromUserId(imageMessage.getFromUserId());
					messageEntity.setFromAliasId(imageMessage.getFromAliasId());
					messageEntity.setFromUserName(imageMessage.getFromUserName());
					messageEntity.setMessageId(imageMessage.getMessageId());
					messageEntity.setTimestamp(imageMessage.getTimestamp());
					messageEntity.setWidth(imageMessage.getWidth());
					messageEntity.setHeight(imageMessage.getHeight());
					messageEntity.setAttachmentUrl(imageMessage.getUrl());
					messageEntity.setTopicId(topicEntity.getId());
					messageEntity.setStatus(status);
				} else if (msgType.equalsIgnoreCase("sticky")) {
					StickerMessage stickerMessage = (StickerMessage) message;
					messageEntity = new MessageEntity();
					messageEntity.setType(msgType);
					messageEntity.setFromUserId(stickerMessage.getFromUserId());
					messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
					messageEntity.setFromUserName(stickerMessage.getFromUserName());
					messageEntity.setMessageId(stickerMessage.getMessageId());
					messageEntity.setTimestamp(stickerMessage.getTimestamp());
					messageEntity.setStickerId(stickerMessage.getStickerId());
					messageEntity.setTopicId(topicEntity.getId());
					messageEntity.setStatus(status);
				} else if (msgType.equalsIgnoreCase("voice")) {
					VoiceMessage voiceMessage = (VoiceMessage) message;
					messageEntity = new MessageEntity();
					messageEntity.setType(msgType);
					messageEntity.setFromUserId(voiceMessage.getFromUserId());
					messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
					messageEntity.setFromUserName(voiceMessage.getFromUserName());
					messageEntity.setMessageId(voiceMessage.getMessageId());
					messageEntity.setTimestamp(voiceMessage.getTimestamp());
					messageEntity.setLength(voiceMessage.getLength());
					messageEntity.setAttachmentUrl(voiceMessage.getUrl());
					messageEntity.setTopicId(topicEntity.getId());
					messageEntity.setStatus(status);

				} else if (msgType.equalsIgnoreCase("add_user")
						|| msgType.equalsIgnoreCase("kick_user")) {
					TextMessage textMessage = (TextMessage) message;
					messageEntity = new MessageEntity();
					messageEntity.setType(msgType);
					messageEntity.setTopicId(topicEntity.getId());
					messageEntity.setFromUserId(textMessage.getFromUserId());
					messageEntity.setText(textMessage.getText());
					messageEntity.setTimestamp(textMessage.getTimestamp());

					if (textMessage.getMessageId() != null) {
						messageEntity.setMessageId(textMessage.getMessageId());
					} else {
						messageEntity.setMessageId("");
					}
					messageEntity.setStatus(0);
				}
				// Types outside these branches, 'left' included, leave the entity null, so nothing
				// is stored.
				if (messageEntity != null)
					messageEntityDao.insert(messageEntity);
			}

		}

	}

	/**
	 * Returns the same DAO instance this manager queries.
	 */
	public MessageEntityDao getMessageEntityDao() {
		return messageEntityDao;
	}

	public StickerPackDao getStickerPackDao() {
		return stickerPackDao;
	}

	/**
	 * Returns at once and does the work in background tasks. First, the ten topics with the latest
	 * Time are loaded. Then one refresh per topic is chained onto the previous task, so each
	 * topic's refresh starts only after the previous task finishes.
	 */
	public void syncMessages() {
		Task.callInBackground(new Callable<List<TopicEntity>>() {

			@Override
			public List<TopicEntity> call() throws Exception {
				Log.d(TAG, "getAllTopics");
				return topicEntityDao.queryBuilder().offset(0).limit(10)
						.orderDesc(TopicEntityDao.Properties.Time).build().list();
			}
		}).continueWithTask(new Continuation<List<TopicEntity>, Task<Void>>() {
			@Override
			public Task<Void> then(Task<List<TopicEntity>> t) throws Exception {
				// An already completed task seeds the chain, so the first topic's refresh attaches
				// with continueWithTask like the rest.
				Task<Void> task = Task.forResult(null);
				Log.d(TAG, "prepare sync");

				List<TopicEntity> topicEntities = t.getResult();
				for (final TopicEntity topicEntity : topicEntities) {
					task =
							task.continueWithTask(new Continuation<Void, Task<Void>>() {
								@Override
								public Task<Void> then(Task<Void> task) throws Exception {
									return getLatestMessagesAndNotify(topicEntity);
								}
							});
				}
				return null;
			}
		});
	}

	/**
	 * For one topic: request messages after the newest cached id, then reload the latest 40; the
	 * topic's cached messages are wiped only once that page has arrived.
	 */
	private Task<Void> getLatestMessagesAndNotify(final TopicEntity topic) {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				String result = null;
				Log.d(TAG, "get all latest message");
				// An empty cursor skips the request and leaves result null. The cursor is empty
				// for an unknown topic or one with no confirmed messages.
				String lastMessageIdInDB = getAfterMessageId(topic.getTopicId());

				if (!TextUtils.isEmpty(lastMessageIdInDB)) {
					String path =
							String.format(
									"https://chat-api.example/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0",
									topic.getTopicId(),
									preferences.getAccessToken(),
									"en");

					URIBuilder builder = new URIBuilder(path);
					// URIBuilder adds the limit of 101 and the cursor as query parameters,
					// encoding the message id.
					builder.addParameter("limit", "101");
					builder.addParameter("after", lastMessageIdInDB);

					String url = builder.build().toString();

					result = TordeRioWS.httpRequest(url);
				}

				return result;
			}
		}).continueWithTask(new Continuation<String, Task<Void>>() {

			@Override
			public Task<Void> then(Task<String> task) throws Exception {
				Log.d(TAG, "sync messages");
				// The full reload of the latest page runs after the cursor request completes.
				getLatestMessages(topic);
				return null;
			}
		});
	}

	/**
	 * Sets the unread flag on the topic found by server id; unknown ids are ignored.
	 */
	public void updateTopicRead(String topicId, boolean unread) {
		TopicEntity topicEntity = getTopicById(topicId);
		if (topicEntity != null) {
			topicEntity.setUnread(unread);
			topicEntityDao.update(topicEntity);
		}
	}

	/**
	 * Fetches the latest 40 messages with read=1 and stores them with status 0 in place of the
	 * topic's cached messages.
	 */
	private void getLatestMessages(final TopicEntity topic) {
		Task.callInBackground(new Callable<String>() {

			@Override
			public String call() throws Exception {
				String path =
						String.format(
								"https://chat-api.example/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0&limit=%4$s&read=%5$s",
								topic.getTopicId(),
								preferences.getAccessToken(),
								"en",
								"40",
								"1");

				return TordeRioWS.httpRequest(path);
			}
		}).continueWithTask(new Continuation<String, Task<Void>>() {

			@Override
			public Task<Void> then(Task<String> task) throws Exception {
				// The response body is parsed into typed messages before any row is touched.
				JSONObject result = new JSONObject(task.getResult());
				List<Message> messages = JSONUtil.parseMessages(result);

				Log.d(TAG, "delete topic messages");
				// The wipe has to come before the fresh page is stored; otherwise it would be
				// inserted alongside the old rows.
				List<MessageEntity> messageEntities =
						messageEntityDao.queryBuilder()
								.where(MessageEntityDao.Properties.TopicId.eq(topic.getId()))
								.list();
				// Rows are deleted one at a time, matched by the topic's local row id.
				for (MessageEntity messageEntity : messageEntities) {
					messageEntityDao.delete(messageEntity);
				}

				// This topic's cache is now empty. The duplicate test in addMessagesToDB can
				// therefore skip only ids held by other topics or repeated within the page.
				addMessagesToDB(messages, topic);
				return null;
			}
		});
	}

	public void addMessagesToDB(List<Message> messages, TopicEntity topic) {
		// Messages link to the topic's local row id, not its server topic id.
		long topicIdDB = topic.getId();

		int size = messages.size();
		Log.d(TAG, "size:" + size);

		// Every message is stored with status 0, whatever status the parsed message carries.
		for (int i = 0; i < size; i++) {
			Message message = messages.get(i);
			MessageEntity messageEntity = new MessageEntity();
			String msgType = message.getType();

			if (msgType.equalsIgnoreCase("text")) {
				TextMessage textMessage = (TextMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(msgType);
				messageEntity.setText(textMessage.getText());
				messageEntity.setTextColor(textMessage.getTextColor());
				messageEntity.setFromAliasId(textMessage.getFromAliasId());
				messageEntity.setFromUserId(textMessage.getFromUserId());
				messageEntity.setFromUserName(textMessage.getFromUserName());
				messageEntity.setMessageId(textMessage.getMessageId());
				messageEntity.setTimestamp(textMessage.getTimestamp());
				messageEntity.setTopicId(topicIdDB);
				messageEntity.setStatus(0);
			} else if (msgType.equalsIgnoreCase("image")) {
				ImageMessage imageMessage = (ImageMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(msgType);
				messageEntity.setFromUserId(imageMessage.getFromUserId());
				messageEntity.setFromAliasId(imageMessage.getFromAliasId());
				messageEntity.setFromUserName(imageMessage.getFromUserName());
				messageEntity.setMessageId(imageMessage.getMessageId());
				messageEntity.setTimestamp(imageMessage.getTimestamp());
				messageEntity.setWidth(imageMessage.getWidth());
				messageEntity.setHeight(imageMessage.getHeight());
				messageEntity.setAttachmentUrl(imageMessage.getUrl());
				messageEntity.setTopicId(topicIdDB);
				messageEntity.setStatus(0);
			} else if (msgType.equalsIgnoreCase("sticky")) {
				StickerMessage stickerMessage = (StickerMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(msgType);
				messageEntity.setFromUserId(stickerMessage.getFromUserId());
				messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
				messageEntity.setFromUserName(stickerMessage.getFromUserName());
				messageEntity.setMessageId(stickerMessage.getMessageId());
				messageEntity.setTimestamp(stickerMessage.getTimestamp());
				messageEntity.setStickerId(stickerMessage.getStickerId());
				messageEntity.setTopicId(topicIdDB);
				messageEntity.setStatus(0);
			} else if (msgType.equalsIgnoreCase("voice")) {
				VoiceMessage voiceMessage = (VoiceMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(msgType);
				messageEntity.setFromUserId(voiceMessage.getFromUserId());
				messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
				messageEntity.setFromUserName(voiceMessage.getFromUserName());
				messageEntity.setMessageId(voiceMessage.getMessageId());
				messageEntity.setTimestamp(voiceMessage.getTimestamp());
				messageEntity.setLength(voiceMessage.getLength());
				messageEntity.setAttachmentUrl(voiceMessage.getUrl());
				messageEntity.setTopicId(topicIdDB);
				messageEntity.setStatus(0);

			} else if (msgType.equalsIgnoreCase("add_user")
					|| msgType.equalsIgnoreCase("kick_user")) {
				TextMessage textMessage = (TextMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(msgType);
				messageEntity.setTopicId(topicIdDB);
				messageEntity.setFromUserId(textMessage.getFromUserId());
				messageEntity.setText(textMessage.getText());
				messageEntity.setTimestamp(textMessage.getTimestamp());

				if (textMessage.getMessageId() != null) {
					messageEntity.setMessageId(textMessage.getMessageId());
				} else {
					messageEntity.setMessageId("");
				}
				messageEntity.setStatus(0);
			}
			// The duplicate test is by message id across all topics. An id-less membership event
			// gets the empty id, so once one such row exists, later id-less events match it and
			// are skipped.
			if (!checkMessageExists(messageEntity.getMessageId())) {
				messageEntityDao.insert(messageEntity);
			}
		}

	}

	/**
	 * Copies only the notification setting from topic onto the stored row with the same topic id.
	 */
	public void updateTopicNotification(TopicEntity topic) {
		TopicEntity topicEntity = getTopicEntityById(topic.getTopicId());
		if (topicEntity != null) {
			topicEntity.setNotification(topic.getNotification());

			topicEntityDao.update(topicEntity);
		}
	}

	/**
	 * Replaces the topic's alias id, avatar and name together; unknown topic ids are ignored.
	 */
	public void updateTopicAlias(String topicId, Alias alias) {
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {
			topicEntity.setAliasId(alias.getAliasId());
			topicEntity.setAliasAvatar(alias.getAvatar());
			topicEntity.setAliasName(alias.getAliasName());

			topicEntityDao.update(topicEntity);
		}
	}

	/**
	 * Lists up to six names. From seven names on, only the first six are shown and the rest are
	 * counted. For example, 8 names a to h give 'Seen by a, b, c, d, e, f, 2 more', and exactly 7
	 * give the first six plus ', 1 more'.
	 */
	public static String getSeenMessage(Context context, List<String> from) {
		String format = "Seen by %s";
		int max = 6;
		if (from.size() < max + 1) {
			return String.format(format, "" + TextUtils.join(", ", from));
		} else {
			String seenBy =
					String.format(format, "" + TextUtils.join(", ", from.subList(0, max))) + ", "
							+ (from.size() - max) + " more";

			return seenBy;
		}

	}

	/** Orders messages by timestamp */
	private class MessageComparator implements Comparator<MessageEntity> {

		@Override
		public int compare(MessageEntity obj1, MessageEntity obj2) {
			long time1 = Util.getFullUnixTime(obj1.getTimestamp());
			long time2 = Util.getFullUnixTime(obj2.getTimestamp());
			return time1 > time2 ? 1 : -1;
		}
	}
}
