/*
 * Drives the game's Google billing v3 calls through Play and checks the event strings the engine
 * receives. Each test must call start(), which launches Play in target/play-billing and gives
 * billing a new RSA public key. Billing.recordPurchase records a purchase signed with the given
 * private key before a buy. Results are read from Engine.last() and Engine.received, and stop()
 * shuts Play down after each test.
 */
package com.quanolor.android;

import static com.quanolor.android.host.Engine.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quanolor.android.host.Billing;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Play;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Google billing v3 from the game's calls, on the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingJobsTest {

	/**
	 * Prefix of every billing event; the trailing space separates it from the payload in braces.
	 */
	private static final String EVENT = "gGameInstance.bridge_GoogleBuildingv3Event ";

	private Play play;
	private KeyPair key;

	/** Starts the game, which gives billing the public half of the test's key. */
	private void start() throws Exception {
		play = new Play(new File("target/play-billing"));
		play.start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new 1024-bit pair is made on every start; the game gets only the base64 X.509 encoding
		// of its public half.
		generator.initialize(1024);
		key = generator.generateKeyPair();
		play.line("googlebillingv3_Init(\"" + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\")");
	}

	@After
	public void stop() throws Exception {
		// Runs after every test, and play is only set by start(), so each test must call start
		// first.
		play.stop();
	}

	@Test
	public void itemsListedAndAnUnpaidBuyOwnsNothing() throws Exception {
		start();
		play.line("googlebillingv3_GetPurchasableItems(\"gold_100|gem_10\")");
		assertTrue(last().startsWith(EVENT + "{action=getPurchasableItems,data=["));
		// The product JSON arrives with its quotes escaped, hence the backslashes around productId
		// in the match.
		assertTrue(last().contains("\\\"productId\\\":\\\"gold_100\\\"") && last().contains("\\\"productId\\\":\\\"gem_10\\\""));
		// Counted before the buys to show that neither unpaid buy emits any event.
		int events = Engine.received.size();
		play.line("googlebillingv3_Buy(\"gold_100\",\"order-1\")");
		play.line("googlebillingv3_BuyConsume(\"gem_10\",\"order-2\")");
		assertEquals(events, Engine.received.size());
		play.line("googlebillingv3_GetPurchasedItems()");
		assertEquals(EVENT + "{action=getPurchasedItems,data=[]}", last());
	}

	@Test
	public void aPaidPurchaseIsVerifiedOwnedAndConsumed() throws Exception {
		start();
		Billing.recordPurchase("gold_100", key.getPrivate());
		play.line("googlebillingv3_Buy(\"gold_100\",\"order-1\")");
		assertTrue(last().startsWith(EVENT + "{action=purchaseSuccess,data="));
		// The purchase JSON sits between "data=" and the final brace; the 5 skips the five
		// characters of "data=".
		JSONObject purchase = new JSONObject(last().substring(last().indexOf("data=") + 5, last().length() - 1));
		assertEquals("gold_100", purchase.getString("productId"));
		// The order id passed to Buy comes back as the developer payload.
		assertEquals("order-1", purchase.getString("developerPayload"));
		play.line("googlebillingv3_GetPurchasedItems()");
		assertEquals(EVENT + "{action=getPurchasedItems,data=[\"gold_100\"]}", last());

		play.line("googlebillingv3_Buy(\"gold_100\",\"order-2\")");
		// Buying an owned item again reports purchaseOwned and leaves it owned.
		assertEquals(EVENT + "{action=purchaseOwned,data=gold_100}", last());
		// a consumable still owned is consumed, and the buy reported failed
		play.line("googlebillingv3_BuyConsume(\"gold_100\",\"order-3\")");
		assertEquals(EVENT + "{action=purchaseFail,message=Already owned consumable item ?!?}", last());
		play.line("googlebillingv3_GetPurchasedItems()");
		assertEquals(EVENT + "{action=getPurchasedItems,data=[]}", last());

		// A fresh signed record lets BuyConsume succeed; the item is consumed at once, so nothing
		// stays owned.
		Billing.recordPurchase("gold_100", key.getPrivate());
		play.line("googlebillingv3_BuyConsume(\"gold_100\",\"order-4\")");
		assertTrue(last().startsWith(EVENT + "{action=purchaseSuccess,data="));
		play.line("googlebillingv3_GetPurchasedItems()");
		assertEquals(EVENT + "{action=getPurchasedItems,data=[]}", last());
	}

	@Test
	public void aPurchaseSignedWithAnotherKeyFails() throws Exception {
		start();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// Signed with a key the game never received, so verification must fail.
		Billing.recordPurchase("gem_10", generator.generateKeyPair().getPrivate());
		play.line("googlebillingv3_Buy(\"gem_10\",\"order-1\")");
		assertEquals(EVENT + "{action=purchaseFail,message=fail to verify key}", last());
		assertFalse(Engine.received.toString().contains("purchaseSuccess"));
	}

	@Test
	public void withoutThePlayStoreNothingIsSold() throws Exception {
		// Marking the billing action as unbindable means billing cannot bind to the store service;
		// listing then returns empty and a buy fails with a NullPointerException in its message.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Billing.ACTION);
		start();
		play.line("googlebillingv3_GetPurchasableItems(\"gold_100\")");
		assertEquals(EVENT + "{action=getPurchasableItems,data=[]}", last());
		play.line("googlebillingv3_Buy(\"gold_100\",\"order-1\")");
		assertTrue(last().startsWith(EVENT + "{action=purchaseFail,message=java.lang.NullPointerException"));
		play.line("googlebillingv3_GetPurchasedItems()");
		assertEquals(EVENT + "{action=getPurchasedItems,data=[]}", last());
	}
}
