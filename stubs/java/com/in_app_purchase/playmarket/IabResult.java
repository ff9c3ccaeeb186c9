package com.in_app_purchase.playmarket;

/**
 * Stand-in for the Google Play billing helper's result (see IabHelper).
 */
public class IabResult {

	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int ERROR = 6;

	private int mResponse;

	IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
