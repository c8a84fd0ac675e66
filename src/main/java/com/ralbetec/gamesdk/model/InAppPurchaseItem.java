package com.ralbetec.gamesdk.model;

import java.io.Serializable;

/**
 * A Google Play product to buy: its product id (SKU) and display name.
 */
public class InAppPurchaseItem implements Serializable {
	private String productId;
	private String name;

	public InAppPurchaseItem(String productId, String name) {
		this.productId = productId;
		this.name = name;
	}

	public String getProductId() {
		return productId;
	}
}
