package com.in_app_purchase.playmarket;

import java.util.Map;

/**
 * Stand-in for the Google Play billing helper's inventory (see IabHelper): the purchases owned.
 */
public class Inventory {

	private Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = purchases;
	}

	// null when the SKU is not owned
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
