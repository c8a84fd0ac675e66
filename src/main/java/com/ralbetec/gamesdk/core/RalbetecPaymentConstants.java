/*
 * String keys for the supported payment method names and two currency codes. Each payment
 * constant's value equals its own name, and the currency values are ISO 4217 codes.
 */
package com.ralbetec.gamesdk.core;

public class RalbetecPaymentConstants {
	/**
	 * These are the values a PaymentMethod name is expected to hold, according to that field's
	 * documentation.
	 */
	public static final String PAYMENT_EWALLET = "PAYMENT_EWALLET";
	public static final String PAYMENT_CARD = "PAYMENT_CARD";
	public static final String PAYMENT_SMS = "PAYMENT_SMS";
	public static final String PAYMENT_INTERNET_BANKING = "PAYMENT_INTERNET_BANKING";
	public static final String PAYMENT_PAYPAL = "PAYMENT_PAYPAL";
	public static final String PAYMENT_GOOGLE_PLAY = "PAYMENT_GOOGLE_PLAY";
	public static final String PAYMENT_PREMIUM_SMS = "PAYMENT_PREMIUM_SMS";
	public static final String PAYMENT_MOL = "PAYMENT_MOL";
	public static final String PAYMENT_UNIPIN = "PAYMENT_UNIPIN";
	public static final String PAYMENT_BAOKIM = "PAYMENT_BAOKIM";
	
	public static final String CURRENCY_USD = "USD"; // US dollar
	public static final String CURRENCY_VND = "VND"; // Vietnamese dong
}
