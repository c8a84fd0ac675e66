package com.ralbetec.gamesdk.model;

/**
 * One row of the payment method list: a drawable resource id and the method's label.
 */
public class PaymentMethodItemView {
	private int icon;
	private String name;

	public PaymentMethodItemView(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}

	public int getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}
}
