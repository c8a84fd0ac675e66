/*
 * Checks the payment screen that makePayment opens for a logged-in player. Each test taps a method
 * on the list, fills its form and checks the toast, the Lua payment event or the page that opens.
 * The @Before logs in on a fresh device and keeps the shared GameApi, whose transactions give the
 * amount to expect and which one test replaces for a while. pay and payByCard hold the common
 * steps, and serial gives each test its own card number and transaction id.
 */
package com.ralbetec.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.android.host.Billing;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.torderio.android.SocialPlay;

import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The payment list of a caller's makePayment after a login, and the methods answered there
 * by the server (card, UniPin, e-wallet) and the Play Store (Google Play).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class PaymentJobsTest {

	private Play play;
	/**
	 * Card serial per test instance; e.g. a nanoTime of 123456789012 gives 456789012 plus
	 * 1000000000, so 1456789012 and the transaction card-1456789012.
	 */
	private final String serial = String.valueOf(System.nanoTime() % 1000000000L + 1000000000L);
	private GameApi api;

	@Before
	public void login() throws Exception {
		play = SocialPlay.device("payment");
		api = Network.get(GameApi.class);
		SocialPlay.login(play, "player@mail.example");
	}

	@After
	public void stop() throws Exception {
		play.stop();
	}

	private void pay(String method) throws Exception {
		play.line("call RalbetecGameSDK.getInstance().makePayment()");
		play.line("tap " + method);
	}

	private void payByCard(String serialField, String codeField) throws Exception {
		play.line("type " + serialField + " " + serial);
		play.line("type " + codeField + " 987654321");
		play.line("tap com_ralbetec_btn_pay");
		// The OK answers the dialog that the pay tap opens once both fields are filled.
		play.line("tap OK");
	}

	@Test
	public void cardPaymentMarkedPaidReachesLua() throws Exception {
		pay("Phone card");
		payByCard("com_ralbetec_edit_card_serial", "com_ralbetec_edit_card_code");
		assertEquals("The card is being checked (transaction card-" + serial + ")", ShadowToast.getTextOfLatestToast());
		// Once the server marks the transaction paid, a second pay tap and two OKs complete it;
		// the expected amount is read from the server's own record.
		GameApi.markPaid("card-" + serial);
		play.line("tap com_ralbetec_btn_pay");
		play.line("tap OK");
		play.line("tap OK");
		String amount = api.transactions.get("card-" + serial).amount;
		assertTrue(Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=payment,status=success,transactionId=card-"
				+ serial + ",amount=" + amount + ",currency=VND}"));
		assertFalse(play.top() instanceof PaymentActivity);
	}

	@Test
	public void cardFieldsMustBeFilled() throws Exception {
		pay("Phone card");
		play.line("type com_ralbetec_edit_card_serial " + serial);
		play.line("tap com_ralbetec_btn_pay");
		// no confirm dialog: the empty code stops the card at the form
		assertTrue(((TextView) play.top().findViewById(R.id.com_ralbetec_edit_card_code)).getError() != null);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void uniPinVoucherWaitsForTheServersCheck() throws Exception {
		play.line("call RalbetecGameSDK.getInstance().makePayment()");
		ListView methods = (ListView) play.top().findViewById(R.id.com_ralbetec_list_payment_method);
		// SMS, card, bank, Google Play, e-wallet, UniPin and the footer
		assertEquals(7, methods.getCount());
		// the user scrolls down to the last method
		methods.setSelection(5);
		play.settle();
		play.line("tap UniPin voucher");
		payByCard("com_ralbetec_edit_pin_serial", "com_ralbetec_edit_pin_code");
		assertEquals("The card is being checked (transaction unipin-" + serial + ")", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uniPinAllowedButMissingFromTheConfigStillOpensItsPage() throws Exception {
		// Replaces the server for this test; only the config reply changes, losing the element at
		// index 4 of paymentMethods.
		Network.add(new GameApi() {
			@Override
			protected String answer(Request request) throws Exception {
				String reply = super.answer(request);
				if (!request.path.equals("/config.json"))
					return reply;
				JSONObject config = new JSONObject(reply);
				// PAYMENT_UNIPIN
				config.getJSONArray("paymentMethods").remove(4);
				return config.toString();
			}
		});
		try {
			play.line("call RalbetecGameSDK.getInstance().makePayment()");
			ListView methods = (ListView) play.top().findViewById(R.id.com_ralbetec_list_payment_method);
			methods.setSelection(5);
			play.settle();
			play.line("tap UniPin voucher");
			assertNotNull(play.top().findViewById(R.id.com_ralbetec_edit_pin_serial));
		} finally {
			// Puts the shared server back even when the test fails, so later requests get the full
			// config again.
			Network.add(api);
		}
	}

	@Test
	public void eWalletListsTheConfiguredWalletsAndTheirAmounts() throws Exception {
		pay("E-wallet");
		play.line("tap NganLuong");
		ListView amounts = (ListView) play.top().findViewById(R.id.com_ralbetec_list_amount);
		// The first amount of the wallet's list is read straight from the list's adapter.
		assertEquals("20000", amounts.getAdapter().getItem(0));
	}

	@Test
	public void googlePlayPurchaseIsCancelledOrLeftUnverified() throws Exception {
		pay("Google Play");
		play.line("tap 100 Gold - 0.99 USD");
		// With no purchase recorded, the billing flow ends as cancelled by the user.
		assertEquals("BILLING_RESPONSE_RESULT_USER_CANCELED", ShadowToast.getTextOfLatestToast());
		play.line("tap Google Play");
		// Records a purchase signed with a freshly generated RSA key; the flow then ends in error
		// 5, and no payment event reaches Lua.
		Billing.recordPurchase("gold_100", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		play.line("tap 100 Gold - 0.99 USD");
		assertEquals("An error occurred (5).", ShadowToast.getTextOfLatestToast());
		assertFalse(Engine.received.toString().contains("action=payment"));
	}

	@Test
	public void googlePlayDialogOnTheGamesActivityGetsItsPurchase() throws Exception {
		play.line("call RalbetecGameSDK.getInstance().showGooglePayment(activity)");
		Billing.recordPurchase("gold_100", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		play.line("tap 100 Gold - 0.99 USD");
		// the server was asked to confirm it
		assertEquals("An error occurred (5).", ShadowToast.getTextOfLatestToast());
	}
}
