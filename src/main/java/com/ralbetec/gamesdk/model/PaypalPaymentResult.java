/*
 * Adds to the base payment result the values used for a PayPal payment: an amount and currency,
 * plus string settings such as cmd, noShipping, noNote, bn, itemName, notifyURL and business.
 * Every field has a plain getter and setter with no checks, so an unset string is null and an
 * unset amount is 0.0. The class is also Serializable, so these non-transient private fields
 * belong to its Java serialized form.
 */
package com.ralbetec.gamesdk.model;

import java.io.Serializable;

public class PaypalPaymentResult extends RalbetecPaymentResult implements
    Serializable {

  /**
   * Held as a double, unlike the int and String amounts in the other payment models.
   */
  private double amount;
  private String currency;
  private String currencyCode;
  private String cmd;
  private String noShipping;
  private String noNote;
  private String bn;
  private String itemName;
  private String notifyURL;
  private String business;

  public double getAmount() {
    return amount;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public String getCmd() {
    return cmd;
  }

  public void setCmd(String cmd) {
    this.cmd = cmd;
  }

  public String getNoShipping() {
    return noShipping;
  }

  public void setNoShipping(String noShipping) {
    this.noShipping = noShipping;
  }

  public String getNoNote() {
    return noNote;
  }

  public void setNoNote(String noNote) {
    this.noNote = noNote;
  }

  public String getBn() {
    return bn;
  }

  public void setBn(String bn) {
    this.bn = bn;
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public String getNotifyURL() {
    return notifyURL;
  }

  public void setNotifyURL(String notifyURL) {
    this.notifyURL = notifyURL;
  }

	public String getBusiness() {
		return business;
	}

	public void setBusiness(String business) {
		this.business = business;
	}
}
