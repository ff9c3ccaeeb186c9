/*
 * Creates every table of the application in one SQLite file and hands out its database handles;
 * AuthorizationDB2, CurrentPageHelper and IssueListPartialDownloader all reach their tables
 * through the application's single AuxDB. The inner AmazonIAPDBHelper works on iaprequests and
 * iappurchases, both keyed by subid, so each subscription has at most one row in each table and
 * every write replaces the earlier one.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's one database.
 */
public class AuxDB extends SQLiteOpenHelper {

	/**
	 * Each entry is a table name and its column list, appended to "CREATE TABLE " in onCreate.
	 * Tables with a PRIMARY KEY keep one row per key, which the replace() calls elsewhere rely on
	 * to overwrite; currentpage is keyed by the pair of magazine and issue, while pages has no key
	 * and may hold duplicate rows.
	 */
	private static final String[] TABLES = {
		"pages(iid INTEGER, id INTEGER, name TEXT)",
		"partissuelist(issueid INTEGER PRIMARY KEY, issuedata TEXT)",
		"panim(link_id INTEGER PRIMARY KEY, jspresentation TEXT)",
		"slide_show_table(slideshow_iid INTEGER, slideshow_pid INTEGER, slideshow_lid INTEGER, slideshow_autoslide TEXT, "
			+ "slideshow_delay INTEGER, slideshow_lpo TEXT, slideshow_lefticon TEXT, slideshow_righticon TEXT, "
			+ "slideshow_fullscreenicon TEXT, slideshow_jpegwidth INTEGER, slideshow_jpegheight INTEGER)",
		"slide_table(slide_lid INTEGER, slide_sid TEXT, slide_text TEXT, slide_source TEXT, slide_url TEXT)",
		// AuthorizationDB2: each issue's authorization string, the magazine's under id 0
		"authstrings(id INTEGER PRIMARY KEY, authstring TEXT)",
		"previewsettings(issueid INTEGER PRIMARY KEY, previewpages INTEGER, payments TEXT, registration TEXT)",
		"iaprequests(subid INTEGER PRIMARY KEY, requestid TEXT)",
		"iappurchases(subid INTEGER PRIMARY KEY, amazonuserid TEXT, purchasetoken TEXT)",
		"currentpage(magazineid INTEGER, issueid INTEGER, page INTEGER, PRIMARY KEY (magazineid, issueid))"
	};

	/**
	 * An inner-class instance, so its queries go through this helper's database.
	 */
	private AmazonIAPDBHelper mIAPHelper = new AmazonIAPDBHelper();

	public AuxDB(Context context) {
		// SQLiteOpenHelper calls onCreate only when the galtero.db file is first created; the
		// version here is 1.
		super(context, "galtero.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}

	public SQLiteDatabase getWritableDB() {
		return getWritableDatabase();
	}

	/**
	 * The partial issue list lives in this same database.
	 */
	public SQLiteDatabase getPartialIssueListDB() {
		return getWritableDatabase();
	}

	public AmazonIAPDBHelper getIAPHelper() {
		return mIAPHelper;
	}

	/**
	 * Amazon in-app purchases: a request record while the store has not answered, and a paid
	 * purchase until the publisher's server has confirmed it.
	 */
	public class AmazonIAPDBHelper {

		public class PurchaseUpdateResponsesData {
			public String mAmazonUserId;
			public String mPurchaseToken;
		}

		/**
		 * @return the request id placed for the subscription, or null
		 */
		public String isRequestIdExists(int subId) {
			Cursor cr = getReadableDatabase().query("iaprequests", new String[] { "requestid" }, "subid=?", new String[] { String.valueOf(subId) }, null, null, null);
			try {
				// subid is the primary key, so the first row is the only one; null means no
				// request is recorded.
				return cr.moveToFirst() ? cr.getString(0) : null;
			} finally {
				cr.close();
			}
		}

		/**
		 * @return the stored, unconfirmed purchase of the subscription, or null
		 */
		public PurchaseUpdateResponsesData isSubscriptionInPurchaseUpdateResponses(int subId) {
			Cursor cr = getReadableDatabase().query("iappurchases", new String[] { "amazonuserid", "purchasetoken" }, "subid=?", new String[] { String.valueOf(subId) }, null, null, null);
			try {
				if (!cr.moveToFirst()) return null;
				PurchaseUpdateResponsesData ret = new PurchaseUpdateResponsesData();
				ret.mAmazonUserId = cr.getString(0);
				ret.mPurchaseToken = cr.getString(1);
				return ret;
			} finally {
				cr.close();
			}
		}

		public void setRequestId(int subId, String requestId) {
			ContentValues cv = new ContentValues();
			cv.put("subid", subId);
			cv.put("requestid", requestId);
			getWritableDatabase().replace("iaprequests", null, cv);
		}

		public void removeRequestId(int subId) {
			// Deleting a subscription that has no row changes nothing.
			getWritableDatabase().delete("iaprequests", "subid=?", new String[] { String.valueOf(subId) });
		}

		public void setPurchaseUpdateResponse(int subId, String amazonUserId, String purchaseToken) {
			ContentValues cv = new ContentValues();
			cv.put("subid", subId);
			cv.put("amazonuserid", amazonUserId);
			cv.put("purchasetoken", purchaseToken);
			// A newer purchase of the same subscription replaces the stored user id and token.
			getWritableDatabase().replace("iappurchases", null, cv);
		}

		public void removePurchaseUpdateResponse(int subId) {
			getWritableDatabase().delete("iappurchases", "subid=?", new String[] { String.valueOf(subId) });
		}
	}
}
