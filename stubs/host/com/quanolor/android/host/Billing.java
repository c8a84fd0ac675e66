package com.quanolor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (IInAppBillingService v3, bound for the
 * com.android.vending.billing.InAppBillingService.BIND intent in package com.android.vending) and
 * its purchase screen. It answers unpaid: every product asked for is listed, a buy ends cancelled,
 * nothing is owned, a consume answers "not owned". Only a test's own call, {@link #recordPurchase},
 * made after Play.start(), makes the next buy of a product paid: that purchase, signed with the
 * test's key, is then owned until consumed.
 */
public class Billing extends IInAppBillingService.Stub {

	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final String PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** Product id -> the key that signs its next buy, which the user pays. */
	private static final Map<String, PrivateKey> paid = new HashMap<String, PrivateKey>();
	/** Product id -> {purchase data, signature, token} of what the user owns. */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static int requests = 0;

	private final Application app;

	private Billing(Application app) {
		this.app = app;
	}

	/** Makes the next buy of sku paid, its purchase data signed (SHA1withRSA) with key. */
	public static synchronized void recordPurchase(String sku, PrivateKey key) {
		paid.put(sku, key);
	}

	/** Puts the service, with nothing bought yet, on the device: binding the BIND intent reaches it. */
	static synchronized void install(Application app) {
		paid.clear();
		owned.clear();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE),
				new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService"), new Billing(app));
	}

	/** True for an intent the Play Store's purchase screen answers. */
	static boolean isPurchase(Intent intent) {
		return PURCHASE.equals(intent.getAction());
	}

	/**
	 * The purchase screen, as the user leaves it: the result data (RESPONSE_CODE and, when paid,
	 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE).
	 */
	static synchronized Intent purchase(Intent buy) throws Exception {
		String sku = buy.getStringExtra("productId");
		PrivateKey key = paid.remove(sku);
		if (key == null)
			return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA.0000-" + ++requests).put("packageName", buy.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buy.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { data, signed, token });
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signed);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$0.99")
						.put("price_amount_micros", 990000).put("price_currency_code", "USD").put("title", sku)
						.put("description", sku).toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		if (owned.containsKey(sku)) {
			reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return reply;
		}
		Intent buy = new Intent(PURCHASE).setPackage(PACKAGE).putExtra("productId", sku).putExtra("packageName", packageName)
				.putExtra("developerPayload", developerPayload);
		reply.putInt("RESPONSE_CODE", OK);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, ++requests, buy, PendingIntent.FLAG_IMMUTABLE));
		return reply;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return reply;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			if (e.getValue()[2].equals(purchaseToken)) {
				owned.remove(e.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
