/*
 * Drives the home dialog and the game page through a Play session: each test creates a device,
 * logs a user in, opens a dialog by a script line, taps items by their text and checks the browser
 * intents, toasts, engine events and network requests that result. browsed reads the newest intent
 * sent to other apps, so each check of it must come right after the tap it belongs to. The @After
 * hook stops the session each test stored in play.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.torderio.android.SocialPlay;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home dialog and its actions, the game's players and clans; the TordeRio app absent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class HomeJobsTest {

	/**
	 * Script line that starts TordeRioActivity with the DialogType extra set to GAME, the page
	 * whose list holds the game's players.
	 */
	private static final String GAME = "intent com.torderio.android.core.TordeRioActivity com.torderio.android.DialogType=GAME";
	private Play play;

	@After
	public void stop() throws Exception {
		SocialPlay.stop(play);
	}

	/** The address of the last page the app opened in the browser. */
	private String browsed() {
		// Only the newest intent counts, so a tap that sent nothing would read the previous
		// address; the action check catches an intent of another kind.
		Intent last = play.toOtherApps.get(play.toOtherApps.size() - 1);
		assertEquals(Intent.ACTION_VIEW, last.getAction());
		return last.getDataString();
	}

	@Test
	public void homeActionsWithoutTheTordeRioApp() throws Exception {
		play = SocialPlay.device("home");
		GameApi.User u = SocialPlay.login(play, "home@mail.example");
		play.line("TordeRio_ShowHome()");
		// The dialog's header must show the logged-in username and its level line.
		assertNotNull(SocialPlay.shown(u.username));
		assertNotNull(SocialPlay.shown("Level: 1 - Vip: 0"));
		// Read after login so the profile address checked below can be built from the session's
		// user id.
		String userId = TordeRioPreferences.getInstance().getUserId();

		// Invite friends is tapped before each of its two entries, one choice per opening.
		play.line("tap Invite friends");
		play.line("tap Invite TordeRio friends");
		assertEquals("https://social.example/", browsed());
		play.line("tap Invite friends");
		// The second invite goes through a login choice and a request page whose OK must end in
		// the Request sent toast.
		play.line("tap Invite Facebook friends");
		play.line("tap Log in as Local User");
		assertNotNull(SocialPlay.shown("Invited you to play Gideros Game"));
		play.line("tap OK");
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
		play.line("tap Create a clan");
		assertEquals("https://social.example/", browsed());
		play.line("tap Profile");
		assertEquals("https://social.example/user/" + userId, browsed());
		play.line("tap Game details");
		assertEquals("https://social.example/game/game-1", browsed());

		// Support hides the home dialog and back brings it back, seen by the Invite friends item
		// going and coming back.
		play.line("tap Support");
		assertNull(SocialPlay.shown("Invite friends"));
		play.line("back");
		assertNotNull(SocialPlay.shown("Invite friends"));

		// The settings button has no text, so it is found through HomeFragment's imgSetting field
		// and tapped by its view id.
		HomeFragment home = (HomeFragment) ((RalbetecActivity) play.top()).getSupportFragmentManager().findFragmentByTag("HOME");
		play.line("tap " + ReflectionHelpers.<View>getField(home, "imgSetting").getId());
		// Picking a language closes the settings dialog and shows home again.
		play.line("tap English");
		assertNotNull(SocialPlay.shown("Invite friends"));

		// Logging out must send the logout success event to the game, call the logout endpoint
		// exactly once, and close the home dialog.
		play.line("tap Log out");
		play.line("tap OK");
		assertTrue(Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=logout,status=success}"));
		assertEquals(1, Collections.frequency(Network.requests, "social-api.example/user/logout"));
		assertNull(SocialPlay.shown("Invite friends"));
	}

	@Test
	public void gamePlayersAndClansPageByPage() throws Exception {
		// Twelve players named after this test's user are added under the SocialApi lock, more
		// than the first page of ten can show.
		play = SocialPlay.device("game-lists");
		GameApi.User u = SocialPlay.login(play, "lists@mail.example");
		SocialApi social = Network.get(SocialApi.class);
		synchronized (social) {
			for (int i = 1; i <= 12; i++) {
				SocialApi.Player p = new SocialApi.Player();
				p.userId = p.username = p.fullname = "Listed " + u.username + " " + i;
				p.aliasId = "";
				social.players.put(p.userId, p);
			}
		}
		play.line(GAME);
		assertNotNull(SocialPlay.shown("Invite friends"));
		ListView players = SocialPlay.view(ListView.class);
		// Header views are not counted, so this is the number of player rows on the first page.
		assertEquals(10, players.getCount() - players.getHeaderViewsCount());
		// Selecting the last row scrolls the list to its end, and settle lets the next page
		// arrive.
		players.setSelection(players.getCount() - 1);
		play.settle();
		int total;
		String alice = null;
		synchronized (social) {
			// the game's players, the developer aside
			total = social.players.size() - 1;
			// Keeps the aliasId of the player whose username is alice, the page the tap on that
			// row must open.
			for (SocialApi.Player p : social.players.values())
				alice = "alice".equals(p.username) ? p.aliasId : alice;
		}
		// Two pages reach at most twenty rows, so with total 15 the list must show 15 and with
		// total 30 it must show 20.
		assertEquals(Math.min(20, total), players.getCount() - players.getHeaderViewsCount());
		assertNotNull(SocialPlay.shown(total + " Players"));
		// Scrolls back to the first rows before the player is tapped by name.
		players.setSelection(0);
		play.settle();
		play.line("tap Alice");
		assertEquals("https://social.example/alias/" + alice, browsed());
		// the header buttons do what the home's items do
		play.line("tap Invite friends");
		play.line("tap Invite TordeRio friends");
		assertEquals("https://social.example/", browsed());

		// The Clans tab shows Create a clan and the clan list; a clan opens a page under /clan/
		// whose id is not checked.
		play.line("tap Clans");
		assertNotNull(SocialPlay.shown("Create a clan"));
		play.line("tap Create a clan");
		assertEquals("https://social.example/", browsed());
		play.line("tap Knights");
		assertTrue(browsed().startsWith("https://social.example/clan/"));
		// After back, the clan row must no longer be shown.
		play.line("back");
		assertNull(SocialPlay.shown("Knights"));
	}
}
