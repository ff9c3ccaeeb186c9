package com.in_app_purchase.playmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play billing helper, which cannot reach Google Play here. Setup
 * succeeds; a purchase is answered unpaid unless a test's own call made the next one paid, and a
 * paid purchase stays in the inventory until it is consumed. Listeners are called at once.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static boolean sNextPurchasePaid;

	private Map<String, Purchase> mOwned = new HashMap<String, Purchase>();
	private int mRequestCode = -1;
	private boolean mDisposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the next purchase is paid.
	 */
	public static void setNextPurchasePaid() {
		sNextPurchasePaid = true;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(mDisposed ? IabResult.ERROR : IabResult.OK));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK), new Inventory(new HashMap<String, Purchase>(mOwned)));
	}

	/**
	 * Unlike Google's IabHelper, which opens the Play purchase screen and calls the listener from
	 * handleActivityResult, this stub answers here at once. Its handleActivityResult ignores
	 * resultCode and data.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		if (!sNextPurchasePaid) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED), null);
			return;
		}
		sNextPurchasePaid = false;
		Purchase purchase = new Purchase(sku);
		mOwned.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(IabResult.OK), purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned = purchase != null && mOwned.remove(purchase.getSku()) != null;
		listener.onConsumeFinished(purchase, new IabResult(owned ? IabResult.OK : IabResult.ERROR));
	}

	/**
	 * @return true for the request code of the purchase flow last launched, once
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = requestCode == mRequestCode;
		if (handled) mRequestCode = -1;
		return handled;
	}

	public void dispose() {
		mDisposed = true;
		mOwned.clear();
	}
}
