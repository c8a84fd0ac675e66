/*
 * Drives the SDK's user info screen through script lines sent to play, then checks the top
 * activity's views, the account the game API holds, its transactions map and the latest toast.
 * Before each test, a new device is made with SocialPlay.device. A new account with the password
 * "secret1" then logs in on the SDK login screen. After each test, play is stopped.
 */
package com.ralbetec.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.torderio.android.SocialPlay;
import com.ralbetec.gamesdk.model.TransactionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The user info screen of a caller's showUserInfo after a login: the profile tab and the transaction log tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class UserInfoJobsTest {

	private static final String SHOW = "call RalbetecGameSDK.getInstance().showUserInfo()";
	private Play play;
	private GameApi api;
	private GameApi.User user;

	@Before
	public void login() throws Exception {
		play = SocialPlay.device("user-info");
		api = Network.get(GameApi.class);
		user = SocialPlay.login(play, "player@mail.example");
	}

	@After
	public void stop() throws Exception {
		play.stop();
	}

	/**
	 * Finds the view by id on the activity now on top and reads its text; it throws
	 * ClassCastException if that view is not a TextView.
	 */
	private String text(int id) {
		return ((TextView) play.top().findViewById(id)).getText().toString();
	}

	@Test
	public void profileIsShownAndItsUpdateSaved() throws Exception {
		play.line(SHOW);
		assertEquals(user.email, text(R.id.com_ralbetec_edit_email));
		// The email is shown but cannot be edited.
		assertFalse(play.top().findViewById(R.id.com_ralbetec_edit_email).isEnabled());
		play.line("type com_ralbetec_edit_phone 0901234567");
		play.line("tap com_ralbetec_btn_update");
		// The update reaches the same GameApi.User object that login returned, so its phone field
		// shows what the API stored.
		assertEquals("0901234567", user.phone);
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		// A saved update closes the screen.
		assertFalse(play.top() instanceof UserInfoActivity);
	}

	@Test
	public void newPasswordMustBeTypedTwice() throws Exception {
		play.line(SHOW);
		play.line("type com_ralbetec_edit_password newpass1");
		play.line("type com_ralbetec_edit_confirm_pass newpass2");
		play.line("tap com_ralbetec_btn_update");
		// Mismatched entries leave the account's password at "secret1", the one SocialPlay.account
		// gives each new account, and the screen stays open.
		assertEquals("secret1", user.password);
		assertTrue(play.top() instanceof UserInfoActivity);
	}

	/**
	 * Stores a payment of the logged-in user in the API's transactions map, under the same lock on
	 * api that SocialPlay.account takes to add users.
	 */
	private void transaction(String id, String time) {
		GameApi.Transaction t = new GameApi.Transaction();
		t.transactionId = id;
		t.userId = user.userId;
		t.amount = "20000";
		t.currency = "VND";
		t.type = "card";
		t.time = time;
		synchronized (api) {
			api.transactions.put(id, t);
		}
	}

	@Test
	public void transactionLogListsThePaymentsNewestFirst() throws Exception {
		play.line(SHOW);
		// With no payments yet, the empty text is shown.
		assertEquals(View.VISIBLE, play.top().findViewById(R.id.com_ralbetec_text_empty).getVisibility());
		// Leaving the screen makes the next SHOW build the log again, with the payments added
		// below.
		play.line("back");
		// The payment ending in 2 is a day later, so it must come first; both are added before the
		// screen opens.
		transaction("card-" + user.userId + "2", "2024-05-02 10:00:00");
		transaction("card-" + user.userId + "1", "2024-05-01 10:00:00");
		play.line(SHOW);
		ListView log = (ListView) play.top().findViewById(R.id.com_ralbetec_list_trans);
		assertEquals("card-" + user.userId + "2", ((TransactionResult) log.getAdapter().getItem(0)).transactionId);
		assertEquals("card-" + user.userId + "1", ((TransactionResult) log.getAdapter().getItem(1)).transactionId);
	}
}
