/*
 * Runs in one of two modes chosen by the constructor, and mConfirmedSubscriptionId tells the
 * shared completion callback which answer it is reading. In the offers mode the offers.json status
 * picks a callback; an inapp status turns the subscriptions array into Subscription objects, lets
 * the callback veto, and then hands over the questionnaire view. A buy button asks the Amazon
 * store for the purchase; while it is open a request row in iaprequests blocks a second buy of the
 * same offer, and a paid answer is written to iappurchases before confirm() sends it to
 * subscribe.php. In the restore mode confirm() runs at once with the user id and token the caller
 * passes.
 */
package com.galtero.downloader;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.amazon.store.AmazonStore;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an issue's offers and reports how it may be subscribed. For in-app offers it builds the
 * questionnaire view, which with Amazon's store holds one buy button per offer. A paid purchase
 * is stored, confirmed with the publisher's subscribe.php, whose coupon becomes the issue's
 * authorization string, and then removed. The restore constructor confirms a purchase stored
 * earlier the same way.
 */
public class SubscriptionQuestionnaireAndBuyProcessor implements IOnDownloadToMemoryCompleteListener {

	public enum UnsuccessfulPurchaseReason {
		FAILED, INVALID_SKUID
	}

	public interface ISubscriptionCallback {
		public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
		public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
		public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
		public void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
		// false stops before the questionnaire
		public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, List<SubscriptionsDownloader.Subscription> iapSet);
		public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, View qstnView);
		public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
		public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, boolean isMagazineLevelRequest, int subscriptionId);
		public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId, UnsuccessfulPurchaseReason code);
		public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor caller, int issueId);
	}

	private int mIssueId;
	/**
	 * Null on the restore path, which never builds the questionnaire because
	 * mConfirmedSubscriptionId is set before any answer arrives.
	 */
	private Context mContext;
	private ISubscriptionCallback mCallback;
	private AuxDB.AmazonIAPDBHelper mIAP;
	private ParallelDownloader mDL;
	/**
	 * Each request() replaces it, so after confirm() only the subscribe.php answer matches.
	 */
	private int mGroup;
	// the subscription whose purchase is being confirmed, -1 while the offers load
	private int mConfirmedSubscriptionId = -1;

	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, Context context, ISubscriptionCallback callback) {
		this(issueId, callback);
		mContext = context;
		// For issue 12 this fetches issues/12/offers.json under the publication URL.
		request("issues/" + issueId + "/offers.json");
	}

	public SubscriptionQuestionnaireAndBuyProcessor(int issueId, int subscriptionId, String amazonUserId, String purchaseToken, ISubscriptionCallback callback) {
		this(issueId, callback);
		confirm(subscriptionId, amazonUserId, purchaseToken);
	}

	private SubscriptionQuestionnaireAndBuyProcessor(int issueId, ISubscriptionCallback callback) {
		mIssueId = issueId;
		mCallback = callback;
		mIAP = GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper();
		mDL = GalteRoApplication.getParallelDownloaderInstance();
	}

	private void request(String path) {
		mDL.addMemoryDownloadListener(this);
		mGroup = mDL.downloadGroupToMemory(Collections.singletonList(Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance()) + path), null);
	}

	private void confirm(int subscriptionId, String amazonUserId, String purchaseToken) {
		mConfirmedSubscriptionId = subscriptionId;
		// User id and token are URI-encoded so characters such as & in a token stay inside their
		// parameter; issue 12 and subscription 3 give subscribe.php?i=12&s=3&u=...&t=....
		request("subscribe.php?i=" + mIssueId + "&s=" + subscriptionId + "&u=" + Uri.encode(amazonUserId) + "&t=" + Uri.encode(purchaseToken));
	}

	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroup) return;
		mDL.removeMemoryDownloadListener(this);
		// Both stages end here on a network error; a stored purchase is only removed after an ok
		// confirmation, so it stays for the restore constructor.
		mCallback.onReceiveError(this, mIssueId);
	}

	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroup) return;
		mDL.removeMemoryDownloadListener(this);
		try {
			JSONObject answer = new JSONObject(new String(dmi.data));
			// getString throws when status is missing, which ends in onReceiveError.
			String status = answer.getString("status");
			if (mConfirmedSubscriptionId >= 0) {
				// Any status but ok leaves the purchase row in place and ends in onReceiveError.
				if (!status.equals("ok")) throw new JSONException("Purchase not confirmed: " + status);
				// The coupon is stored as "coupon=..." in authstrings, so AuthorizationProcessor2
				// later reports this issue as a COUPON authorization.
				AuthorizationDB2.setIssueAuthorizationString(mIssueId, answer.getString("coupon"));
				mIAP.removePurchaseUpdateResponse(mConfirmedSubscriptionId);
				mCallback.onSubscriptionComplete(this, mIssueId);
			} else if (status.equals("free")) {
				mCallback.onFreeAccess(this, mIssueId);
			} else if (status.equals("web")) {
				mCallback.onWebSubscriptionRequired(this, mIssueId);
			} else if (status.equals("login")) {
				mCallback.onOrdinaryLoginRequired(this, mIssueId);
			} else if (status.equals("inapp")) {
				JSONArray offers = answer.getJSONArray("subscriptions");
				List<SubscriptionsDownloader.Subscription> iapSet = new ArrayList<SubscriptionsDownloader.Subscription>();
				for (int i = 0; i < offers.length(); i++) {
					// An offer without id, days, price or sku makes the whole answer an error.
					iapSet.add(new SubscriptionsDownloader.Subscription(offers.getJSONObject(i)));
				}
				if (mCallback.onSubscriptionParametersReceived(this, mIssueId, iapSet)) {
					mCallback.onQuestionnaireReceived(this, mIssueId, createQuestionnaire(iapSet));
				}
			} else {
				throw new JSONException("Unknown offers status: " + status);
			}
		} catch (JSONException e) {
			mCallback.onReceiveError(this, mIssueId);
		}
	}

	// With Google Play the login screen lists the offers itself, so the view holds no buttons.
	private View createQuestionnaire(List<SubscriptionsDownloader.Subscription> iapSet) {
		LinearLayout view = new LinearLayout(mContext);
		view.setOrientation(LinearLayout.VERTICAL);
		if (GalteRoApplication.getInstance().isAmazonIAPEnabled()) {
			for (final SubscriptionsDownloader.Subscription sub : iapSet) {
				Button buyButton = new Button(mContext);
				// A description Monthly and price 2.99 give "Monthly 2.99"; a missing description
				// leaves a leading space.
				buyButton.setText(sub.getDescription() + " " + sub.getPrice());
				buyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						buy(sub);
					}
				});
				view.addView(buyButton);
			}
		}
		return view;
	}

	/**
	 * The request is recorded until the store answers, so a second buy of the same offer meanwhile
	 * is refused.
	 */
	private void buy(final SubscriptionsDownloader.Subscription sub) {
		// Called before the check, so it also precedes a refused buy.
		mCallback.onBeforeBuyRequest(this, mIssueId);
		if (mIAP.isRequestIdExists(sub.getId()) != null) {
			// isMagazineLevelRequest is false here, as the buy comes from an issue's
			// questionnaire.
			mCallback.onPurchaseRequestAlreadyPlaced(this, mIssueId, false, sub.getId());
			return;
		}
		// The value purchase() returns is recorded as the subscription's request id.
		mIAP.setRequestId(sub.getId(), AmazonStore.purchase(sub.getSku(), new AmazonStore.PurchaseListener() {
			public void onPurchaseResponse(AmazonStore.Status status, String amazonUserId, String purchaseToken) {
				// The request row goes whatever the status, so the offer can be bought again after
				// a failure.
				mIAP.removeRequestId(sub.getId());
				if (status == AmazonStore.Status.PAID) {
					// Stored before confirming, so a paid purchase survives a failed confirmation.
					mIAP.setPurchaseUpdateResponse(sub.getId(), amazonUserId, purchaseToken);
					confirm(sub.getId(), amazonUserId, purchaseToken);
				} else {
					mCallback.onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor.this, mIssueId,
							status == AmazonStore.Status.INVALID_SKU ? UnsuccessfulPurchaseReason.INVALID_SKUID : UnsuccessfulPurchaseReason.FAILED);
				}
			}
		}));
	}
}
