/*
 * Static helpers over two AuxDB tables, reached through the application's writable database on
 * every call: authstrings keeps one string per id, an issue id or 0 for the magazine, and
 * previewsettings keeps one row per issue. AuthorizationProcessor2 puts these strings into its
 * auth.php request and stores preview settings from a denied answer;
 * SubscriptionQuestionnaireAndBuyProcessor stores a confirmed coupon here.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galtero.GalteRoApplication;

/**
 * Stored authorization: each issue's authorization string (login and password, or a coupon, as
 * auth.php takes them), the magazine's authorization string of a magazine-wide account, and the
 * preview settings the server sent with a refusal.
 */
public class AuthorizationDB2 {

	// Issue ids are positive, so the magazine's string is kept under 0
	private static final int MAGAZINE_ROW = 0;

	/**
	 * Filled only from a stored previewsettings row by getAuthSettingsForPreview.
	 */
	public static class AuthorizationSettingsForPreview {
		private int mPreviewNumPages;
		private String mAllowedPayments;
		private String mRegistrationUrl;

		public int getPreviewNumPages() {
			return mPreviewNumPages;
		}

		public String getAllowedPayments() {
			return mAllowedPayments;
		}

		public String getRegistrationUrl() {
			return mRegistrationUrl;
		}
	}

	public static void setIssueAuthorizationString(int issueId, String login, String password) {
		// Both values are URI-encoded so they cannot break the query string: a login "a&b" is
		// stored as "login=a%26b&pwd=...".
		setAuthorizationString(issueId, "login=" + Uri.encode(login) + "&pwd=" + Uri.encode(password));
	}

	public static void setIssueAuthorizationString(int issueId, String coupon) {
		setAuthorizationString(issueId, "coupon=" + Uri.encode(coupon));
	}

	public static String getIssueAuthorizationString(int issueId) {
		return getAuthorizationString(issueId);
	}

	public static String getMagazineAuthorizationString() {
		return getAuthorizationString(MAGAZINE_ROW);
	}

	/**
	 * A null string drops the stored one.
	 */
	public static void setMagazineAuthorizationString(String authString) {
		setAuthorizationString(MAGAZINE_ROW, authString);
	}

	/**
	 * @return the settings stored for the issue, or null
	 */
	public static AuthorizationSettingsForPreview getAuthSettingsForPreview(int issueId) {
		// issueid is the key, so at most one row matches.
		Cursor cr = db().query("previewsettings", new String[] { "previewpages", "payments", "registration" }, "issueid=?", new String[] { String.valueOf(issueId) }, null, null, null);
		try {
			if (!cr.moveToFirst()) return null;
			AuthorizationSettingsForPreview ret = new AuthorizationSettingsForPreview();
			ret.mPreviewNumPages = cr.getInt(0);
			ret.mAllowedPayments = cr.getString(1);
			ret.mRegistrationUrl = cr.getString(2);
			return ret;
		} finally {
			cr.close();
		}
	}

	public static void setAuthSettingsForPreview(int issueId, int previewNumPages, String allowedPayments, String registrationUrl) {
		ContentValues cv = new ContentValues();
		cv.put("issueid", issueId);
		cv.put("previewpages", previewNumPages);
		cv.put("payments", allowedPayments);
		cv.put("registration", registrationUrl);
		// A later refusal overwrites the issue's earlier settings.
		db().replace("previewsettings", null, cv);
	}

	/**
	 * Needs GalteRoApplication.onCreate to have run, since the database comes from its instance.
	 */
	private static SQLiteDatabase db() {
		return GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
	}

	private static void setAuthorizationString(int id, String authString) {
		if (authString == null) {
			// After deletion the getter returns null, so the next auth.php request carries no
			// credentials.
			db().delete("authstrings", "id=?", new String[] { String.valueOf(id) });
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("authstring", authString);
		// replace() keeps one string per id, so a coupon stored after a login replaces it.
		db().replace("authstrings", null, cv);
	}

	private static String getAuthorizationString(int id) {
		Cursor cr = db().query("authstrings", new String[] { "authstring" }, "id=?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			return cr.moveToFirst() ? cr.getString(0) : null;
		} finally {
			cr.close();
		}
	}
}
