/*
 * Serializable wrapper around a list of InAppPurchaseItem. The setter stores the given list and
 * the getter returns that same list, not a copy.
 */
package com.ralbetec.gamesdk.model;

import java.io.Serializable;
import java.util.List;

public class ListInAppPurchaseItem implements Serializable{
	
	
	List<InAppPurchaseItem> items;

	public List<InAppPurchaseItem> getItems() {
		return items;
	}

	public void setItems(List<InAppPurchaseItem> items) {
		this.items = items;
	}
	
	
	
}
