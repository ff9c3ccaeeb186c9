/*
 * update() starts one download of issues.json and keeps the handler and group id; the completion
 * callback parses the body as an array of issue objects and writes each with replace(). Magazine
 * and Issue hold no copy of the list: getIssueByID queries the table on every call and wraps the
 * row's JSON. Only the latest update() is tracked, since each call replaces mGroup and mHandler.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The issue list: fetched from the publisher's issues.json and stored one row per issue in
 * partissuelist, the issue's JSON in issuedata. getMagazine() reads what is stored.
 */
public class IssueListPartialDownloader implements IOnDownloadToMemoryCompleteListener {

	public class Magazine {

		public class Issue {
			/**
			 * The getters use optString, so a missing key gives an empty string.
			 */
			private JSONObject mData;

			public String getIssueName() {
				return mData.optString("mIssueName");
			}

			public String getImgURL320() {
				return mData.optString("mImgURL320");
			}

			public String getPublicationURL() {
				return mData.optString("mPublicationURL");
			}
		}

		/**
		 * @return the stored issue, or null when the list holds no such issue
		 */
		public Issue getIssueByID(int issueId) {
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListDB();
			Cursor cr = db.query("partissuelist", new String[] { "issuedata" }, "issueid=?", new String[] { String.valueOf(issueId) }, null, null, null);
			try {
				if (!cr.moveToFirst()) return null;
				Issue issue = new Issue();
				// Stored JSON that no longer parses is treated like a missing issue.
				issue.mData = new JSONObject(cr.getString(0));
				return issue;
			} catch (JSONException e) {
				return null;
			} finally {
				cr.close();
			}
		}
	}

	private ParallelDownloader mDL;
	private int mGroup = -1;
	private Handler mHandler;

	public Magazine getMagazine() {
		return new Magazine();
	}

	/**
	 * Fetches the issue list, then sends message 16 to the handler once it is stored, or 17 on
	 * failure.
	 */
	public void update(Handler handler) {
		GalteRoApplication app = GalteRoApplication.getInstance();
		mHandler = handler;
		mDL = GalteRoApplication.getParallelDownloaderInstance();
		// Removed again in either callback, so one listener registration serves one update.
		mDL.addMemoryDownloadListener(this);
		mGroup = mDL.downloadGroupToMemory(Collections.singletonList(Config.getHardCodedPublicationUrl(app) + "issues.json"), null);
	}

	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId == mGroup) {
			mDL.removeMemoryDownloadListener(this);
			mHandler.sendEmptyMessage(17);
		}
	}

	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroup) return;
		mDL.removeMemoryDownloadListener(this);
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListDB();
		try {
			JSONArray issues = new JSONArray(new String(dmi.data));
			for (int i = 0; i < issues.length(); i++) {
				JSONObject issue = issues.getJSONObject(i);
				ContentValues cv = new ContentValues();
				// Each element needs an integer mIssueId. Rows are keyed by it, so the list is
				// merged rather than replaced: with issues 1 and 2 stored and a new list of 2 and
				// 3, issue 1 keeps its old row, 2 is overwritten and 3 is added.
				cv.put("issueid", issue.getInt("mIssueId"));
				cv.put("issuedata", issue.toString());
				db.replace("partissuelist", null, cv);
			}
		} catch (JSONException e) {
			mHandler.sendEmptyMessage(17);
			return;
		}
		mHandler.sendEmptyMessage(16);
	}
}
