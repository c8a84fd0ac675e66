/*
 * Reports an SMS payment outcome as an SMSPaymentResult or an error string.
 */
package com.ralbetec.gamesdk.callback;

import com.ralbetec.gamesdk.model.SMSPaymentResult;

public interface SMSPaymentCallback {

	public void onSMSSuccess(SMSPaymentResult result);

	public void onSMSError(String error);
}
