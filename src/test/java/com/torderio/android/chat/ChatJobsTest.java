package com.torderio.android.chat;

import static com.torderio.android.chat.ChatPlay.dialog;
import static com.torderio.android.chat.ChatPlay.field;
import static com.torderio.android.chat.ChatPlay.find;
import static com.torderio.android.chat.ChatPlay.pie;
import static com.torderio.android.chat.ChatPlay.row;
import static com.torderio.android.chat.ChatPlay.rows;
import static com.torderio.android.chat.ChatPlay.send;
import static com.torderio.android.chat.ChatPlay.tap;
import static com.torderio.android.chat.ChatPlay.text;
import static com.torderio.android.chat.ChatPlay.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Google;
import com.quanolor.android.host.Media;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.ralbetec.support.v4.app.Fragment;
import com.torderio.android.SocialPlay;
import com.torderio.android.chat.ChatPlay.Client;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.widget.SquaredImageView;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

/** The chat dialogs, from TordeRio_ShowChat and the home's support, with another player on the broker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class ChatJobsTest {

	private Play play;
	private final List<String> fans = new ArrayList<String>();

	@After
	public void stop() throws Exception {
		SocialApi social = Network.get(SocialApi.class);
		synchronized (social) {
			social.players.keySet().removeAll(fans);
			for (SocialApi.Topic t : social.topics.values())
				t.members.removeAll(fans);
		}
		ChatPlay.stop(play);
	}

	@Test
	public void groupChatThroughTheBroker() throws Exception {
		play = ChatPlay.login("carol");
		Client bob = new Client(play, "bob", "bob-pass");
		String group = bob.topic("group");
		// the badge: Bob's message counts on the floating button until the chats are seen
		Button badge = field(field(SocialPlay.hotspot(), "ocButton"), "btnBadge");
		bob.send(group, new JSONObject().put("type", "text").put("text", "are you there"));
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		play.line("TordeRio_ShowChat()");
		assertEquals(View.GONE, badge.getVisibility());
		tap(play, text("Gideros Game"));
		// the history from the server: who joined the game's group
		assertTrue(rows(play).contains("add_user:" + TordeRioPreferences.getInstance().getDisplayName() + " joined"));

		send(play, "hello bob");
		JSONObject hello = bob.next("text", "hello bob");
		assertEquals("hello bob", hello.getString("text"));
		assertEquals("000000", hello.getString("textColor"));
		// read receipts: Bob has seen it, then the app has seen Bob's message
		bob.send(group, new JSONObject().put("type", "read").put("ids", new JSONArray().put(hello.getString("messageId"))));
		assertNotNull(text("Seen by Bob"));
		String hi = bob.send(group, new JSONObject().put("type", "text").put("text", "xin ch\u00e0o"));
		assertTrue(rows(play).contains("text:xin ch\u00e0o"));
		assertNotNull(bob.next("read", hi));

		// the last message is Bob's: an empty send is a like
		send(play, "");
		assertEquals("(V)", bob.next("text").getString("text"));
		tap(play, field(dialog(play, "CONVERSATION"), "btnColor"));
		GridView colors = (GridView) find(v -> v instanceof GridView);
		colors.performItemClick(colors.getChildAt(1), 1, 1);
		send(play, "in blue");
		assertEquals("0000cc", bob.next("text").getString("textColor"));
		assertEquals("blue", TordeRioPreferences.getInstance().getTextColor());
		tap(play, field(dialog(play, "CONVERSATION"), "btnSticker"));
		tap(play, find(v -> v.getParent() instanceof GridView));
		assertEquals("st1-smile", bob.next("sticky").getString("emojiId"));

		// a player joins the group: a membership event
		ChatPlay.http("POST", "https://social-api.example/user/register?api_key=" + SocialApi.API_KEY,
				new JSONObject().put("username", "dave" + System.nanoTime()).put("password", "pw").put("fullname", "Dave"));
		Thread.sleep(300);
		play.settle();
		assertTrue(rows(play).contains("add_user:Dave joined"));

		// translate on tap
		tap(play, row(play, "xin ch\u00e0o"));
		assertTrue(row(play, "xin ch\u00e0o").getText().toString().endsWith("[en] xin ch\u00e0o"));
		List<JSONObject> translations = Network.get(SocialApi.class).translations;
		assertEquals("xin ch\u00e0o", translations.get(translations.size() - 1).getString("sourceText"));

		// closed and opened again: the history from the database first
		tap(play, field(dialog(play, "CONVERSATION"), "imgClose"));
		List<String> stored = new ArrayList<String>();
		for (Message m : ConversationManager.getInstance(RuntimeEnvironment.getApplication()).getCachedChatHistory(group, 0))
			stored.add(m.getType() + ":" + m.getStatus());
		assertTrue(stored.contains("sticky:0"));
		tap(play, text("Gideros Game"));
		assertTrue(rows(play).contains("text:in blue"));
	}

	@Test
	public void supportAndComposedChatsByUserAliasAndClan() throws Exception {
		play = ChatPlay.login("erin");
		String me = TordeRioPreferences.getInstance().getUserId();
		Client support = new Client(play, "support", "support-pass"), bob = new Client(play, "bob", "bob-pass");
		// twenty players open a chat with me: more recent chats than a page (they leave the game after)
		for (int i = 0; i < 20; i++) {
			JSONObject player = ChatPlay.http("POST", "https://social-api.example/user/register?api_key=" + SocialApi.API_KEY,
					new JSONObject().put("username", "fan" + System.nanoTime()).put("password", "pw")).getJSONObject("data").getJSONObject("torderio");
			ChatPlay.http("GET", "https://social-api.example/chat/user?userId=" + me + "&access_token=" + player.getString("access_token"), null);
			fans.add(player.getString("userId"));
		}

		// the home's support: a conversation opened by the developer's user id
		play.line("TordeRio_ShowHome()");
		GridView home = (GridView) find(v -> v instanceof GridView);
		home.performItemClick(home.getChildAt(2), 2, 2);
		play.settle();
		send(play, "help me");
		assertNotNull(support.next("text", "help me"));
		// closed, and opened again from the floating button's pie
		play.line("back");
		play.line("back");
		pie(play, 3);
		send(play, "still there?");
		assertNotNull(support.next("text", "still there?"));
		play.line("back");

		// recent chats from the pie, a page at a time
		pie(play, 1);
		Object chat = dialog(play, "CHAT");
		ListView list = field(chat, "lv");
		list.setSelection(list.getCount() - 1);
		play.settle();
		assertEquals(22, ChatPlay.<List<?>>field(chat, "arrTopic").size());
		// a new message moves its chat to the top, with the message
		bob.send(bob.topic("group"), new JSONObject().put("type", "text").put("text", "who is up?"));
		assertEquals("who is up?", ChatPlay.<List<TopicEntity>>field(chat, "arrTopic").get(0).getLastMessage());

		// compose: a player found by name, chatted with by alias
		tap(play, field(chat, "imgCompose"));
		EditText search = (EditText) find(v -> v instanceof EditText);
		search.setText("Bob");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		play.settle();
		tap(play, text("Bob"));
		assertEquals("Bob", topic(play).getName());
		assertTrue(((Fragment) dialog(play, "COMPOSE")).isHidden());
		send(play, "hi bob");
		assertNotNull(bob.next("text", "hi bob"));
		// and a clan, whose chat is opened by its topic id; its history is stored at the first open
		bob.send(bob.topic("clan"), new JSONObject().put("type", "text").put("text", "knights only"));
		tap(play, field(dialog(play, "CONVERSATION"), "imgClose"));
		assertFalse(((Fragment) dialog(play, "COMPOSE")).isHidden());
		tap(play, text("Knights"));
		assertEquals("clan", topic(play).getType());
		tap(play, field(dialog(play, "CONVERSATION"), "imgClose"));
		Network.add(SocialPlay.unreachable("social-api.example"));
		tap(play, text("Knights"));
		assertTrue(rows(play).contains("text:knights only"));
	}

	@Test
	public void tapsOnTheSearchFieldRowsOpenNoChat() throws Exception {
		play = ChatPlay.login("kim");
		play.line("TordeRio_ShowChat()");
		tap(play, field(dialog(play, "CHAT"), "imgCompose"));
		// the search field's row heads the players' list and the clans' list: a tap beside the field
		List<Object> pages = field(field(field(dialog(play, "COMPOSE"), "vp"), "mAdapter"), "mFragments");
		tap(play, (View) ChatPlay.<View>field(pages.get(0), "edtSearch").getParent());
		tap(play, text("Clans"));
		tap(play, (View) ChatPlay.<View>field(pages.get(1), "edtSearch").getParent());
		assertNull(dialog(play, "CONVERSATION"));
		assertNotNull(text("Clans"));
	}

	@Test
	@Config(shadows = { Engine.class, Media.Camera.class, Media.Microphone.class, Media.Scanner.class })
	public void galleryPhotoCameraPhotoAndVoice() throws Exception {
		play = ChatPlay.login("fay");
		Media.install();
		Media.addGalleryPhoto("beach.jpg");
		Client bob = new Client(play, "bob", "bob-pass");
		play.line("TordeRio_ShowChat()");
		tap(play, text("Gideros Game"));
		Object conversation = dialog(play, "CONVERSATION");
		Map<String, SocialApi.Upload> uploads = Network.get(SocialApi.class).uploads;

		// a photo of the gallery, scaled down, uploaded, then published
		tap(play, field(conversation, "btnPhoto"));
		tap(play, find(v -> v instanceof SquaredImageView));
		JSONObject photo = bob.next("image");
		assertEquals(600, uploads.get(photo.getString("attachmentId")).width);
		assertEquals(450, photo.getInt("height"));

		// a photo of the camera, once its preview shows
		tap(play, field(conversation, "btnCamera"));
		SurfaceView preview = (SurfaceView) find(v -> v instanceof SurfaceView);
		FakeSurfaceHolder surface = Shadows.shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surface.getCallbacks())
			callback.surfaceChanged(surface, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
		tap(play, find(v -> v instanceof ImageButton));
		assertEquals(640, bob.next("image").getInt("width"));

		// voice: the button is held more than a second (a shorter press only tells how)
		View voice = field(conversation, "btnVoice");
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("Hold to send voice message", ShadowToast.getTextOfLatestToast());
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		JSONObject recorded = bob.next("voice");
		assertEquals("voice", uploads.get(recorded.getString("attachmentId")).type);
		assertTrue(rows(play).contains("voice:" + recorded.getString("url")));
	}

	@Test
	@Config(shadows = { Engine.class, Media.Microphone.class })
	public void failuresOfTheServicesAreShown() throws Exception {
		play = ChatPlay.login("jo");
		// the social API out of reach: the recent chats tell so
		Network.add(SocialPlay.unreachable("social-api.example"));
		play.line("TordeRio_ShowChat()");
		assertNotNull(text("Something went wrong. Please try again."));
		Network.add(Network.get(SocialApi.class));
		play.line("back");
		play.line("TordeRio_ShowChat()");
		tap(play, text("Gideros Game"));

		// Google's API out of reach: a translation fails
		Google google = Network.get(Google.class);
		Network.add(SocialPlay.unreachable("www.googleapis.com"));
		send(play, "bonjour");
		tap(play, row(play, "bonjour"));
		Network.add(google);
		assertEquals("Translate error", ShadowToast.getTextOfLatestToast());

		// the session ended on the server: a voice message is recorded but not uploaded
		Network.get(SocialApi.class).sessions.remove(TordeRioPreferences.getInstance().getAccessToken());
		View voice = field(dialog(play, "CONVERSATION"), "btnVoice");
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		play.settle();
		assertEquals("Upload refused invalid access token", ShadowToast.getTextOfLatestToast());
		List<MessageItem> items = field(dialog(play, "CONVERSATION"), "messageList");
		VoiceMessage recorded = (VoiceMessage) items.get(items.size() - 1).getMessage();
		assertEquals(2, ConversationManager.getInstance(RuntimeEnvironment.getApplication()).getMessageEntityById(recorded.getMessageId()).getStatus().intValue());
		assertTrue(new File(recorded.getUrl()).exists());
	}
}
