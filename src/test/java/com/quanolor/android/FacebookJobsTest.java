package com.quanolor.android;

import static com.quanolor.android.host.Engine.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Play;
import com.ralbetec.facebook.Session;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The game's Facebook calls on the Facebook stand-in: each answers with bridge_FacebookEvent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookJobsTest {

	private static final String EVENT = "gGameInstance.bridge_FacebookEvent ";

	private Play play;

	@Before
	public void start() throws Exception {
		// the SDK's active session is static: one that an earlier test in this JVM left open is closed,
		// so the player starts logged out of Facebook
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		play = new Play(new File("target/play-facebook"));
		play.start();
	}

	@After
	public void stop() throws Exception {
		play.stop();
	}

	@Test
	public void loginInviteFeedAndLogout() throws Exception {
		play.line("FbLogin()");
		play.line("tap Log in as Local User");
		assertEquals(EVENT + "{action=login}", last());
		assertEquals(1, MyActivity.FBIsLoggedIn());
		assertEquals("{\"id\": \"100000000000001\",\"name\": \"Local User\"}", MyActivity.FbGetUserInfo());
		// the login asked for no permissions: the default set includes user_friends
		play.line("FbGetInstalledFriends()");
		assertEquals(EVENT + "{action=installedfriends,data=[]}", last());

		play.line("FbInvite(\"Play Sweet Madness with me\")");
		play.line("tap OK");
		assertEquals(EVENT + "{action=invite,status=success,users=[]}", last());
		play.line("FBFeed(\"Level 3\",\"Sweet\",\"I made it\",\"https://game.example\",\"https://game.example/3.png\")");
		play.line("tap OK");
		assertEquals(EVENT + "{action=feed,status=success}", last());

		play.line("FbLogout()");
		assertEquals(EVENT + "{action=logout}", last());
		assertEquals(0, MyActivity.FBIsLoggedIn());
		assertEquals("null", MyActivity.FbGetUserInfo());
	}

	@Test
	public void withoutLoginTheDialogsFailAndCancelsAreTold() throws Exception {
		play.line("FbLogin()");
		play.line("back");
		assertEquals(0, MyActivity.FBIsLoggedIn());
		assertFalse(Engine.received.toString().contains("action=login"));

		play.line("FBFeed(\"Level 3\",\"Sweet\",\"I made it\",\"https://game.example\",\"https://game.example/3.png\")");
		assertEquals(EVENT + "{action=feed,status=error}", last());
		play.line("FbInvite(\"Play with me\")");
		play.line("tap OK");
		assertEquals(EVENT + "{action=invite,status=error}", last());
		play.line("FbInvite(\"Play with me\")");
		play.line("tap Cancel");
		assertEquals(EVENT + "{action=invite,status=cancel}", last());

		// the installed friends need the user_friends permission, which the cancelled login did not grant
		int events = Engine.received.size();
		play.line("FbGetInstalledFriends()");
		assertEquals(events, Engine.received.size());
	}
}
