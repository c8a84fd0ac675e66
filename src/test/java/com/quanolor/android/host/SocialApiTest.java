/*
 * Calls TordeRioWS directly against the social API registered with Network, and checks chat
 * relayed between two MQTT clients. call turns each listener pair into one JSONObject by idling
 * the main looper until a reply lands. An error reply fails that call's assertion. The access
 * token saved in preferences picks the user for the calls that follow, so the order of
 * saveAccessToken and the calls matters.
 */
package com.quanolor.android.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.volley.Response;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The social API stand-in answers the app's TordeRioWS calls from its state; the broker relays chat. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {

	/**
	 * Lets a lambda receive the two listeners that each TordeRioWS method takes.
	 */
	private interface Call {
		void send(Response.Listener<JSONObject> ok, Response.ErrorListener error) throws Exception;
	}

	private TordeRioWS ws;
	private TordeRioPreferences pref;

	@Before
	public void setUp() throws Exception {
		// Network is started before the web service client is set up, so its requests have
		// something to answer them.
		Network.start();
		ws = TordeRioWS.getInstance().initialize(RuntimeEnvironment.getApplication());
		pref = TordeRioPreferences.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginScoreAndBoard() throws Exception {
		// A wrong password still arrives as a JSONObject on the success listener, with status
		// false, not through the error listener.
		assertFalse(call((ok, error) -> ws.login("t", "alice", "wrong", ok, error)).getBoolean("status"));
		assertTrue(call((ok, error) -> ws.register("t", "carol", "carol-pass", "carol@example.org", "Carol", ok, error)).getBoolean("status"));
		pref.saveAccessToken(login("carol", "carol-pass"));
		String board = call((ok, error) -> ws.getListBoards("t", ok, error)).getJSONObject("data").getJSONArray("leaderboards")
				.getJSONObject(0).getString("leaderboardId");
		// 1e9 is exact as a float, because 1,000,000,000 is 1953125 times 2^9 and 1953125 fits in
		// 24 bits. The point reads back as 1000000000.
		call((ok, error) -> ws.submitScore("t", board, 1e9f, System.currentTimeMillis(), ok, error));

		// A page size of 1 with an empty cursor asks for the first page. Its single player is the
		// top scorer, and "me" shows this user at rank 1.
		JSONObject top = call((ok, error) -> ws.getBoardOfPlayers("t", board, "month", "desc", 1, "", ok, error)).getJSONObject("data");
		assertEquals("Carol", top.getJSONArray("players").getJSONObject(0).getString("fullname"));
		assertEquals(1000000000, top.getJSONObject("me").getInt("point"));
		assertEquals(1, top.getJSONObject("me").getInt("rank"));
		// The cursor from the first page gives the next page, whose first player has rank 2.
		JSONObject next = call((ok, error) -> ws.getBoardOfPlayers("t", board, "month", "desc", 1, top.getString("cursor"), ok, error))
				.getJSONObject("data");
		assertEquals(2, next.getJSONArray("players").getJSONObject(0).getInt("rank"));

		// An access token the API does not know yields status false.
		pref.saveAccessToken("unknown");
		assertFalse(call((ok, error) -> ws.getUserInfo("t", ok, error)).getBoolean("status"));
	}

	@Test
	public void chatPublishedOnPathPubReachesPathSub() throws Exception {
		pref.saveAccessToken(login("bob", "bob-pass"));
		// This client connects with the first user's subscription answer and subscribes to the
		// group's pathSub before the second user publishes.
		MqttClient bob = connect(call((ok, error) -> ws.getSubscriptions("t", ok, error)).getJSONObject("data"));
		JSONObject group = call((ok, error) -> ws.getRecentChat("t", "", ok, error)).getJSONObject("data").getJSONArray("topics").getJSONObject(0);
		// Holds up to 10 messages; add throws if more arrive.
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
		bob.subscribe(group.getString("pathSub"), 1, (topic, message) -> received.add(new String(message.getPayload(), "UTF-8")));

		pref.saveAccessToken(login("alice", "alice-pass"));
		MqttClient alice = connect(call((ok, error) -> ws.getSubscriptions("t", ok, error)).getJSONObject("data"));
		// The sent message has no avatar and carries a made-up sender id. The relayed copy is
		// expected to have an avatar under SocialApi.BASE.
		JSONObject text = new JSONObject().put("type", "text").put("text", "hello").put("topicId", group.getString("topicId"))
				.put("messageId", "0123456789abcdef01234567").put("from", new JSONObject().put("userId", "ignored").put("fullname", "Alice"));
		alice.publish(group.getString("pathPub"), new JSONObject().put("type", "MESSAGE").put("data", text).toString().getBytes("UTF-8"), 1, false);

		// Waits up to 10 seconds. If nothing is relayed, poll yields null and the test fails here.
		JSONObject relayed = new JSONObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("data");
		assertEquals("hello", relayed.getString("text"));
		assertTrue(relayed.getJSONObject("from").getString("avatar").startsWith(SocialApi.BASE));
		JSONObject history = call((ok, error) -> ws.getChatHistory("t", group.getString("topicId"), "", "", "", 1, ok, error));
		assertEquals("hello", history.getJSONObject("data").getJSONArray("messages").getJSONObject(0).getString("text"));
		alice.disconnect();
		bob.disconnect();
	}

	private String login(String username, String password) throws Exception {
		// The token sits at data.torderio.access_token in the login reply.
		return call((ok, error) -> ws.login("t", username, password, ok, error)).getJSONObject("data").getJSONObject("torderio")
				.getString("access_token");
	}

	/** Connects as the app's ChatService does, with the subscription answer. */
	private static MqttClient connect(JSONObject subscription) throws Exception {
		// The broker address, client id and credentials all come from the subscription answer.
		// MemoryPersistence keeps the client's state off disk.
		MqttClient client = new MqttClient("tcp://" + subscription.getString("host") + ":" + subscription.getInt("port"),
				subscription.getString("clientId"), new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(subscription.getJSONObject("auth").getString("username"));
		options.setPassword(subscription.getJSONObject("auth").getString("password").toCharArray());
		client.connect(options);
		return client;
	}

	/** Sends the call and runs the main looper until its reply is delivered. */
	private static JSONObject call(Call call) throws Exception {
		// Both listeners add to a queue of one, so whichever answers first is the reply.
		BlockingQueue<Object> reply = new ArrayBlockingQueue<Object>(1);
		call.send(reply::add, reply::add);
		// Replies are delivered through the main looper, which runs only when idled. The loop
		// polls up to 500 times at 20 ms, about 10 seconds.
		for (int i = 0; i < 500 && reply.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Object answer = reply.poll();
		// A null or an error object fails here, with the reply in the message.
		assertTrue("no answer: " + answer, answer instanceof JSONObject);
		return (JSONObject) answer;
	}
}
