package com.in_app_purchase.playmarket;

/**
 * Stand-in for the Google Play billing helper's purchase (see IabHelper).
 */
public class Purchase {

	private String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
