/*
 * Follows the payments whose result the app learns by asking the server again and again. @Before
 * opens the payment list; each test then starts a payment, reads its transaction id from the
 * server and marks it paid through GameApi. It lets main-looper time pass so the app's status
 * requests run. waitForStatus moves time in two-second steps and settles the device after each,
 * and lastTransaction ties what the app started to the server's record. Two tests swap in a server
 * of their own and put the shared one back in a finally block.
 */
package com.ralbetec.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.torderio.android.SocialPlay;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The payments whose result the app asks the server for until it is paid: SMS (after the
 * phone's SMS app), internet banking (after the bank's page, with its short link) and e-wallet
 * (after the wallet's page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class PaymentStatusJobsTest {

	private Play play;
	private GameApi api;

	@Before
	public void login() throws Exception {
		play = SocialPlay.device("payment-status");
		api = Network.get(GameApi.class);
		SocialPlay.login(play, "player@mail.example");
		play.line("call RalbetecGameSDK.getInstance().makePayment()");
	}

	@After
	public void stop() throws Exception {
		play.stop();
	}

	/** The newest transaction on the server. */
	private String lastTransaction() {
		// Holds the server's monitor while walking its keys and keeps the last one; that is the
		// newest only if the map keeps insertion order, and the result is null when there are
		// none.
		synchronized (api) {
			String id = null;
			for (String t : api.transactions.keySet())
				id = t;
			return id;
		}
	}

	/** Lets time pass while the app asks for the payment's status. */
	private void waitForStatus(int seconds) throws Exception {
		// Time moves in whole two-second steps, so an odd count rounds up: 3 gives steps at 0 and
		// 2, four seconds in all, and 30 gives 15 steps.
		for (int s = 0; s < seconds; s += 2) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// Settling after each step lets the replies to that step's status requests be handled
			// before time moves on.
			play.settle();
		}
	}

	@Test
	public void smsPaymentReachesLuaOnceThePaymentArrives() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Telephony and a ready SIM let the device send an SMS; the next test leaves both unset.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		play.line("tap SMS");
		String transaction = lastTransaction();
		play.line("tap Send to 9015 (15000 VND)");
		// The last intent handed to other apps is the SMS one, addressed to the short code with
		// the transaction in its body.
		Intent sms = play.toOtherApps.get(play.toOtherApps.size() - 1);
		assertEquals("smsto:9015", sms.getDataString());
		assertEquals("GAME " + transaction, sms.getStringExtra("sms_body"));
		// The first wait lets at least one status request see the transaction unpaid; after
		// markPaid, the longer wait lets a later request see it paid.
		waitForStatus(2);
		GameApi.markPaid(transaction);
		waitForStatus(4);
		play.line("tap OK");
		assertTrue(Engine.received.toString(), Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=payment,status=success,transactionId="
				+ transaction + ",amount=0,currency=VND}"));
	}

	@Test
	public void smsStatusIsAskedOnlySoOftenWhereNoSmsCanBeSent() throws Exception {
		play.line("tap SMS");
		play.line("tap Send to 9015 (15000 VND)");
		play.line("tap OK");
		// With no telephony or SIM, thirty seconds of status requests end in the generic error
		// toast.
		waitForStatus(30);
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bankPaymentOnAnotherDeviceShowsItsShortLinkAndWaits() throws Exception {
		play.line("tap Internet banking");
		play.line("tap 100000 VND");
		// An amount tapped before a bank is chosen brings only this toast.
		assertEquals("Please choose a bank.", ShadowToast.getTextOfLatestToast());
		play.line("tap com_ralbetec_spn_bank");
		play.line("tap Domestic ATM card");
		play.line("tap 100000 VND");
		play.line("tap Pay on another device");
		String link = ((TextView) play.top().findViewById(R.id.com_ralbetec_short_url)).getText().toString();
		// The link is checked by its prefix only, since the rest differs per transaction.
		assertTrue(link, link.startsWith("https://goo.gl/"));
		play.line("tap Confirm");
		waitForStatus(30);
		assertEquals("Waiting for the payment", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bankPaymentOnThisDeviceOpensTheBanksPage() throws Exception {
		play.line("tap Internet banking");
		play.line("tap com_ralbetec_spn_bank");
		play.line("tap Visa / MasterCard");
		play.line("tap 100000 VND");
		play.line("tap Pay on this device");
		Intent page = play.toOtherApps.get(play.toOtherApps.size() - 1);
		assertEquals("https://bank.example/onepay?transaction_id=" + lastTransaction(), page.getDataString());
		int shown = ShadowDialog.getShownDialogs().size();
		play.line("back");
		assertEquals("Leave this payment? If you have already paid, tap Confirm first.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Back opens one more dialog, the leave warning, rather than closing the page.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		play.line("tap OK");
		// back on the amounts: the bank header and the one amount of the config
		assertEquals(2, ((ListView) play.top().findViewById(R.id.com_ralbetec_list_bank_amount)).getCount());
	}

	@Test
	public void bankPaymentAnsweredAfterLeavingTheAmountsIsDropped() throws Exception {
		// Holds the server's reply to the bank request until the test has cancelled and left the
		// screen, for at most ten seconds.
		CountDownLatch left = new CountDownLatch(1);
		Network.add(new GameApi() {
			@Override
			protected String answer(Request request) throws Exception {
				if (request.path.equals("/payment/inapp_bank"))
					left.await(10, TimeUnit.SECONDS);
				// answer is protected and belongs to another instance, so the shared server's own
				// answer is reached by reflection; the wait is the only change.
				return ReflectionHelpers.callInstanceMethod(api, "answer", ClassParameter.from(Request.class, request));
			}
		});
		try {
			play.line("tap Internet banking");
			play.line("tap com_ralbetec_spn_bank");
			play.line("tap Visa / MasterCard");
			play.line("tap 100000 VND");
			// pay on this device; the player cancels the progress and goes back before the reply
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowDialog.getLatestDialog().cancel();
			play.top().onBackPressed();
			// A second of looper time lets the cancel and the back press take effect before the
			// reply is released.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			left.countDown();
			play.settle();
		} finally {
			Network.add(api);
		}
		// The late reply opens nothing, so the method list is still what shows.
		assertNotNull(play.top().findViewById(R.id.com_ralbetec_list_payment_method));
	}

	@Test
	public void eWalletPaymentOpensTheWalletsPageAndReachesLuaOncePaid() throws Exception {
		play.line("tap E-wallet");
		play.line("tap BaoKim");
		play.line("tap 100000");
		String transaction = lastTransaction();
		Intent page = play.toOtherApps.get(play.toOtherApps.size() - 1);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://baokim.example/pay?transaction_id=" + transaction, page.getDataString());
		GameApi.markPaid(transaction);
		// The transaction is marked paid before the wait, so a single two-second step is enough
		// for the success event.
		waitForStatus(2);
		play.line("tap OK");
		assertTrue(Engine.received.toString(), Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=payment,status=success,transactionId="
				+ transaction + ",amount=100000,currency=VND}"));
	}
}
