/*
 * Converts JSON text and server responses into the app's chat, game and player models, with two
 * kinds of static helper that share no state. The typed getters wrap single org.json lookups, log
 * a warning through TordeRioLog on JSONException, and hand back the caller's default or null. The
 * parse methods expect a response whose payload sits under a "data" object. They read keys
 * directly with the throwing org.json calls and catch JSONException with printStackTrace. A
 * missing or mistyped required key therefore stops parsing, and the caller gets whatever was built
 * up to that point.
 */
package com.torderio.android.core.utility;

import android.text.TextUtils;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.entity.Game;
import com.torderio.android.core.entity.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class JSONUtil.
 */
public class JSONUtil {

  /**
   * Creates the jSON object.
   * 
   * @param data
   *          the data
   * @return the jSON object
   */
  public static JSONObject createJSONObject(String data) {
    // Stays null when the text is not valid JSON or its top level is not an object; the warning is
    // logged and nothing is thrown, so callers must null-check the result.
    JSONObject object = null;
    try {
      object = new JSONObject(data);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return object;
  }

  /**
   * Creates the jSON array.
   * 
   * @param data
   *          the data
   * @return the jSON array
   */
  public static JSONArray createJSONArray(String data) {
    // Same contract as createJSONObject: null comes back when the text does not parse as a JSON
    // array.
    JSONArray array = null;
    try {
      array = new JSONArray(data);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return array;
  }

  /**
   * Gets the string.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @param defVal
   *          the def val
   * @return the string
   */
  public static String getString(JSONObject object, String key, String defVal) {
    // Only JSONException is caught, so a null object still throws NullPointerException. defVal
    // comes back when the key is absent or its value can't be read as a string; org.json may
    // coerce non-string values into their text form.
    String ret = defVal;
    try {
      ret = object.getString(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the string.
   * 
   * @param array
   *          the array
   * @param position
   *          the position
   * @param defVal
   *          the def val
   * @return the string
   */
  public static String getString(JSONArray array, int position, String defVal) {
    // A position outside 0..length-1 raises JSONException inside org.json, so it yields defVal
    // rather than an index exception.
    String ret = defVal;
    try {
      ret = array.getString(position);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the boolean.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @param defVal
   *          the def val
   * @return the boolean
   */
  public static boolean getBoolean(JSONObject object, String key, boolean defVal) {
    // org.json may accept the strings "true" and "false" as well as real booleans; any other value
    // gives defVal plus a logged warning.
    boolean ret = defVal;
    try {
      ret = object.getBoolean(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the boolean.
   * 
   * @param array
   *          the array
   * @param position
   *          the position
   * @param defVal
   *          the def val
   * @return the boolean
   */
  public static boolean getBoolean(JSONArray array, int position, boolean defVal) {
    // Out-of-range positions and values that can't be read as booleans both fall back to defVal.
    boolean ret = defVal;
    try {
      ret = array.getBoolean(position);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the int.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @param defVal
   *          the def val
   * @return the int
   */
  public static int getInt(JSONObject object, String key, int defVal) {
    // org.json coerces numbers and numeric strings, so a stored 12.7 or "12" comes back as 12. A
    // non-numeric value or a missing key gives defVal.
    int ret = defVal;
    try {
      ret = object.getInt(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the int.
   * 
   * @param array
   *          the array
   * @param position
   *          the position
   * @param defVal
   *          the def val
   * @return the int
   */
  public static int getInt(JSONArray array, int position, int defVal) {
    // Same coercion and fallback as the keyed getInt, applied to an array slot.
    int ret = defVal;
    try {
      ret = array.getInt(position);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the long.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @param defVal
   *          the def val
   * @return the long
   */
  public static long getLong(JSONObject object, String key, long defVal) {
    // Numeric values are narrowed or parsed to long by org.json; anything it can't convert, or an
    // absent key, returns defVal.
    long ret = defVal;
    try {
      ret = object.getLong(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the long.
   * 
   * @param array
   *          the array
   * @param position
   *          the position
   * @param defVal
   *          the def val
   * @return the long
   */
  public static long getLong(JSONArray array, int position, long defVal) {
    // Array counterpart of getLong: a bad position or unconvertible value returns defVal.
    long ret = defVal;
    try {
      ret = array.getLong(position);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the double.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @param defVal
   *          the def val
   * @return the double
   */
  public static double getDouble(JSONObject object, String key, double defVal) {
    // Returns defVal when the key is missing or the value can't be read as a double.
    double ret = defVal;
    try {
      ret = object.getDouble(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the double.
   * 
   * @param array
   *          the array
   * @param position
   *          the position
   * @param defVal
   *          the def val
   * @return the double
   */
  public static double getDouble(JSONArray array, int position, double defVal) {
    // Returns defVal for a missing slot or a non-numeric value.
    double ret = defVal;
    try {
      ret = array.getDouble(position);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the jSON object.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @return the jSON object
   */
  public static JSONObject getJSONObject(JSONObject object, String key) {
    // Null when the key is absent or maps to something other than a JSON object; callers must
    // check before chaining further lookups.
    JSONObject ret = null;
    try {
      ret = object.getJSONObject(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the jSON object.
   * 
   * @param array
   *          the array
   * @param position
   *          the position
   * @return the jSON object
   */
  public static JSONObject getJSONObject(JSONArray array, int position) {
    // Null when the position is out of range or the element is not an object.
    JSONObject ret = null;
    try {
      ret = array.getJSONObject(position);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  /**
   * Gets the jSON array.
   * 
   * @param object
   *          the object
   * @param key
   *          the key
   * @return the jSON array
   */
  public static JSONArray getJSONArray(JSONObject object, String key) {
    // Keyed lookup only, with no array-position counterpart. Null comes back when the key is
    // missing or its value is not an array.
    JSONArray ret = null;
    try {
      ret = object.getJSONArray(key);
    } catch (JSONException e) {
      TordeRioLog.w(e.getMessage());
    }
    return ret;
  }

  public static Player parseUserInfo(JSONObject result) {
    // The result stays null only when "data" is missing. Once the Player is created, a failure on
    // any later key returns that Player with only the fields set before the failing key.
    Player user = null;
    try {
      JSONObject data = result.getJSONObject("data");

      user = new Player();
      user.setAvatar(data.getString("avatar"));
      user.setName(data.getString("fullname"));
      user.setUserId(data.getString("userId"));
      user.setUseAlias(data.getString("useAlias"));
      user.setDefaultAlias(data.getString("defaultAlias"));
      // The fields "vipLevel" and "totalFollower" are required ints, so a missing or non-numeric
      // value ends parsing here and leaves later setters uncalled.
      user.setVip(data.getInt("vipLevel"));
      user.setTotalFollowers(data.getInt("totalFollower"));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return user;
  }

  public static Game parseGameInfo(JSONObject result) {
    // Same partial-result rule as parseUserInfo: null only if "data" is absent, otherwise a Game
    // filled up to the first missing key.
    Game game = null;
    try {
      JSONObject data = result.getJSONObject("data");
      game = new Game();

      game.setIcon(data.getString("icon"));
      game.setGameId(data.getString("gameId"));
      game.setName(data.getString("name"));
      game.setTotalPlayers(data.getInt("totalPlayer"));
      game.setTotalClans(data.getInt("totalClan"));

      // The alias block is optional. An empty alias object ({}) is skipped by the length check,
      // but a non-empty one must carry all three of avatar, aliasId and alias, or the exception
      // stops parsing.
      if (data.has("alias")) {
        JSONObject alias = data.getJSONObject("alias");
        if (alias.length() > 0) {
          game.setAliasAvatar(alias.getString("avatar"));
          game.setAliasId(alias.getString("aliasId"));
          game.setAliasName(alias.getString("alias"));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return game;

  }

  /**
   * Never returns null. If "data", "players" or a required key is missing, the list holds the
   * players parsed before the failing entry and the rest are dropped.
   */
  public static List<Player> parsePlayers(JSONObject result) {
    List<Player> players = new ArrayList<Player>();
    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray playersArr = data.getJSONArray("players");
      for (int i = 0, length = playersArr.length(); i < length; i++) {
        JSONObject playerObj = playersArr.getJSONObject(i);
        Player player = new Player();
        player.setAvatar(playerObj.getString("avatar"));
        player.setName(playerObj.getString("fullname"));
        player.setUserId(playerObj.getString("userId"));

        // The keys aliasId, followed and followedMe are optional; when absent, the Player keeps
        // whatever default its class gives those fields.
        if (playerObj.has("aliasId")) {
          player.setAliasId(playerObj.getString("aliasId"));
        }

        if (playerObj.has("followed")) {
          player.setFollowed(playerObj.getBoolean("followed"));
        }
        
        if (playerObj.has("followedMe")) {
        	player.setFollowedMe(playerObj.getBoolean("followedMe"));
        }
        players.add(player);
      }
      return players;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return players;
  }

  /**
   * Reads "data.clans"; each entry needs image, name, clanId, totalMember and cover. The first
   * entry missing one of them ends the loop, and the clans parsed before it are returned.
   */
  public static List<Clan> parseClans(JSONObject result) {
    List<Clan> clans = new ArrayList<Clan>();
    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray playersArr = data.getJSONArray("clans");
      for (int i = 0, length = playersArr.length(); i < length; i++) {
        JSONObject clanObj = playersArr.getJSONObject(i);
        Clan clan = new Clan();
        clan.setImage(clanObj.getString("image"));
        clan.setName(clanObj.getString("name"));
        clan.setClanId(clanObj.getString("clanId"));
        clan.setTotalMember(clanObj.getInt("totalMember"));
        clan.setCover(clanObj.getString("cover"));

        clans.add(clan);
      }
      return clans;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return clans;
  }

  /**
   * Unlike the other list parsers, the try sits inside the loop, so a malformed entry is skipped
   * and later entries are still parsed. For example, with entries [ok, bad, ok] two languages come
   * back. Only a null array throws out of the method.
   */
  public static List<Language> parseLanguage(JSONArray result) {
    List<Language> langList = new ArrayList<Language>();
    for (int i = 0, length = result.length(); i < length; i++) {
      try {
        JSONObject langObj = result.getJSONObject(i);
        Language language = new Language();
        language.setFlag(langObj.getString("flag"));
        language.setCode(langObj.getString("code"));
        language.setName(langObj.getString("name"));
        // The JSON key "data" here is a field of each language entry, stored as its download URL,
        // and is not the response envelope the other parsers read.
        language.setDownloadUrl(langObj.getString("data"));

        langList.add(language);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return langList;
  }

  /**
   * Builds conversation summaries from "data.topics". Each topic needs name, type, topicId, image,
   * pathPub, unread, an options object with qos, and a lastMsg object; a missing one of these ends
   * the whole loop.
   */
  public static List<TopicEntity> parseRecentChat(JSONObject result) {
    List<TopicEntity> topics = new ArrayList<TopicEntity>();
    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray topicArr = data.getJSONArray("topics");
      for (int i = 0, length = topicArr.length(); i < length; i++) {
        // These are reset for every topic so that sender or text from a previous topic never leaks
        // into a topic whose lastMsg lacks those keys.
        String lastMsgBy = "";
        String lastMsg = "";
        JSONObject topicObj = topicArr.getJSONObject(i);
        TopicEntity topic = new TopicEntity();
        topic.setName(topicObj.getString("name"));
        topic.setType(topicObj.getString("type"));
        topic.setTopicId(topicObj.getString("topicId"));
        topic.setImage(topicObj.getString("image"));
        topic.setPathPub(topicObj.getString("pathPub"));
        topic.setUnread(topicObj.getBoolean("unread"));

        JSONObject options = topicObj.getJSONObject("options");
        topic.setQos(options.getInt("qos"));

        if (topicObj.has("time"))
          topic.setTime(topicObj.getString("time"));

        // The lastMsg object itself is required, even though its fullname and text keys are
        // optional.
        JSONObject lastMsgObj = topicObj.getJSONObject("lastMsg");

        if (lastMsgObj.has("fullname"))
          lastMsgBy = lastMsgObj.getString("fullname");
        if (lastMsgObj.has("text"))
          lastMsg = lastMsgObj.getString("text");

        // One-to-one chats of type "user" show the bare text. Any other type prefixes the sender,
        // so sender "Ann" with text "hi" becomes "Ann: hi".
        if (topicObj.getString("type").equals("user"))
          topic.setLastMessage(lastMsg);
        else
          topic.setLastMessage(String.format("%s: %s", lastMsgBy, lastMsg));
        topics.add(topic);
      }
      return topics;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return topics;
  }

  /**
   * Each entry needs avatar and fullname, and the first entry missing one ends parsing with the
   * earlier entries kept.
   */
  public static List<People> parseGamePlayers(JSONObject result) {
    List<People> buddieList = new ArrayList<People>();

    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray array = data.getJSONArray("users");
      for (int i = 0, length = array.length(); i < length; i++) {
        JSONObject obj = array.getJSONObject(i);
        People user = new People();
        user.setAvatar(obj.getString("avatar"));
        user.setName(obj.getString("fullname"));

        // Exactly one identifier is set: aliasId when present, otherwise userId, which is then
        // required. A People built from an alias has no userId.
        if (obj.has("aliasId")) {
          user.setAliasId(obj.getString("aliasId"));
        } else {
          user.setUserId(obj.getString("userId"));
        }

        // Entries without a level are treated as level 1 rather than left at the class default.
        if (obj.has("level")) {
          user.setLevel(obj.getInt("level"));
        } else {
          user.setLevel(1);
        }

        buddieList.add(user);
      }
      return buddieList;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return buddieList;
  }

  /**
   * Every clan needs clanId, name, image, totalMember, status, memberStatus, role and a creator
   * object, and only the creator's userId is kept. An empty "clans" array returns an empty list.
   */
  public static List<Clan> parseGameClansList(JSONObject result) {
    List<Clan> clanList = new ArrayList<Clan>();
    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray clanArr = data.getJSONArray("clans");
      int length = clanArr.length();
      if (length > 0) {
        for (int i = 0; i < length; i++) {
          JSONObject clanObj = clanArr.getJSONObject(i);
          Clan cl = new Clan();
          cl.setClanId(clanObj.getString("clanId"));
          cl.setName(clanObj.getString("name"));
          cl.setImage(clanObj.getString("image"));
          cl.setTotalMember(clanObj.getInt("totalMember"));
          cl.setStatus(clanObj.getString("status"));
          cl.setMemberStatus(clanObj.getString("memberStatus"));
          cl.setRole(clanObj.getString("role"));
          JSONObject creatorObj = clanObj.getJSONObject("creator");
          cl.setCreatorId(creatorObj.getString("userId"));

          clanList.add(cl);
        }
        return clanList;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return clanList;
  }

  /**
   * Turns "data.messages" into typed Message objects; entries whose type is not text, add_user,
   * kick_user, sticky, image or voice are silently skipped. All built messages get status 0.
   */
  public static List<Message> parseMessages(JSONObject result) {
    List<Message> messageList = new ArrayList<Message>();

    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray array = data.getJSONArray("messages");

      // Declared outside the loop and cleared at the end of each pass, so one message's sender id
      // can't carry over to the next.
      String fromUserId = null;
      String fromAliasId = null;
      String type = null;
      // Walks the array from last to first, so the returned list is reversed: input [m0, m1, m2]
      // yields [m2, m1, m0]. A failure at index 2 of five entries returns only the messages from
      // indices 4 and 3.
      for (int i = array.length() - 1; i >= 0; i--) {
        JSONObject messageObj = array.getJSONObject(i);

        JSONObject fromObj = messageObj.getJSONObject("from");
        type = messageObj.getString("type");

        // Only one of the two sender ids is filled per message. A sender with aliasId leaves
        // fromUserId null, and one without must carry userId.
        if (fromObj.has("aliasId")) {
          fromAliasId = fromObj.getString("aliasId");
        } else {
          fromUserId = fromObj.getString("userId");
        }

        if (TextUtils.equals(type, "text")) {
          TextMessage message = new TextMessage();

          message.setText(messageObj.getString("text"));
          if (messageObj.has("textColor")) {
            // Any colour value containing '#' is replaced by "000000", as is a missing colour;
            // only values without '#' pass through unchanged.
            if (messageObj.getString("textColor").contains("#")) {
              message.setTextColor("000000");
            } else {
              message.setTextColor(messageObj.getString("textColor"));
            }
          } else {
            message.setTextColor("000000");
          }
          message.setTimestamp(messageObj.getString("timestamp"));
          message.setMessageId(messageObj.getString("messageId"));
          message.setFromUserAvatar(fromObj.getString("avatar"));
          message.setFromUserId(fromUserId);
          message.setFromAliasId(fromAliasId);
          message.setFromUserName(fromObj.getString("fullname"));
          message.setType(type);
          message.setStatus(0);
          messageList.add(message);
        } else if (TextUtils.equals(type, "add_user")
            || TextUtils.equals(type, "kick_user")) {
          // System Message
          TextMessage message = new TextMessage();
          // The messageId of system messages is optional, unlike the other types.
          message.setText(messageObj.getString("text"));
          // System messages take no avatar or display name from "from", though the from object and
          // one of its ids are still required above.
          message.setType(type);
          message.setFromUserId(fromUserId);
          message.setFromAliasId(fromAliasId);

          message.setTimestamp(messageObj.getString("timestamp"));
          if (messageObj.has("messageId")) {
            message.setMessageId(messageObj.getString("messageId"));
          }
          message.setStatus(0);
          messageList.add(message);

        } else if (TextUtils.equals(type, "sticky")) {
          // The sticker id is required and passed to the constructor; sticker messages carry no
          // text.
          StickerMessage message = new StickerMessage(messageObj.getString("emojiId"));
          message.setType(type);
          message.setTimestamp(messageObj.getString("timestamp"));
          message.setMessageId(messageObj.getString("messageId"));
          message.setFromUserAvatar(fromObj.getString("avatar"));
          message.setFromUserId(fromUserId);
          message.setFromAliasId(fromAliasId);
          message.setFromUserName(fromObj.getString("fullname"));
          message.setStatus(0);
          messageList.add(message);
        } else if (TextUtils.equals(type, "image")) {
          ImageMessage message = new ImageMessage();

          // The keys attachmentId, height and width are optional for images, while thumb, url,
          // messageId, timestamp, avatar and fullname are required.
          if (messageObj.has("attachmentId"))
            message.setAttachmentId(messageObj.getString("attachmentId"));
          if (messageObj.has("height"))
            message.setHeight(messageObj.getInt("height"));
          if (messageObj.has("width"))
            message.setWidth(messageObj.getInt("width"));

          message.setThumb(messageObj.getString("thumb"));
          message.setUrl(messageObj.getString("url"));
          message.setType(type);

          message.setMessageId(messageObj.getString("messageId"));
          message.setTimestamp(messageObj.getString("timestamp"));

          message.setFromUserAvatar(fromObj.getString("avatar"));
          message.setFromUserId(fromUserId);
          message.setFromAliasId(fromAliasId);
          message.setFromUserName(fromObj.getString("fullname"));
          message.setStatus(0);
          messageList.add(message);
        } else if (TextUtils.equals(type, "voice")) {
          // Voice messages differ from images: attachmentId, url and the numeric length are all
          // required.
          VoiceMessage message = new VoiceMessage();

          message.setAttachmentId(messageObj.getString("attachmentId"));
          message.setUrl(messageObj.getString("url"));
          message.setType(type);

          message.setMessageId(messageObj.getString("messageId"));
          message.setTimestamp(messageObj.getString("timestamp"));

          message.setFromUserAvatar(fromObj.getString("avatar"));
          message.setFromUserId(fromUserId);
          message.setFromAliasId(fromAliasId);
          message.setFromUserName(fromObj.getString("fullname"));
          message.setLength(messageObj.getLong("length"));
          message.setStatus(0);
          messageList.add(message);
        }
        // Cleared after every branch, including skipped types, so each pass starts with no sender
        // or type.
        fromAliasId = null;
        fromUserId = null;
        type = null;
      }
      return messageList;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return messageList;
  }

  /**
   * Builds a single topic from "data". The TopicEntity is created before any lookup, so the method
   * never returns null; a missing "data" yields an empty topic.
   */
  public static TopicEntity parseTopicInfo(JSONObject result) {
    TopicEntity chatTopic = null;
    try {
      chatTopic = new TopicEntity();
      JSONObject data = result.getJSONObject("data");
      // Required values are read into locals and assigned only at the setters further down. If
      // topicId, name, image, type, pathPub or options.qos is missing, the topic keeps at most the
      // notification flag.
      String topicId = data.getString("topicId");
      String name = data.getString("name");
      String avatar = data.getString("image");

      // An absent notification key means notifications default to on.
      if (data.has("notification")) {
        chatTopic.setNotification(data.getBoolean("notification"));
      } else {
        chatTopic.setNotification(true);
      }

      String topicType = data.getString("type");
      String pathPub = data.getString("pathPub");

      JSONObject options = data.getJSONObject("options");
      int qos = options.getInt("qos");

      chatTopic.setImage(avatar);
      chatTopic.setName(name);
      chatTopic.setPathPub(pathPub);
      chatTopic.setQos(qos);
      chatTopic.setTopicId(topicId);
      chatTopic.setType(topicType);

      // The blocks for subType, creator, pathSub, game and alias are each optional. When one is
      // present, all of its inner keys are required, and a failure there keeps the fields set by
      // earlier blocks but skips later ones.
      if (data.has("subType")) {
        chatTopic.setSubType(data.getString("subType"));
      }

      if (data.has("creator")) {
        JSONObject creatorObj = data.getJSONObject("creator");
        chatTopic.setCreatorId(creatorObj.getString("userId"));
        chatTopic.setCreatorAvatar(creatorObj.getString("avatar"));
        chatTopic.setCreatorName(creatorObj.getString("fullname"));
      }

      if (data.has("pathSub")) {
        chatTopic.setPathSub(data.getString("pathSub"));
      }

      // game package name, icon, id and name
      if (data.has("game")) {
        // The game's bundleId is stored as the package name.
        JSONObject gameObj = data.getJSONObject("game");
        chatTopic.setGamePackageName(gameObj.getString("bundleId"));
        chatTopic.setGameIcon(gameObj.getString("icon"));
        chatTopic.setGameId(gameObj.getString("gameId"));
        chatTopic.setGameName(gameObj.getString("name"));
      }

      // Alias name, id and avatar come from the alias, aliasId and avatar keys of the nested
      // object.
      if (data.has("alias")) {
        JSONObject aliasObj = data.getJSONObject("alias");
        chatTopic.setAliasName(aliasObj.getString("alias"));
        chatTopic.setAliasId(aliasObj.getString("aliasId"));
        chatTopic.setAliasAvatar(aliasObj.getString("avatar"));
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return chatTopic;
  }

  /**
   * Returns a concrete ArrayList. Only avatar and fullname are required per user; the first user
   * missing either ends parsing with earlier users kept.
   */
  public static ArrayList<UserEntity> parseChatUserList(JSONObject result) {
    ArrayList<UserEntity> users = new ArrayList<UserEntity>();

    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray array = data.getJSONArray("users");
      for (int i = 0, length = array.length(); i < length; i++) {
        UserEntity user = new UserEntity();

        JSONObject userObj = array.getJSONObject(i);
        user.setAvatar(userObj.getString("avatar"));
        user.setDisplayName(userObj.getString("fullname"));

        // Unlike parseGamePlayers, both userId and aliasId may be set on the same user, and role
        // and level stay at defaults when absent.
        if (userObj.has("userId")) {
          user.setUserId(userObj.getString("userId"));
        }

        if (userObj.has("aliasId")) {
          user.setAliasId(userObj.getString("aliasId"));
        }

        if (userObj.has("role")) {
          user.setRole(userObj.getString("role"));
        }

        if (userObj.has("level")) {
          user.setLevel(userObj.getInt("level"));
        }
        users.add(user);
      }
      return users;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return users;
  }

  /**
   * Builds sticker packs from "data.stickers", each with its own emoji list. A failure inside any
   * pack, including one of its emojis, drops that pack and every later one, and earlier packs are
   * kept.
   */
  public static List<StickerPack> parseMyStickers(JSONObject result) {
    List<StickerPack> stickerPacks = new ArrayList<StickerPack>();
    try {
      JSONObject data = result.getJSONObject("data");
      JSONArray array = data.getJSONArray("stickers");
      for (int i = 0, length = array.length(); i < length; i++) {
        StickerPack stickerPack = new StickerPack();
        JSONObject stickerObj = array.getJSONObject(i);
        stickerPack.setTabIcon(stickerObj.getString("icon"));
        // The pack's "stickerId" key becomes the pack id, while each emoji's "emojiId" becomes the
        // individual sticker id.
        stickerPack.setStickerPackId(stickerObj.getString("stickerId"));
        stickerPack.setName(stickerObj.getString("name"));

        JSONArray emojiArr = stickerObj.getJSONArray("emojis");
        ArrayList<Sticker> stickers = new ArrayList<Sticker>();

        for (int h = 0, size = emojiArr.length(); h < size; h++) {
          JSONObject emojiObj = emojiArr.getJSONObject(h);
          Sticker sticker = new Sticker();
          sticker.setStickerId(emojiObj.getString("emojiId"));
          sticker.setStickerUrl(emojiObj.getString("url"));
          stickers.add(sticker);
        }

        // A fresh list is created per pack, so packs never share their sticker collections.
        stickerPack.setStickers(stickers);
        stickerPacks.add(stickerPack);
      }
      return stickerPacks;
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return stickerPacks;
  }

  /**
   * Reads the connection settings from "data": the will message, host, port, the list of topics to
   * subscribe to with their qos, the client id, auth credentials and the encrypt value.
   */
  public static Subscription parseSubscriptions(JSONObject result) {
    Subscription subscription = null;
    try {
      // Created before any lookup, so the method returns a non-null Subscription even when "data"
      // is missing.
      subscription = new Subscription();
      JSONObject data = result.getJSONObject("data");
      JSONObject willObj = data.getJSONObject("will");
      String topic = willObj.getString("topic");
      String payload = willObj.getString("payload");
      int qos = willObj.getInt("qos");

      // Every value is read into locals before anything is assigned. A missing key anywhere before
      // the final block leaves the returned Subscription with only its default field values.
      Subscription.Will will = new Subscription.Will();
      will.topic = topic;
      will.payload = payload;
      will.qos = qos;

      String host = data.getString("host");
      int port = data.getInt("port");
      JSONArray topicArr = data.getJSONArray("subscriptions");

      ArrayList<Subscription.SubscribeTopic> topics = new ArrayList<Subscription.SubscribeTopic>();

      // Each subscription entry must have both topic and qos; one bad entry abandons the whole
      // result as described above.
      for (int i = 0, length = topicArr.length(); i < length; i++) {
        JSONObject topicObj = topicArr.getJSONObject(i);
        Subscription.SubscribeTopic topic2 = new Subscription.SubscribeTopic();
        topic2.topicName = topicObj.getString("topic");
        topic2.qos = topicObj.getInt("qos");
        topics.add(topic2);
      }

      String clientId = data.getString("clientId");

      JSONObject authObj = data.getJSONObject("auth");
      String username = authObj.getString("username");
      String password = authObj.getString("password");

      // Fields are assigned together only after all required reads have succeeded, so callers see
      // either every connection field or none of them, apart from encrypt.
      subscription.clientId = clientId;
      subscription.host = host;
      subscription.port = port;
      subscription.password = password;
      subscription.will = will;
      subscription.topics = topics;
      subscription.username = username;
      // The key "encrypt" is read last and outside the batch. If only it is missing, all other
      // fields are already set and encrypt keeps its default.
      subscription.encrypt = data.getString("encrypt");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return subscription;
  }
}
