package com.ralbetec.gamesdk.model;

/**
 * Result of a phone-card payment, as delivered to a CardPaymentCallback; it carries the common
 * payment result fields only.
 */
public class CardPaymentResult extends RalbetecPaymentResult {
}
