/*
 * Holds Subscription, one offer read once from a JSON object of an offers.json answer, with
 * getters only.
 */
package com.galtero.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app subscriptions an issue offers, as its offers.json lists them.
 */
public class SubscriptionsDownloader {

	public static class Subscription {
		private int mId;
		private int mSubscriptionDays;
		private int mSubscriptionDelayDays;
		private String mDescription;
		private String mPrice;
		private String mSku;

		/**
		 * id, days, price and sku are required and throw JSONException when missing, which the
		 * caller turns into an error for the whole answer; delayDays defaults to 0 and description
		 * to an empty string.
		 */
		public Subscription(JSONObject js) throws JSONException {
			mId = js.getInt("id");
			mSubscriptionDays = js.getInt("days");
			mSubscriptionDelayDays = js.optInt("delayDays");
			mDescription = js.optString("description");
			mPrice = js.getString("price");
			mSku = js.getString("sku");
		}

		public int getId() {
			return mId;
		}

		public int getSubscriptionDays() {
			return mSubscriptionDays;
		}

		public int getSubscriptionDelayDays() {
			return mSubscriptionDelayDays;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getPrice() {
			return mPrice;
		}

		// the store's product id
		public String getSku() {
			return mSku;
		}
	}
}
