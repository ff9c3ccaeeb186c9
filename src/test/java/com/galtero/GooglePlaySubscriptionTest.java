/*
 * Runs issue 104's login screen with Google Play purchase switched on and records which purchase
 * the screen consumes. IabHelper.setNextPurchasePaid makes the next buy paid; without it a buy
 * consumes nothing.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.in_app_purchase.playmarket.IabHelper;
import com.in_app_purchase.playmarket.Purchase;
import com.rrd.jpt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GooglePlaySubscriptionTest.GooglePlayApp.class)
public class GooglePlaySubscriptionTest extends Host {

	public static class GooglePlayApp extends GalteRoApplication {
		@Override
		public boolean isGooglePlayIAPEnabled() {
			return true;
		}
	}

	/**
	 * A one-slot array lets the listener lambda write the result; JUnit creates a new test object
	 * for each test, so the slot starts out null.
	 */
	private final Purchase[] mConsumed = new Purchase[1];

	// the offer rows follow the questionnaire view
	private View openOfferRow(int index) {
		LoginActivity activity = Host.open(104);
		// Replaces the screen's consume listener after opening; a failed consume is recorded as
		// null.
		activity.mConsumeFinishedListener = (purchase, result) -> mConsumed[0] = result.isSuccess() ? purchase : null;
		return ((ViewGroup) activity.findViewById(R.id.login_buyingLayout)).getChildAt(1 + index);
	}

	@Test
	public void listsOffersAndUnpaidBuyBuysNothing() {
		View row = openOfferRow(1);
		assertEquals("12, days: 365, DelayDays: 7", ((TextView) row.findViewById(R.id.item_issue_name)).getText().toString());
		assertEquals("One year", ((TextView) row.findViewById(R.id.item_data)).getText().toString());
		assertEquals("24.99", ((TextView) row.findViewById(R.id.prcie_button)).getText().toString());
		row.findViewById(R.id.prcie_button).performClick();
		assertNull(mConsumed[0]);
	}

	@Test
	public void paidPurchaseIsConsumed() {
		View row = openOfferRow(0);
		IabHelper.setNextPurchasePaid();
		row.findViewById(R.id.prcie_button).performClick();
		assertEquals(LoginActivity.ITEM_SKU_TEST, mConsumed[0].getSku());
	}
}
