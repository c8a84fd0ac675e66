/*
 * Receives a bank payment outcome: a BankPaymentResult on success, otherwise an error message.
 */
package com.ralbetec.gamesdk.callback;

import com.ralbetec.gamesdk.model.BankPaymentResult;

public interface BankPaymentCallback {

	public void onBankPaymentSuccess(BankPaymentResult result);

	public void onBankPaymentError(String error);
}
