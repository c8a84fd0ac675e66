/*
 * Delivers a transaction status check outcome as a TransactionResult or an error message.
 */
package com.ralbetec.gamesdk.callback;

import com.ralbetec.gamesdk.model.TransactionResult;

public interface TransactionStatusCallback {

	public void onTransactionSuccess(TransactionResult result);

	public void onTransactionError(String error);
}
