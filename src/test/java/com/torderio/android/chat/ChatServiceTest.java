package com.torderio.android.chat;

import static com.torderio.android.chat.ChatPlay.broker;
import static com.torderio.android.chat.ChatPlay.dialog;
import static com.torderio.android.chat.ChatPlay.field;
import static com.torderio.android.chat.ChatPlay.find;
import static com.torderio.android.chat.ChatPlay.rows;
import static com.torderio.android.chat.ChatPlay.send;
import static com.torderio.android.chat.ChatPlay.tap;
import static com.torderio.android.chat.ChatPlay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.torderio.android.SocialPlay;
import com.torderio.android.chat.ChatPlay.Client;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The chat service, started by the social SDK after a game-SDK login, with another player on the broker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class ChatServiceTest {

	private Play play;

	@After
	public void stop() throws Exception {
		ChatPlay.stop(play);
	}

	@Test
	public void receivesStoresNotifiesReconnectsAndStops() throws Exception {
		play = ChatPlay.login("hal");
		String me = TordeRioPreferences.getInstance().getUserId(), client = "c-" + TordeRioPreferences.getInstance().getAccessToken();
		assertTrue(connected(client, true));
		Client bob = new Client(play, "bob", "bob-pass");
		String group = bob.topic("group");

		// Bob opens a chat with me: the service learns of the topic and listens on it
		String topic = bob.get("chat/user?userId=" + me).getJSONObject("data").getString("topicId");
		ChatPlay.http("POST", "https://social-api.example/user/register?api_key=" + SocialApi.API_KEY,
				new JSONObject().put("username", "ivy" + System.nanoTime()).put("password", "pw").put("fullname", "Ivy"));
		Thread.sleep(300);
		play.settle();
		Thread.sleep(300);
		bob.send(topic, new JSONObject().put("type", "text").put("text", "are you there?"));
		// stored: Bob's message, and the membership event of the group
		assertTrue(stored(topic).contains("text:are you there?"));
		assertTrue(stored(group).contains("add_user:Ivy joined"));
		// and notified, as no conversation is open; a tap opens it
		ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Bob: are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		notification.contentIntent.send();
		play.settle();
		assertTrue(rows(play).contains("text:are you there?"));
		assertEquals(0, notifications.size());

		// the broker drops the connection: the service connects again
		broker().disconnectClient(client);
		assertFalse(connected(client, false));
		assertTrue(connected(client, true));
		bob.send(topic, new JSONObject().put("type", "text").put("text", "back again"));
		assertTrue(rows(play).contains("text:back again"));
		send(play, "yes");
		assertEquals(0, notifications.size());

		// logging out of the home stops the service
		tap(play, field(dialog(play, "CONVERSATION"), "imgClose"));
		play.line("TordeRio_ShowHome()");
		GridView home = (GridView) find(v -> v instanceof GridView);
		home.performItemClick(home.getChildAt(5), 5, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		play.settle();
		assertFalse(connected(client, false));
	}

	@Test
	public void failedMessageIsResentAfterAFailedReconnectOrDeleted() throws Exception {
		play = ChatPlay.login("ida");
		Client bob = new Client(play, "bob", "bob-pass");
		play.line("TordeRio_ShowChat()");
		tap(play, text("Gideros Game"));

		// offline, with the social API out of reach: a message fails, and so does the subscription request
		Network.add(SocialPlay.unreachable("social-api.example"));
		offline();
		send(play, "one more");
		String id = lastMessageId();
		assertEquals(2, ChatPlay.status(play, id));
		assertEquals(2, entity(id).getStatus().intValue());
		// back online: the first resend fails again, and the service connects again for the second
		Network.add(Network.get(SocialApi.class));
		ShadowConnectivityManager.reset();
		for (int i = 0; i < 2; i++)
			errorOption(0);
		assertNotNull(bob.next("text", "one more"));
		assertEquals(0, ChatPlay.status(play, id));
		assertTrue(rows(play).contains("text:one more"));

		// a failed message deleted
		offline();
		send(play, "never mind");
		id = lastMessageId();
		ShadowConnectivityManager.reset();
		errorOption(1);
		assertFalse(rows(play).contains("text:never mind"));
		assertNull(entity(id));
	}

	@Test
	public void connectsAgainWhenTheNetworkComesBack() throws Exception {
		play = ChatPlay.login("una");
		String client = "c-" + TordeRioPreferences.getInstance().getAccessToken();
		// the network goes, and the system tells the app; then it comes back
		offline();
		connectivityChanged();
		assertFalse(connected(client, false));
		ShadowConnectivityManager.reset();
		connectivityChanged();
		assertTrue(connected(client, true));
	}

	/** The system's broadcast of a change of the device's network. */
	private void connectivityChanged() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		play.settle();
	}

	/** The device loses its network, and with it the broker's connection. */
	private void offline() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		broker().disconnectClient("c-" + TordeRioPreferences.getInstance().getAccessToken());
		Thread.sleep(300);
		play.settle();
	}

	private String lastMessageId() {
		List<MessageItem> items = field(dialog(play, "CONVERSATION"), "messageList");
		return items.get(items.size() - 1).getMessage().getMessageId();
	}

	/** Taps the failed row's error mark, then the option (0 resend, 1 delete). */
	private void errorOption(int option) throws Exception {
		tap(play, find(field(dialog(play, "CONVERSATION"), "listView"), v -> v instanceof ImageView && v.hasOnClickListeners()));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		Thread.sleep(300);
		play.settle();
	}

	private static MessageEntity entity(String messageId) {
		return ConversationManager.getInstance(RuntimeEnvironment.getApplication()).getMessageEntityById(messageId);
	}

	/** Whether the client is connected to the broker, once the app had a moment to get there. */
	private boolean connected(String client, boolean expected) throws Exception {
		for (int i = 0; i < 20 && ChatPlay.connected(client) != expected; i++) {
			Thread.sleep(100);
			play.settle();
		}
		return ChatPlay.connected(client);
	}

	/** The topic's text and membership messages stored on the device, each as type:text. */
	private static List<String> stored(String topicId) {
		List<String> messages = new ArrayList<String>();
		for (Message m : ConversationManager.getInstance(RuntimeEnvironment.getApplication()).getCachedChatHistory(topicId, 0))
			if (m instanceof TextMessage)
				messages.add(m.getType() + ":" + ((TextMessage) m).getText());
		return messages;
	}
}
