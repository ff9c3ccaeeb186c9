package com.amazon.store;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore's in-app purchasing, which cannot run here. Each purchase is
 * answered on the main thread, unpaid, unless a test's own call set the next answer.
 */
public class AmazonStore {

	public enum Status {
		PAID, FAILED, INVALID_SKU
	}

	public interface PurchaseListener {
		public void onPurchaseResponse(Status status, String amazonUserId, String purchaseToken);
	}

	private static Status sNextStatus = Status.FAILED;
	private static String sNextUserId;
	private static String sNextToken;

	/**
	 * For tests only: how the next purchase is answered.
	 */
	public static void setNextAnswer(Status status, String amazonUserId, String purchaseToken) {
		sNextStatus = status;
		sNextUserId = amazonUserId;
		sNextToken = purchaseToken;
	}

	/**
	 * @return the purchase request's id
	 */
	public static String purchase(String sku, final PurchaseListener listener) {
		final Status status = sNextStatus;
		final String userId = sNextUserId;
		final String token = sNextToken;
		setNextAnswer(Status.FAILED, null, null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(status, userId, token);
			}
		});
		return UUID.randomUUID().toString();
	}
}
