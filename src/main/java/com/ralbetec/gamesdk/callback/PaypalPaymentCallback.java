/*
 * Reports a payment outcome as a PaypalPaymentResult on success, or an error message string.
 */
package com.ralbetec.gamesdk.callback;

import com.ralbetec.gamesdk.model.PaypalPaymentResult;

public interface PaypalPaymentCallback {

	public void onPaypalPaymentSuccess(PaypalPaymentResult result);

	public void onPaypalPaymentError(String error);
}
