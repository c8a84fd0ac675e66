package com.quanolor.android.host;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the social SDK's server: the API on https://social-api.example/
 * (TordeRioWS.DOMAIN_ENDPOINT) and the chat history on https://chat-api.example/, in the wire format
 * documented on TordeRioWS, with the attachment upload of chat.network.UploadTask. Players, the
 * game, clans, leaderboards and scores, follows, chat topics, messages, uploads and stickers live in
 * memory; answers are computed from the request and that state. Calls before login carry the
 * game's API key, later ones a session token; game-SDK tokens are exchanged through the game API
 * stand-in. Chat goes through the {@link Broker}: a client publishes on a topic's pathPub
 * (pub/chat/ID), this server keeps the message for the history and relays it on the topic's pathSub
 * (sub/chat/ID); each player also listens on sub/user/USERID for topics they are added to. Images
 * and avatars it names (under /img/) are plain generated PNG placeholders.
 */
public class SocialApi extends StandIn implements Broker.Listener {

	/** The game's API key (the manifest's com.torderio.android.ApiKey). */
	public static final String API_KEY = "example-torderio-api-key";
	public static final String BASE = "https://social-api.example/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String LAST_MODIFIED = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

	public static class Player {
		public String userId, username, password, email, fullname, aliasId;
		/** The outside account it was made for (game:ID, device:ID, facebook:TOKEN, ...). */
		public String link;
		public int aliasNum, vipLevel, level = 1;
		public final Set<String> follows = new LinkedHashSet<String>();
	}

	public static class Clan {
		public String clanId, name, creatorId, timestamp;
		public int level = 1;
		public final Set<String> members = new LinkedHashSet<String>();
	}

	public static class Score {
		public float point;
		/** The server's time of the score: the JVM's clock (Instant), not Robolectric's clock of the app. */
		public long time;
	}

	public static class Board {
		public String leaderboardId, name, pointType = "number", pointUnit = "points", submitType = "best";
		public final Map<String, Score> scores = new LinkedHashMap<String, Score>();
	}

	public static class Topic {
		public String topicId, name, type, creatorId;
		public final Set<String> members = new LinkedHashSet<String>();
		/** The messages' data objects, oldest first. */
		public final List<JSONObject> messages = new ArrayList<JSONObject>();
		/** The last message each member has read. */
		public final Map<String, String> read = new HashMap<String, String>();
	}

	public static class Upload {
		public String attachmentId, type, fileName, userId, topicId;
		public byte[] bytes;
		public int width, height;
	}

	public final String gameId = "game-1", gameName = "Gideros Game";
	public final Map<String, Player> players = new LinkedHashMap<String, Player>();
	/** Session token -> userId. */
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final Map<String, Clan> clans = new LinkedHashMap<String, Clan>();
	public final Map<String, Board> boards = new LinkedHashMap<String, Board>();
	public final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
	public final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	/** Sticker pack id -> its emoji ids. */
	public final Map<String, List<String>> stickers = new LinkedHashMap<String, List<String>>();
	public final List<JSONObject> invites = new ArrayList<JSONObject>(), translations = new ArrayList<JSONObject>();
	private final Broker broker;
	private final String devId, groupId;
	private long ids = 0;

	/** The server with a developer (the support chat), two players, a clan, a board, stickers and the game's group chat. */
	public SocialApi(Broker broker) throws IOException {
		this.broker = broker;
		broker.setListener(this);
		groupId = topic("group", gameName, null).topicId;
		try {
			devId = player("support", "support-pass", "Support", null).userId;
			seed();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void seed() throws Exception {
		Player alice = player("alice", "alice-pass", "Alice", null), bob = player("bob", "bob-pass", "Bob", null);
		alice.follows.add(bob.userId);
		bob.follows.add(alice.userId);
		Clan clan = new Clan();
		clan.clanId = "c" + (++ids);
		clan.name = "Knights";
		clan.creatorId = alice.userId;
		clan.timestamp = TIME.format(Instant.now());
		clan.members.addAll(Arrays.asList(alice.userId, bob.userId));
		clans.put(clan.clanId, clan);
		// the clan's chat, whose topic id is the clan id
		Topic clanChat = new Topic();
		clanChat.topicId = clan.clanId;
		clanChat.type = "clan";
		clanChat.name = clan.name;
		clanChat.creatorId = alice.userId;
		clanChat.members.addAll(clan.members);
		topics.put(clan.clanId, clanChat);
		Board board = new Board();
		// the game's board: PostScore_Leaderboard submits to leaderboard "1"
		board.leaderboardId = "1";
		board.name = "High score";
		boards.put(board.leaderboardId, board);
		submit(board, alice, 120);
		submit(board, bob, 80);
		stickers.put("st1", Arrays.asList("st1-smile", "st1-wink", "st1-cry"));
	}

	@Override
	public String[] hosts() {
		return new String[] { "social-api.example", "chat-api.example" };
	}

	// --------------------------------- JSON calls ---------------------------------

	@Override
	protected synchronized String answer(Request request) throws Exception {
		String path = request.path.substring(1);
		Map<String, String> q = request.params;
		JSONObject body = request.body.startsWith("{") ? new JSONObject(request.body) : new JSONObject();
		String token = q.get("access_token");
		if (path.startsWith("user/login") || path.equals("user/register") || path.equals("user/quick_login"))
			return API_KEY.equals(q.get("api_key")) ? login(path.substring(5), body).toString() : fail(1, "Invalid API key").toString();
		if (path.equals("sdk/track"))
			return API_KEY.equals(token) || sessions.containsKey(token) ? ok(track()).toString() : fail(2, "Invalid access token").toString();
		if (path.equals("user/convert_token") || path.equals("user/update_info_game_sdk"))
			return game(path, token, body).toString();
		Player me = players.get(sessions.get(token));
		if (me == null)
			return fail(2, "Invalid access token").toString();
		int limit = number(q.get("limit"), 20), cursor = number(q.get("cursor"), 0);
		JSONObject data = new JSONObject();
		switch (path) {
		case "chat/subscription":
			return ok(subscription(me, token)).toString();
		case "user/update_info":
			return update(me, body).toString();
		case "user/logout":
		case "user/quick_logout":
			sessions.remove(token);
			return ok(data).toString();
		case "user/info":
			return ok(new JSONObject().put("userId", me.userId).put("useAlias", "false").put("defaultAlias", me.aliasId)
					.put("fullname", me.fullname).put("avatar", image("avatar", me.userId)).put("level", me.level)
					.put("vipLevel", me.vipLevel).put("totalFollower", followers(me))).toString();
		case "user/friends":
			JSONArray friends = new JSONArray();
			for (String id : page(new ArrayList<String>(me.follows), cursor, limit, data))
				friends.put(new JSONObject().put("userId", id).put("fullname", players.get(id).fullname).put("avatar", image("avatar", id)));
			return ok(data.put("friends", friends)).toString();
		case "game/info":
			return ok(new JSONObject().put("icon", image("game", gameId)).put("gameId", gameId).put("name", gameName)
					.put("totalPlayer", gamePlayers(null, "").size()).put("totalClan", clans.size())
					.put("dev", new JSONObject().put("userId", devId))).toString();
		case "game/players":
			return ok(players(me, page(gamePlayers(null, ""), cursor, limit, data), data)).toString();
		case "chat/players":
			return ok(players(me, page(gamePlayers(me, ""), cursor, limit, data), data)).toString();
		case "game/search_player":
			return ok(players(me, page(gamePlayers(me, q.get("keyword")), number(q.get("offset"), 0), limit, data), data)).toString();
		case "game/clans":
			JSONArray list = new JSONArray();
			for (Clan c : page(new ArrayList<Clan>(clans.values()), cursor, limit, data))
				list.put(clan(me, c));
			return ok(data.put("clans", list)).toString();
		case "game/invite":
			int invited = 0;
			for (String id : body.optString("userIds").split(","))
				invited += players.containsKey(id.trim()) ? 1 : 0;
			invites.add(body.put("from", me.userId));
			return ok(data.put("invited", invited)).toString();
		case "leaderboard/list":
			JSONArray all = new JSONArray();
			for (Board b : boards.values())
				all.put(new JSONObject().put("leaderboardId", b.leaderboardId).put("name", b.name).put("image", image("leaderboard", b.leaderboardId))
						.put("pointType", b.pointType).put("pointUnit", b.pointUnit).put("submitType", b.submitType).put("totalPlayer", b.scores.size()));
			return ok(data.put("leaderboards", all)).toString();
		case "leaderboard/players":
		case "leaderboard/friends":
			Board board = boards.get(q.get("leaderboardId"));
			return board == null ? fail(5, "Leaderboard not found").toString()
					: ok(board(me, board, path.endsWith("friends"), q.get("period"), "asc".equals(q.get("order")), cursor, limit)).toString();
		case "leaderboard/submit":
			Board target = boards.get(body.optString("leaderboardId"));
			if (target == null)
				return fail(5, "Leaderboard not found").toString();
			submit(target, me, (float) body.getDouble("score"));
			return ok(data.put("point", target.scores.get(me.userId).point)).toString();
		case "media/photos":
			List<Upload> mine = new ArrayList<Upload>();
			for (Upload u : uploads.values())
				if (u.type.equals("image") && u.userId.equals(me.userId))
					mine.add(u);
			JSONArray photos = new JSONArray();
			for (Upload u : page(mine, cursor, limit, data))
				photos.put(new JSONObject().put("photoId", u.attachmentId).put("type", u.type).put("thumb", file(u)).put("url", file(u)));
			return ok(data.put("photos", photos)).toString();
		case "chat/recent":
			List<Topic> recent = new ArrayList<Topic>();
			for (Topic t : topics.values())
				if (t.members.contains(me.userId))
					recent.add(t);
			recent.sort(Comparator.comparing((Topic t) -> t.messages.isEmpty() ? "" : t.messages.get(t.messages.size() - 1).optString("timestamp")).reversed());
			JSONArray chats = new JSONArray();
			for (Topic t : page(recent, cursor, limit, data))
				chats.put(recent(me, t));
			return ok(data.put("topics", chats)).toString();
		case "chat/topic":
			Topic topic = topics.get(q.get("topicId"));
			return topic == null ? fail(5, "Topic not found").toString() : ok(topic(me, topic)).toString();
		case "chat/user":
		case "chat/alias":
			Player other = null;
			for (Player p : players.values())
				if (path.equals("chat/user") ? p.userId.equals(q.get("userId")) : p.aliasId.equals(q.get("aliasId")))
					other = p;
			return other == null ? fail(5, "User not found").toString() : ok(topic(me, direct(me, other))).toString();
		case "chat/users":
			Topic members = topics.get(q.get("topicId"));
			if (members == null)
				return fail(5, "Topic not found").toString();
			JSONArray users = new JSONArray();
			for (String id : page(new ArrayList<String>(members.members), cursor, limit, data))
				users.put(new JSONObject().put("userId", id).put("fullname", players.get(id).fullname).put("avatar", image("avatar", id))
						.put("role", id.equals(members.creatorId) ? "admin" : "member").put("level", 1));
			return ok(data.put("users", users)).toString();
		case "sticker/mine":
			JSONArray packs = new JSONArray();
			for (String id : stickers.keySet())
				packs.put(new JSONObject().put("stickerId", id).put("name", id).put("icon", image("sticker", id)).put("emojis", emojis(id)));
			return ok(data.put("stickers", packs)).toString();
		case "sticker/emojis":
			// the pack, or the pack of the emoji, asked for
			for (Map.Entry<String, List<String>> pack : stickers.entrySet())
				if (pack.getKey().equals(q.get("stickerId")) || pack.getValue().contains(q.get("stickerId")))
					return ok(data.put("emojis", emojis(pack.getKey()))).toString();
			return fail(5, "Sticker not found").toString();
		case "chat/translate_log":
			translations.add(body.put("userId", me.userId));
			return ok(data).toString();
		default:
			if (path.matches("chat/[^/]+/history"))
				return history(me, topics.get(path.split("/")[1]), q, cursor, limit).toString();
			return null;
		}
	}

	private JSONObject track() throws Exception {
		JSONObject english = new JSONObject().put("flag", image("flag", "en")).put("code", "en").put("name", "English").put("data", BASE + "lang/en.xml");
		return new JSONObject().put("gaId", "UA-00000-2").put("gameId", gameId).put("languages", new JSONArray().put(english));
	}

	/** The logins with the API key: user/login, login_torderio, login_facebook, login_google, login_twitter, register, quick_login. */
	private JSONObject login(String kind, JSONObject body) throws Exception {
		String token = body.optString("token");
		Player p = null;
		switch (kind) {
		case "login":
			for (Player each : players.values())
				if (each.username != null && each.username.equals(body.optString("username")) && each.password != null
						&& each.password.equals(body.optString("password")))
					p = each;
			return p == null ? fail(3, "Wrong username or password") : session(p, null);
		case "login_torderio":
			p = players.get(sessions.get(token));
			return p == null ? fail(2, "Invalid access token") : session(p, null);
		case "register":
			if (body.optString("username").isEmpty() || body.optString("password").isEmpty())
				return fail(6, "Username and password are required");
			if (byUsername(body.optString("username")) != null)
				return fail(4, "Username already exists");
			return session(player(body.optString("username"), body.optString("password"), body.optString("fullname"), null), null);
		case "quick_login":
			if (body.optString("deviceId").isEmpty())
				return gameStyle(fail(6, "No device id"));
			p = linked("device:" + body.optString("deviceId"), null, null);
			String quick = newSession(p);
			JSONObject user = new JSONObject().put("user_id", p.userId).put("username", p.username)
					.put("token", new JSONObject().put("access_token", quick).put("refresh_token", "r-" + quick).put("expires_in", "86400"));
			return gameStyle(ok(null)).put("data", new JSONArray().put(user));
		default:
			// facebook, google, twitter: the provider's token stands for the provider's account
			if (token.isEmpty())
				return fail(2, "Invalid " + kind.substring(6) + " token");
			return session(linked(kind.substring(6) + ":" + token, null, null), null);
		}
	}

	/** user/convert_token and user/update_info_game_sdk: authenticated by the game SDK's token. */
	private JSONObject game(String path, String token, JSONObject body) throws Exception {
		JSONObject user = GameApi.userByToken(token);
		boolean convert = path.equals("user/convert_token");
		if (user == null)
			return convert ? fail(2, "Invalid access token") : gameStyle(fail(2, "Invalid access token"));
		Player p = linked("game:" + user.optString("user_id"), user.optString("username"), user.optString("email"));
		return convert ? session(p, user) : gameStyle(update(p, body));
	}

	/** A new session of the player: the login reply. */
	private JSONObject session(Player p, JSONObject gameUser) throws Exception {
		String token = newSession(p);
		JSONObject subscription = new JSONObject().put("host", Broker.host()).put("port", broker.port()).put("encrypt", "tcp")
				.put("clientId", "c-" + token).put("publicKey", "");
		JSONObject torderio = new JSONObject().put("access_token", token).put("userId", p.userId).put("expires_in", "86400")
				.put("fullname", p.fullname).put("avatar", image("avatar", p.userId)).put("subscription", subscription);
		JSONObject data = new JSONObject().put("torderio", torderio);
		// the game SDK's session file, in the shape it writes it (a login reply's "data")
		if (gameUser != null)
			data.put("ralbetec", new JSONObject().put("data", gameUser));
		return ok(data);
	}

	String newSession(Player p) {
		String token = "s-" + UUID.randomUUID();
		sessions.put(token, p.userId);
		return token;
	}

	/** The broker, the player's credentials there and the topics they listen on. */
	private JSONObject subscription(Player me, String token) throws Exception {
		JSONArray subscribe = new JSONArray().put(new JSONObject().put("topic", "sub/user/" + me.userId).put("qos", 1));
		for (Topic t : topics.values())
			if (t.members.contains(me.userId))
				subscribe.put(new JSONObject().put("topic", "sub/chat/" + t.topicId).put("qos", 1));
		String status = "status/" + me.userId;
		return new JSONObject().put("host", Broker.host()).put("port", broker.port()).put("encrypt", "tcp").put("clientId", "c-" + token)
				.put("auth", new JSONObject().put("username", me.userId).put("password", token))
				.put("will", new JSONObject().put("topic", status).put("payload", new JSONObject().put("userId", me.userId).put("status", "offline").toString()).put("qos", 1))
				.put("subscriptions", subscribe);
	}

	private JSONObject update(Player p, JSONObject body) throws Exception {
		Player owner = byUsername(body.optString("username"));
		if (body.optString("username").isEmpty())
			return fail(6, "Username is required");
		if (owner != null && owner != p)
			return fail(4, "Username already exists");
		p.username = body.optString("username");
		if (body.has("password"))
			p.password = body.optString("password");
		p.email = body.optString("email", p.email);
		p.fullname = body.optString("fullname", p.fullname);
		return ok(new JSONObject());
	}

	// --------------------------------- players and boards ---------------------------------

	private Player player(String username, String password, String fullname, String link) throws Exception {
		Player p = new Player();
		p.userId = "u" + (++ids);
		p.aliasId = "a" + ids;
		p.aliasNum = (int) ids;
		p.username = username;
		p.password = password;
		p.fullname = fullname == null || fullname.isEmpty() ? username : fullname;
		p.link = link;
		players.put(p.userId, p);
		join(topics.get(groupId), p);
		return p;
	}

	/** The player made for an outside account, made at its first login. */
	private Player linked(String link, String username, String email) throws Exception {
		for (Player p : players.values())
			if (link.equals(p.link))
				return p;
		String name = username == null || username.isEmpty() || byUsername(username) != null ? link.substring(0, link.indexOf(':')) + (ids + 1) : username;
		Player p = player(name, null, name, link);
		p.email = email;
		return p;
	}

	private Player byUsername(String username) {
		for (Player p : players.values())
			if (username.equals(p.username))
				return p;
		return null;
	}

	private int followers(Player p) {
		int n = 0;
		for (Player each : players.values())
			n += each.follows.contains(p.userId) ? 1 : 0;
		return n;
	}

	/** The game's players (the developer aside), but me, whose name has the keyword. */
	private List<Player> gamePlayers(Player me, String keyword) {
		List<Player> list = new ArrayList<Player>();
		for (Player p : players.values())
			if (p != me && !p.userId.equals(devId) && (keyword == null || p.fullname.toLowerCase().contains(keyword.toLowerCase())))
				list.add(p);
		return list;
	}

	private JSONObject players(Player me, List<Player> page, JSONObject data) throws Exception {
		JSONArray list = new JSONArray();
		for (Player p : page)
			list.put(new JSONObject().put("userId", p.userId).put("aliasId", p.aliasId).put("aliasNum", String.valueOf(p.aliasNum))
					.put("fullname", p.fullname).put("avatar", image("avatar", p.userId)).put("followed", me.follows.contains(p.userId))
					.put("followedMe", p.follows.contains(me.userId)).put("totalFollower", followers(p)));
		return data.put("players", list);
	}

	private JSONObject clan(Player me, Clan c) throws Exception {
		boolean member = c.members.contains(me.userId);
		return new JSONObject().put("clanId", c.clanId).put("name", c.name).put("image", image("clan", c.clanId)).put("cover", image("cover", c.clanId))
				.put("level", c.level).put("totalMember", c.members.size()).put("totalPost", 0).put("totalComment", 0).put("totalTip", 0)
				.put("status", "active").put("memberStatus", member ? "joined" : "none")
				.put("role", c.creatorId.equals(me.userId) ? "admin" : member ? "member" : "").put("timestamp", c.timestamp)
				.put("creator", new JSONObject().put("userId", c.creatorId));
	}

	/** Keeps the player's best score (or adds it up, for a "sum" board). */
	private static void submit(Board board, Player p, float point) {
		Score s = board.scores.get(p.userId);
		if (s == null || board.submitType.equals("sum") || point > s.point) {
			Score n = new Score();
			n.point = s != null && board.submitType.equals("sum") ? s.point + point : point;
			n.time = Instant.now().toEpochMilli();
			board.scores.put(p.userId, n);
		}
	}

	private JSONObject board(Player me, Board board, boolean friends, String period, boolean ascending, int cursor, int limit) throws Exception {
		List<String> ranked = new ArrayList<String>();
		YearMonth month = YearMonth.now(ZoneOffset.UTC);
		for (Map.Entry<String, Score> e : board.scores.entrySet())
			if ((!friends || e.getKey().equals(me.userId) || me.follows.contains(e.getKey()))
					&& (!"month".equals(period) || YearMonth.from(Instant.ofEpochMilli(e.getValue().time).atZone(ZoneOffset.UTC)).equals(month)))
				ranked.add(e.getKey());
		ranked.sort(Comparator.comparing((String id) -> board.scores.get(id).point));
		if (!ascending)
			Collections.reverse(ranked);
		JSONObject data = new JSONObject(), mine = new JSONObject();
		JSONArray list = new JSONArray();
		for (String id : page(ranked, cursor, limit, data))
			list.put(row(board, players.get(id), ranked.indexOf(id) + 1).put("userId", id).put("aliasId", players.get(id).aliasId)
					.put("aliasNum", String.valueOf(players.get(id).aliasNum)));
		if (ranked.contains(me.userId))
			mine = row(board, me, ranked.indexOf(me.userId) + 1);
		return data.put("me", mine).put("players", list);
	}

	private JSONObject row(Board board, Player p, int rank) throws Exception {
		return new JSONObject().put("rank", rank).put("fullname", p.fullname).put("avatar", image("avatar", p.userId))
				.put("point", (int) board.scores.get(p.userId).point);
	}

	// --------------------------------- chat ---------------------------------

	private Topic topic(String type, String name, Player creator) {
		Topic t = new Topic();
		t.topicId = "t" + (++ids);
		t.type = type;
		t.name = name;
		t.creatorId = creator == null ? null : creator.userId;
		topics.put(t.topicId, t);
		return t;
	}

	/** The one-to-one topic of two players, made and announced to both the first time. */
	private Topic direct(Player me, Player other) throws Exception {
		for (Topic t : topics.values())
			if (t.type.equals("user") && t.members.contains(me.userId) && t.members.contains(other.userId))
				return t;
		Topic t = topic("user", null, me);
		join(t, me);
		join(t, other);
		return t;
	}

	/** Adds the player to the topic; an add_user event goes to the topic and to the player's own topic. */
	private void join(Topic t, Player p) throws Exception {
		t.members.add(p.userId);
		JSONObject data = message(t, p, "add_user").put("userId", p.userId).put("text", p.fullname + " joined");
		if (t.type.equals("group"))
			t.messages.add(data);
		String push = new JSONObject().put("type", "MESSAGE").put("data", data).toString();
		broker.publish("sub/chat/" + t.topicId, push);
		broker.publish("sub/user/" + p.userId, push);
	}

	private JSONObject message(Topic t, Player from, String type) throws Exception {
		return new JSONObject().put("type", type).put("topicId", t.topicId).put("messageId", String.format("%08x%016x", Instant.now().getEpochSecond(), ++ids))
				.put("timestamp", TIME.format(Instant.now()))
				.put("from", new JSONObject().put("userId", from.userId).put("fullname", from.fullname).put("avatar", image("avatar", from.userId)));
	}

	/** Topic info as seen by me: a one-to-one topic shows the other player. */
	private JSONObject topic(Player me, Topic t) throws Exception {
		Player other = t.type.equals("user") ? me : null;
		for (String id : t.members)
			if (other != null && !id.equals(me.userId))
				other = players.get(id);
		JSONObject info = new JSONObject().put("topicId", t.topicId).put("type", t.type).put("notification", true)
				.put("name", other != null ? other.fullname : t.name).put("image", other != null ? image("avatar", other.userId) : image("topic", t.topicId))
				.put("pathPub", "pub/chat/" + t.topicId).put("pathSub", "sub/chat/" + t.topicId).put("options", new JSONObject().put("qos", 1));
		Player creator = players.get(t.creatorId);
		if (creator != null)
			info.put("creator", new JSONObject().put("userId", creator.userId).put("fullname", creator.fullname).put("avatar", image("avatar", creator.userId)));
		return info;
	}

	private JSONObject recent(Player me, Topic t) throws Exception {
		JSONObject info = topic(me, t), last = new JSONObject();
		JSONObject message = t.messages.isEmpty() ? null : t.messages.get(t.messages.size() - 1);
		if (message != null) {
			info.put("time", message.getString("timestamp"));
			last.put("fullname", message.getJSONObject("from").optString("fullname")).put("text", message.optString("text"));
		}
		boolean unread = message != null && !me.userId.equals(message.getJSONObject("from").optString("userId"))
				&& !message.getString("messageId").equals(t.read.get(me.userId));
		return info.put("unread", unread).put("lastMsg", last);
	}

	/** Newest first: before / after a message id, from the cursor (an offset), limit long; read=1 marks the topic read. */
	private JSONObject history(Player me, Topic t, Map<String, String> q, int cursor, int limit) throws Exception {
		if (t == null)
			return fail(5, "Topic not found");
		int from = 0, to = t.messages.size();
		for (int i = 0; i < t.messages.size(); i++) {
			String id = t.messages.get(i).optString("messageId");
			if (id.equals(q.get("before")))
				to = i;
			if (id.equals(q.get("after")))
				from = i + 1;
		}
		List<JSONObject> newestFirst = new ArrayList<JSONObject>(t.messages.subList(from, Math.max(from, to)));
		Collections.reverse(newestFirst);
		JSONObject data = new JSONObject();
		JSONArray messages = new JSONArray();
		for (JSONObject m : page(newestFirst, cursor, limit, data))
			messages.put(m);
		if ("1".equals(q.get("read")) && !t.messages.isEmpty())
			t.read.put(me.userId, t.messages.get(t.messages.size() - 1).getString("messageId"));
		return ok(data.put("messages", messages));
	}

	/**
	 * A publish on the broker: chat on a topic's pathPub, from a member, is stamped with the sender
	 * and the server's time, kept (read receipts mark the topic read) and relayed on its pathSub.
	 */
	@Override
	public synchronized void published(String topicName, String username, String payload) {
		try {
			Topic t = topicName.startsWith("pub/chat/") ? topics.get(topicName.substring(9)) : null;
			Player from = players.get(username);
			if (t == null || from == null || !t.members.contains(from.userId))
				return;
			JSONObject root = new JSONObject(payload), data = root.getJSONObject("data");
			JSONObject sender = data.optJSONObject("from") != null ? data.getJSONObject("from") : new JSONObject();
			data.put("topicId", t.topicId).put("from", sender.put("userId", from.userId).put("fullname", sender.optString("fullname", from.fullname))
					.put("avatar", image("avatar", from.userId)));
			data.put("timestamp", TIME.format(Instant.now()));
			if (data.optString("type").equals("read") && !t.messages.isEmpty())
				t.read.put(from.userId, t.messages.get(t.messages.size() - 1).getString("messageId"));
			else if (Arrays.asList("text", "image", "voice", "sticky").contains(data.optString("type")))
				t.messages.add(data);
			broker.publish("sub/chat/" + t.topicId, root.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --------------------------------- a script's controls ---------------------------------

	/**
	 * In a script: another player (by username) sends a message to a topic (by id, by name, or by
	 * the username of the player they chat with one to one; that chat is made if new, and the app
	 * listens on it from the next line on), as their client publishes it: type text with the text,
	 * or image or voice with the file's name (a placeholder PNG, a few bytes of audio), uploaded first.
	 */
	public static void say(String username, String topic, String type, String text) throws Exception {
		SocialApi api = Network.get(SocialApi.class);
		synchronized (api) {
			Player from = api.named(username);
			Topic t = api.find(from, topic);
			JSONObject data = api.message(t, from, type);
			if (type.equals("text")) {
				data.put("text", text);
			} else {
				Upload u = new Upload();
				u.attachmentId = "f" + (++api.ids);
				u.type = type;
				u.fileName = text;
				u.userId = from.userId;
				u.topicId = t.topicId;
				u.bytes = type.equals("image") ? placeholder(text) : new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4' };
				u.width = u.height = type.equals("image") ? 64 : 0;
				api.uploads.put(u.attachmentId, u);
				data.put("attachmentId", u.attachmentId).put("url", file(u)).put("thumb", file(u)).put("width", u.width).put("height", u.height).put("length", 1);
			}
			api.published("pub/chat/" + t.topicId, from.userId, new JSONObject().put("type", "MESSAGE").put("data", data).toString());
		}
	}

	/** In a script: the player has seen the topic's last message; their client's read receipt. */
	public static void seen(String username, String topic) throws Exception {
		SocialApi api = Network.get(SocialApi.class);
		synchronized (api) {
			Player from = api.named(username);
			Topic t = api.find(from, topic);
			JSONArray ids = new JSONArray();
			if (!t.messages.isEmpty())
				ids.put(t.messages.get(t.messages.size() - 1).getString("messageId"));
			JSONObject data = api.message(t, from, "read").put("ids", ids);
			api.published("pub/chat/" + t.topicId, from.userId, new JSONObject().put("type", "MESSAGE").put("data", data).toString());
		}
	}

	/** In a script: the player (made if new, joining the game's group then) joins the topic. */
	public static void joinTopic(String username, String topic) throws Exception {
		SocialApi api = Network.get(SocialApi.class);
		synchronized (api) {
			Player p = api.byUsername(username) != null ? api.byUsername(username) : api.player(username, null, username, null);
			Topic t = api.find(p, topic);
			if (!t.members.contains(p.userId))
				api.join(t, p);
		}
	}

	/** In a script: the player leaves the topic; a kick_user event goes to the topic and to the player's own topic. */
	public static void leaveTopic(String username, String topic) throws Exception {
		SocialApi api = Network.get(SocialApi.class);
		synchronized (api) {
			Player p = api.named(username);
			Topic t = api.find(p, topic);
			if (!t.members.remove(p.userId))
				return;
			JSONObject data = api.message(t, p, "kick_user").put("userId", p.userId).put("text", p.fullname + " left");
			if (t.type.equals("group"))
				t.messages.add(data);
			String push = new JSONObject().put("type", "MESSAGE").put("data", data).toString();
			api.broker.publish("sub/chat/" + t.topicId, push);
			api.broker.publish("sub/user/" + p.userId, push);
		}
	}

	Player named(String username) {
		Player p = byUsername(username);
		if (p == null)
			throw new IllegalArgumentException("no player " + username);
		return p;
	}

	/** The topic of this id or name, else the one-to-one topic of the player and the player of that username. */
	private Topic find(Player from, String topic) throws Exception {
		for (Topic t : topics.values())
			if (t.topicId.equals(topic) || topic.equals(t.name))
				return t;
		return direct(from, named(topic));
	}

	private JSONArray emojis(String pack) throws Exception {
		JSONArray list = new JSONArray();
		for (String id : stickers.get(pack))
			list.put(new JSONObject().put("emojiId", id).put("url", image("sticker", id)));
		return list;
	}

	// --------------------------------- files ---------------------------------

	/** Images, uploaded files, the language file and uploads are not JSON: answered here. */
	@Override
	void handle(HttpExchange exchange, String host, String path, String query) throws Exception {
		byte[] reply;
		String type = "image/png";
		if (path.startsWith("/img/")) {
			reply = placeholder(path);
		} else if (path.startsWith("/files/")) {
			Upload u;
			synchronized (this) {
				u = uploads.get(path.split("/")[2]);
			}
			reply = u == null ? null : u.bytes;
			type = u == null ? type : java.net.URLConnection.guessContentTypeFromName(u.fileName);
		} else if (path.equals("/lang/en.xml")) {
			reply = SocialApi.class.getResourceAsStream("/com/torderio/android/core/data/strings.xml").readAllBytes();
			type = "text/xml; charset=utf-8";
			exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
		} else if (path.matches("/chat/[^/]+/upload") && exchange.getRequestMethod().equals("POST")) {
			reply = upload(path.split("/")[2], query, exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes())
					.toString().getBytes(StandardCharsets.UTF_8);
			type = contentType();
		} else {
			super.handle(exchange, host, path, query);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
		if (reply != null)
			exchange.getResponseBody().write(reply);
	}

	/** A multipart upload (fields type and file) into a topic of mine: kept and served back under /files/. */
	private synchronized JSONObject upload(String topicId, String query, String contentType, byte[] body) throws Exception {
		String token = "";
		for (String pair : (query == null ? "" : query).split("&"))
			if (pair.startsWith("access_token="))
				token = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
		Player me = players.get(sessions.get(token));
		Topic t = topics.get(topicId);
		if (me == null || t == null || !t.members.contains(me.userId))
			return fail(me == null ? 2 : 5, "Upload refused").put("info", me == null ? "invalid access token" : "not a member of the topic");
		Upload u = new Upload();
		// each part: headers, a blank line, the content; bytes kept one to one as ISO-8859-1
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split), content = part.substring(split + 4, part.length() - 2);
			if (head.contains("name=\"type\""))
				u.type = content;
			else if (head.contains("name=\"file\"")) {
				u.fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				u.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		if (u.bytes == null || !("image".equals(u.type) || "voice".equals(u.type)))
			return fail(6, "Upload refused").put("info", "a file of type image or voice is required");
		u.attachmentId = "f" + (++ids);
		u.userId = me.userId;
		u.topicId = topicId;
		BufferedImage image = u.type.equals("image") ? ImageIO.read(new ByteArrayInputStream(u.bytes)) : null;
		u.width = image == null ? 0 : image.getWidth();
		u.height = image == null ? 0 : image.getHeight();
		uploads.put(u.attachmentId, u);
		return ok(new JSONObject().put("attachmentId", u.attachmentId).put("url", file(u)).put("thumb", file(u)).put("width", u.width).put("height", u.height));
	}

	/** A 64x64 PNG of one colour, taken from the name. */
	private static byte[] placeholder(String name) throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
		g.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String image(String kind, String id) {
		return BASE + "img/" + kind + "/" + id + ".png";
	}

	private static String file(Upload u) {
		return BASE + "files/" + u.attachmentId + "/" + u.fileName;
	}

	// --------------------------------- replies ---------------------------------

	private static JSONObject ok(JSONObject data) throws Exception {
		JSONObject reply = new JSONObject().put("status", true).put("errorCode", 0).put("message", "").put("error", "");
		return data == null ? reply : reply.put("data", data);
	}

	private static JSONObject fail(int errorCode, String text) throws Exception {
		return new JSONObject().put("status", false).put("errorCode", errorCode).put("message", text).put("error", text);
	}

	/** The game SDK's envelope (user/quick_login, user/update_info_game_sdk): error_code. */
	private static JSONObject gameStyle(JSONObject reply) throws Exception {
		return reply.put("error_code", reply.remove("errorCode"));
	}

	/** The page of the list from the offset, and the paging fields. */
	private static <T> List<T> page(List<T> all, int offset, int limit, JSONObject data) throws Exception {
		List<T> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
		data.put("total", String.valueOf(all.size())).put("count", page.size()).put("cursor", String.valueOf(offset + page.size()));
		return page;
	}

	private static int number(String text, int otherwise) {
		return text == null || !text.matches("\\d+") ? otherwise : Integer.parseInt(text);
	}
}
