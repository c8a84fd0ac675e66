/*
 * Hosts the payment fragments. It also turns a Play purchase result, which is delivered to this
 * activity, into an in-app broadcast that the fragment side listens for.
 */
package com.ralbetec.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbetec.gamesdk.commons.Constants;
import com.ralbetec.gamesdk.fragment.PaymentFragment;
import com.ralbetec.support.v4.app.RalbetecActivity;

/**
 * Hosts PaymentFragment and the payment screens it opens in R.id.fragment_container.
 */
public class PaymentActivity extends RalbetecActivity {

	private static final int REQUEST_GOOGLE_PURCHASE = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_ralbetec_activity_payment);

		// A recreated activity gets its fragment back from the fragment manager, so only a first
		// start adds one, with the intent's extras as its arguments.
		if (savedInstanceState == null) {
			PaymentFragment fragment = new PaymentFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// GooglePaymentFragment starts the Play purchase on this activity and waits for the
		// result as a broadcast.
		if (requestCode == REQUEST_GOOGLE_PURCHASE) {
			Intent broadcast = new Intent(Constants.ACTION_GP_PURCHASE);
			if (data != null) {
				broadcast.putExtras(data);
			}
			// For example, when the user backs out of the purchase, resultCode is RESULT_CANCELED
			// and data is null, so RESPONSE_CODE 1 is added. A reply that carries its own code
			// keeps it.
			if (resultCode != Activity.RESULT_OK && !broadcast.hasExtra("RESPONSE_CODE")) {
				// BILLING_RESPONSE_RESULT_USER_CANCELED
				broadcast.putExtra("RESPONSE_CODE", 1);
			}
			broadcast.putExtra("REQ_CODE", requestCode);
			broadcast.setPackage(getPackageName());
			sendBroadcast(broadcast);
		}
	}
}
