/*
 * Drives the login screen of issue 104 with Amazon in-app purchase switched on through an
 * application subclass, and checks the purchase paths against AuxDB's IAP helper.
 * AmazonStore.setNextAnswer chooses how the next purchase request is answered, and the tests
 * expect a request with no answer set to end as cancelled. Each test starts after Host has started
 * the server and loaded the issue list.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.store.AmazonStore;
import com.galtero.db.AuxDB;
import com.galtero.downloader.AuthorizationDB2;
import com.rrd.jpt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = AmazonSubscriptionTest.AmazonApp.class)
public class AmazonSubscriptionTest extends Host {

	public static class AmazonApp extends GalteRoApplication {
		@Override
		public boolean isAmazonIAPEnabled() {
			return true;
		}
	}

	private static AuxDB.AmazonIAPDBHelper iap() {
		return GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper();
	}

	// the questionnaire's buy buttons
	private static ViewGroup offers(LoginActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.login_buyingLayout)).getChildAt(0);
	}

	private static String dialogMessage() {
		// Null before any dialog was shown; otherwise the latest dialog is cast to AlertDialog to
		// read its message.
		return ShadowDialog.getLatestDialog() == null ? null : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void paidPurchaseIsConfirmedAndAuthorized() {
		LoginActivity activity = Host.open(104);
		assertEquals(2, offers(activity).getChildCount());
		assertEquals("One month 2.99", ((Button) offers(activity).getChildAt(0)).getText().toString());
		// A PAID answer with a user and a token must authorize the issue, and afterwards no
		// purchase update may remain stored for 11.
		AmazonStore.setNextAnswer(AmazonStore.Status.PAID, "amzn-user", "token-1");
		offers(activity).getChildAt(0).performClick();
		Host.assertOpensDownload(activity, 104);
		assertNull(iap().isSubscriptionInPurchaseUpdateResponses(11));
	}

	@Test
	public void unpaidAndUnknownSkuShowTheirDialogs() {
		LoginActivity activity = Host.open(104);
		// No answer is set for this click, so the cancelled message is expected.
		offers(activity).getChildAt(0).performClick();
		String cancelled = activity.getString(R.string.amazon_purchase_cancelled);
		assertTrue(Host.waitFor(() -> cancelled.equals(dialogMessage())));
		AmazonStore.setNextAnswer(AmazonStore.Status.INVALID_SKU, null, null);
		offers(activity).getChildAt(1).performClick();
		String invalid = activity.getString(R.string.amazon_invalid_sku);
		assertTrue(Host.waitFor(() -> invalid.equals(dialogMessage())));
		// An invalid SKU must leave no request id stored for 12.
		assertNull(iap().isRequestIdExists(12));
	}

	@Test
	public void placedRequestIsNotPlacedAgain() {
		// With a request id already stored for 11, the click must place no new request: the id
		// stays and no dialog appears.
		iap().setRequestId(11, "pending-1");
		LoginActivity activity = Host.open(104);
		offers(activity).getChildAt(0).performClick();
		// One idle runs what the click posted on the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pending-1", iap().isRequestIdExists(11));
		assertNull(dialogMessage());
	}

	@Test
	public void singleStoredPurchaseIsRestored() {
		// A stored purchase update for 11 alone is enough to open the download, and it is used up.
		iap().setPurchaseUpdateResponse(11, "amzn-user", "token-2");
		Host.assertOpensDownload(Host.open(104), 104);
		assertNull(iap().isSubscriptionInPurchaseUpdateResponses(11));
	}

	@Test
	public void itunesOnlyIssueHidesSubscribeButton() {
		LoginActivity activity = Host.open(104);
		// After the preview settings of 104 are switched to "itunes", the network-error callback
		// must leave the subscribe button invisible.
		AuthorizationDB2.setAuthSettingsForPreview(104, 2, "itunes", "");
		activity.onAuthorizationNetworkError();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.subscribeOnlineButton).getVisibility());
	}
}
