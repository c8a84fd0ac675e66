package com.torderio.android.chat;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.torderio.android.SocialPlay;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.PushReceiveProcessingCenter;
import com.torderio.android.core.aaa.OCHotspot;
import com.torderio.android.core.aaa.OCHotspotView;
import com.torderio.android.core.utility.TordeRioPreferences;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** The chat jobs' device, screen and other party: a player with a plain Paho client of the broker. */
final class ChatPlay {

	private static final String API = "https://social-api.example/";
	private static final List<Client> clients = new ArrayList<Client>();

	private ChatPlay() {
	}

	/** A new device where a new game account logged in; the social SDK and its chat service run. */
	static Play login(String name) throws Exception {
		Play play = SocialPlay.device(name);
		ReflectionHelpers.setStaticField(ConversationManager.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(PushReceiveProcessingCenter.class, "defaultInstance", null);
		SocialPlay.login(play, name + "@mail.example");
		// the chat service connects, then subscribes to the player's topics
		String client = "c-" + TordeRioPreferences.getInstance().getAccessToken();
		for (int i = 0; i < 20 && !connected(client); i++)
			Thread.sleep(100);
		play.settle();
		Thread.sleep(200);
		return play;
	}

	/** The other players leave, the stand-ins are back and the app's process ends, its databases with it. */
	static void stop(Play play) throws Exception {
		for (Client c : clients)
			c.mqtt.disconnectForcibly(0, 100);
		clients.clear();
		Network.add(Network.get(SocialApi.class));
		play.stop();
		ReflectionHelpers.setStaticField(DaoManager.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(ConversationManager.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(PushReceiveProcessingCenter.class, "defaultInstance", null);
	}

	/** Whether the client is connected to the broker. */
	static boolean connected(String client) {
		for (ClientDescriptor d : broker().listConnectedClients())
			if (d.getClientID().equals(client))
				return true;
		return false;
	}

	/** Another player of the game, with their own client of the broker. */
	static class Client {
		final String userId, token;
		final Play play;
		final MqttClient mqtt;
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		/** Logs in to the social API and listens on the player's topics, and on each topic they are added to. */
		Client(Play play, String username, String password) throws Exception {
			this.play = play;
			JSONObject session = http("POST", API + "user/login?api_key=" + SocialApi.API_KEY,
					new JSONObject().put("username", username).put("password", password)).getJSONObject("data").getJSONObject("torderio");
			userId = session.getString("userId");
			token = session.getString("access_token");
			JSONObject sub = get("chat/subscription").getJSONObject("data");
			mqtt = new MqttClient("tcp://" + sub.getString("host") + ":" + sub.getInt("port"), sub.getString("clientId"), new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName(sub.getJSONObject("auth").getString("username"));
			options.setPassword(sub.getJSONObject("auth").getString("password").toCharArray());
			mqtt.connect(options);
			clients.add(this);
			JSONArray topics = sub.getJSONArray("subscriptions");
			for (int i = 0; i < topics.length(); i++)
				listen(topics.getJSONObject(i).getString("topic"));
		}

		private void listen(String topic) throws Exception {
			mqtt.subscribe(topic, 1, (t, message) -> {
				JSONObject data = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)).getJSONObject("data");
				if (data.getString("type").equals("add_user") && data.getString("userId").equals(userId) && t.startsWith("sub/user/"))
					new Thread(() -> {
						try {
							listen("sub/chat/" + data.getString("topicId"));
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}).start();
				received.add(data);
			});
		}

		/** The next message of this type received whose JSON has this part (others are passed over), or null after 5 s. */
		JSONObject next(String type, String part) throws Exception {
			for (int i = 0; i < 20; i++) {
				play.settle();
				for (JSONObject m; (m = received.poll(250, TimeUnit.MILLISECONDS)) != null; )
					if (m.getString("type").equals(type) && m.toString().contains(part))
						return m;
			}
			return null;
		}

		JSONObject next(String type) throws Exception {
			return next(type, "");
		}

		/** Publishes a chat message of this player on the topic's pathPub, then lets the app take it; returns its id. */
		String send(String topicId, JSONObject data) throws Exception {
			String id = String.format("%024x", System.nanoTime());
			data.put("topicId", topicId).put("messageId", id).put("from", new JSONObject().put("userId", userId));
			mqtt.publish("pub/chat/" + topicId, new JSONObject().put("type", "MESSAGE").put("data", data).toString().getBytes(StandardCharsets.UTF_8), 1, false);
			Thread.sleep(200);
			play.settle();
			return id;
		}

		/** The id of the first of the player's recent chats of this type ("group", "user"). */
		String topic(String type) throws Exception {
			JSONArray topics = get("chat/recent").getJSONObject("data").getJSONArray("topics");
			for (int i = 0; i < topics.length(); i++)
				if (topics.getJSONObject(i).getString("type").equals(type))
					return topics.getJSONObject(i).getString("topicId");
			return null;
		}

		JSONObject get(String path) throws Exception {
			return http("GET", API + path + (path.contains("?") ? "&" : "?") + "access_token=" + token, null);
		}
	}

	static JSONObject http(String method, String url, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The stand-in broker's server. */
	static Server broker() {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(Network.get(SocialApi.class), "broker"), "server");
	}

	// --- the screen (the social SDK's views have no id names)

	static View find(Predicate<View> test) {
		View found = null;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = find(root, test);
			found = v != null ? v : found;
		}
		return found;
	}

	static View find(View v, Predicate<View> test) {
		if (!v.isShown())
			return null;
		if (test.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text on screen (not a field) that contains this, or null. */
	static TextView text(String part) {
		return (TextView) find(v -> v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(part));
	}

	/** A tap on the view: its own listener, else its list's item listener, else its parent's. */
	static void tap(Play play, View v) throws Exception {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners()) {
				c.performClick();
				break;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		play.settle();
	}

	/** A tap on the floating button, then on its pie's button at this index (HOME, CHAT, LEADERBOARD, SUPPORT). */
	static void pie(Play play, int button) throws Exception {
		OCHotspotView spot = SocialPlay.hotspot();
		touch(spot, OCHotspot.SPOT_SIZE / 2f, OCHotspot.SPOT_SIZE / 2f);
		play.settle();
		double angle = Math.toRadians(-90 + 180.0 * (button + 0.5) / 4);
		float radius = (OCHotspot.SMALL_PIE_SIZE - OCHotspot.BUTTON_SIZE) / 2f;
		touch(spot, spot.hotspotAnchorPoint.x + (float) (radius * Math.cos(angle)), spot.hotspotAnchorPoint.y + (float) (radius * Math.sin(angle)));
		play.settle();
	}

	private static void touch(View v, float x, float y) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The dialog shown with this tag. */
	static Object dialog(Play play, String tag) {
		return ((RalbetecActivity) play.top()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The conversation's topic. */
	static TopicEntity topic(Play play) {
		return field(dialog(play, "CONVERSATION"), "topic");
	}

	/** Types the text in the conversation and taps send (or like, when there is no text). */
	static void send(Play play, String text) throws Exception {
		Object conversation = dialog(play, "CONVERSATION");
		ChatPlay.<EditText>field(conversation, "edtInput").setText(text);
		tap(play, field(conversation, "btnSend"));
	}

	/** The conversation's text, membership and voice rows, each as type:text or voice:url. */
	static List<String> rows(Play play) {
		List<String> rows = new ArrayList<String>();
		for (MessageItem item : ChatPlay.<List<MessageItem>>field(dialog(play, "CONVERSATION"), "messageList")) {
			Message m = item.getMessage();
			if (m instanceof TextMessage)
				rows.add(m.getType() + ":" + ((TextMessage) m).getText());
			else if (m instanceof VoiceMessage)
				rows.add("voice:" + ((VoiceMessage) m).getUrl());
		}
		return rows;
	}

	/** The conversation's text row that has this part, scrolled into view. */
	static TextView row(Play play, String part) throws Exception {
		Object conversation = dialog(play, "CONVERSATION");
		List<MessageItem> items = field(conversation, "messageList");
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getMessage() instanceof TextMessage && ((TextMessage) items.get(i).getMessage()).getText().contains(part))
				ChatPlay.<ListView>field(conversation, "listView").setSelection(i + 1);
		play.settle();
		return text(part);
	}

	/** The status of the conversation's row of this message (0 sent, 1 sending, 2 failed). */
	static int status(Play play, String messageId) {
		for (MessageItem item : ChatPlay.<List<MessageItem>>field(dialog(play, "CONVERSATION"), "messageList"))
			if (messageId.equals(item.getMessage().getMessageId()))
				return item.getMessage().getStatus();
		return -1;
	}
}
