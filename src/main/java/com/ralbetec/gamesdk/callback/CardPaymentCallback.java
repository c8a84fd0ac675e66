/*
 * Delivers a card payment outcome as a CardPaymentResult or an error string.
 */
package com.ralbetec.gamesdk.callback;

import com.ralbetec.gamesdk.model.CardPaymentResult;

public interface CardPaymentCallback {

	public void onCardPaymentSuccess(CardPaymentResult result);

	public void onCardPaymentError(String error);
}
