/*
 * Checked exception for payment failures, built from a message, from a message plus a cause, or
 * from a cause alone.
 */
package com.ralbetec.gamesdk.core;

public class RalbetecPaymentException extends Exception {

	public RalbetecPaymentException(String exceptionMessage) {
		super(exceptionMessage);
	}
	
    public RalbetecPaymentException(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }
    
    public RalbetecPaymentException(Throwable wrappedThrowable) {
        super(wrappedThrowable);
    }
	
}
