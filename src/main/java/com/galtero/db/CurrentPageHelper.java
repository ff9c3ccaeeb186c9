/*
 * Reads a saved page from the currentpage table of the application's AuxDB through one shared
 * instance.
 */
package com.galtero.db;

import android.content.Context;
import android.database.Cursor;

import com.galtero.GalteRoApplication;

/**
 * The page each issue was last left at.
 */
public class CurrentPageHelper {

	private static CurrentPageHelper sInstance;

	private AuxDB mDB;

	/**
	 * synchronized keeps two threads from building the instance at once.
	 */
	public static synchronized CurrentPageHelper getInstance(Context context) {
		AuxDB db = ((GalteRoApplication) context.getApplicationContext()).getDatabaseHelper();
		// Rebuilt when the application hands out a different AuxDB than the one held.
		if (sInstance == null || sInstance.mDB != db) {
			sInstance = new CurrentPageHelper();
			sInstance.mDB = db;
		}
		return sInstance;
	}

	/**
	 * @return the saved page, 0 when none is saved
	 */
	public int getCurrentPage(int magazineId, int issueId) {
		Cursor cr = mDB.getReadableDB().query("currentpage", new String[] { "page" }, "magazineid=? AND issueid=?",
				new String[] { String.valueOf(magazineId), String.valueOf(issueId) }, null, null, null);
		try {
			// A stored page 0 and a missing row both give 0.
			return cr.moveToFirst() ? cr.getInt(0) : 0;
		} finally {
			cr.close();
		}
	}
}
