/*
 * Fills SocialApi leaderboards with scored players and drives the leaderboard dialog with script
 * lines, counting list rows and reading what it shows. scored and weeklyBoard change the SocialApi
 * maps under its lock, and scored needs the social field, which each test sets right after
 * creating the device. Scores and boards a test adds are removed again at its end, the Weekly
 * board in a finally block, so later tests see the boards as before.
 */
package com.torderio.android.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.SocialApi;
import com.torderio.android.SocialPlay;
import com.torderio.android.core.utility.TordeRioPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The leaderboard dialog and the score the game submits with PostScore_Leaderboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class LeaderboardJobsTest {

	private SocialApi social;
	private Play play;

	@After
	public void stop() throws Exception {
		SocialPlay.stop(play);
	}

	/** A player of the game on the server with this score on the board. */
	private SocialApi.Player scored(SocialApi.Board board, String name, float point) {
		SocialApi.Player p = new SocialApi.Player();
		// Spaces become dashes, so "Board player x 3" gets the id "Board-player-x-3"; distinct
		// names are needed for distinct scores.
		p.userId = name.replace(' ', '-');
		p.aliasId = "";
		p.username = p.fullname = name;
		SocialApi.Score s = new SocialApi.Score();
		s.point = point;
		s.time = System.currentTimeMillis();
		synchronized (social) {
			social.players.put(p.userId, p);
			// Scores are keyed by user id, so scoring the same name again replaces that player's
			// score.
			board.scores.put(p.userId, s);
		}
		return p;
	}

	/** The player rows of the dialog's list (its header, the own row, aside). */
	private static int rows() {
		// Header views are not counted, so with twenty loaded players this returns 20.
		ListView list = SocialPlay.view(ListView.class);
		return list.getCount() - list.getHeaderViewsCount();
	}

	private void scrollToEnd() throws Exception {
		ListView list = SocialPlay.view(ListView.class);
		// Selecting the last position scrolls to the end and settle lets the next page arrive.
		list.setSelection(list.getCount() - 1);
		play.settle();
	}

	@Test
	public void boardShowsOwnRowPagesAndFriends() throws Exception {
		play = SocialPlay.device("leaderboard");
		social = Network.get(SocialApi.class);
		GameApi.User u = SocialPlay.login(play, "board@mail.example");
		// The game posts 5000 points for the logged-in player; its score on board "1" is removed
		// again at the end.
		play.line("PostScore_Leaderboard(\"5000\")");
		SocialApi.Board board = social.boards.get("1");
		// Players scored 1 to 25, plus the friend at 300 and the own score, make more than one
		// page of twenty.
		for (int i = 1; i <= 25; i++)
			scored(board, "Board player " + u.username + " " + i, i);
		SocialApi.Player friend = scored(board, "Friend of " + u.username, 300);
		synchronized (social) {
			// The logged-in player follows the friend, which the Friends tab must reflect.
			social.players.get(TordeRioPreferences.getInstance().getUserId()).follows.add(friend.userId);
		}

		play.line("TordeRio_ShowLeaderboard()");
		assertNotNull(SocialPlay.shown("5000 points"));
		assertEquals(20, rows());
		scrollToEnd();
		// The expected count is read from the board, so it holds however many scores the server
		// has after paging to the end.
		assertEquals(board.scores.size(), rows());

		play.line("tap Friends");
		// The Friends tab shows two rows, the followed friend among them.
		assertEquals(2, rows());
		scrollToEnd();
		play.line("tap Friend of " + u.username);
		Intent browsed = play.toOtherApps.get(play.toOtherApps.size() - 1);
		assertEquals("https://social.example/user/" + friend.userId, browsed.getDataString());
		play.line("tap Overall");
		assertEquals(20, rows());
		play.line("back");
		assertNull(SocialPlay.shown("5000 points"));
		// Removes each score whose id contains this test's username, which every generated id and
		// the friend's do, plus the own score.
		synchronized (social) {
			// the next tests see the board as it was
			board.scores.keySet().removeIf(id -> id.contains(u.username) || id.equals(TordeRioPreferences.getInstance().getUserId()));
		}
	}

	/** A device and a second board, "Weekly", beside the game's high score board. */
	private SocialApi.Board weeklyBoard(String device) throws Exception {
		// Sets play and social for the calling test before adding the board; the caller removes
		// the board again.
		play = SocialPlay.device(device);
		social = Network.get(SocialApi.class);
		SocialApi.Board weekly = new SocialApi.Board();
		weekly.leaderboardId = "weekly";
		weekly.name = "Weekly";
		synchronized (social) {
			social.boards.put(weekly.leaderboardId, weekly);
		}
		return weekly;
	}

	@Test
	public void boardListOpensEachBoardAndBackReturnsToIt() throws Exception {
		SocialApi.Board weekly = weeklyBoard("leaderboards");
		try {
			scored(weekly, "Weekly one", 10);
			scored(weekly, "Weekly two", 20);
			SocialPlay.login(play, "boards@mail.example");
			play.line("TordeRio_ShowLeaderboard()");
			// The board list shows two entries: the game's high score board and Weekly.
			assertEquals(2, SocialPlay.view(ListView.class).getCount());
			play.line("tap Weekly");
			assertEquals(2, rows());
			assertNotNull(SocialPlay.shown("Weekly two"));
			play.line("back");
			play.line("tap High score");
			// The High score board must list board "1"'s scores, capped at one page of twenty
			// rows.
			assertEquals(Math.min(20, social.boards.get("1").scores.size()), rows());
			assertNull(SocialPlay.shown("Weekly two"));
			// Two backs: the first leaves the board, the second closes the list.
			play.line("back");
			play.line("back");
			assertNull(SocialPlay.shown("High score"));
		} finally {
			synchronized (social) {
				social.boards.remove(weekly.leaderboardId);
			}
		}
	}

	@Test
	public void switchOnTheBoardListLeavesTheList() throws Exception {
		SocialApi.Board weekly = weeklyBoard("leaderboard-switch");
		try {
			SocialApi.Player friend = scored(weekly, "Weekly one", 10);
			SocialPlay.login(play, "switch@mail.example");
			// The Weekly player is followed, so Friends on Weekly has a row for them.
			synchronized (social) {
				social.players.get(TordeRioPreferences.getInstance().getUserId()).follows.add(friend.userId);
			}
			play.line("TordeRio_ShowLeaderboard()");
			play.line("tap Weekly");
			play.line("back");
			play.line("tap Friends");
			scrollToEnd();
			// This count includes header views, unlike rows().
			assertEquals(2, SocialPlay.view(ListView.class).getCount());
			// Tapping Weekly with Friends switched on must open the board, which shows its player.
			play.line("tap Weekly");
			assertNotNull(SocialPlay.shown("Weekly one"));
		} finally {
			synchronized (social) {
				social.boards.remove(weekly.leaderboardId);
			}
		}
	}
}
