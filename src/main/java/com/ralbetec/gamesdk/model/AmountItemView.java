package com.ralbetec.gamesdk.model;

/**
 * One row of an amount list: the price in currency, the game currency it buys, the payment type
 * ("sms", "bank", "paypal" or "gp"), and for SMS the number to send to (for Google Play the item
 * name) and for Google Play the product id.
 */
public class AmountItemView {
	private double amount;
	private double virtualAmount;
	private String type;
	private String currency;
	private String sendNumber;
	private String productId;

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getVirtualAmount() {
		return virtualAmount;
	}

	public void setVirtualAmount(double virtualAmount) {
		this.virtualAmount = virtualAmount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSendNumber() {
		return sendNumber;
	}

	public void setSendNumber(String sendNumber) {
		this.sendNumber = sendNumber;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
}
