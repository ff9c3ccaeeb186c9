/*
 * Asks the shared ParallelDownloader for one URL, the issue's pages.json under the publication
 * URL, and listens for that group's memory result. On success it parses the JSON array and, in one
 * transaction, deletes the issue's rows and then inserts one row per page with its id and name.
 * Both result handlers call shutdown first, which unregisters this listener and drops the group
 * from the downloader.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an issue's page list into the pages table, replacing the issue's earlier rows, then
 * sends message 16 to the handler, or 17 on any failure. Nothing is sent after shutdown().
 */
public class IssueDownload implements IOnDownloadToMemoryCompleteListener {

	private int mIssueId;
	private Handler mHandler;
	private ParallelDownloader mDL;
	private int mGroup;

	public IssueDownload(int issueId, Handler handler, String cookie) {
		mIssueId = issueId;
		mHandler = handler;
		mDL = GalteRoApplication.getParallelDownloaderInstance();
		mDL.addMemoryDownloadListener(this);
		String url = Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance()) + "issues/" + issueId + "/pages.json";
		mGroup = mDL.downloadGroupToMemory(Collections.singletonList(url), cookie);
	}

	public void shutdown() {
		mDL.removeMemoryDownloadListener(this);
		mDL.removeGroup(mGroup);
	}

	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		// Results of other groups, such as other IssueDownloads or stats reports, reach every
		// memory listener and are ignored here.
		if (dmi.groupId == mGroup) {
			shutdown();
			mHandler.sendEmptyMessage(17);
		}
	}

	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroup) return;
		shutdown();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		int msg = 17;
		db.beginTransaction();
		try {
			// A parse error anywhere, even in the middle of the loop, skips
			// setTransactionSuccessful, so endTransaction rolls back the delete and any inserts
			// and the old pages stay.
			JSONArray pages = new JSONArray(new String(dmi.data));
			db.delete("pages", "iid=?", new String[] { String.valueOf(mIssueId) });
			for (int i = 0; i < pages.length(); i++) {
				JSONObject page = pages.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("iid", mIssueId);
				cv.put("id", page.getInt("id"));
				cv.put("name", page.getString("name"));
				db.insert("pages", null, cv);
			}
			db.setTransactionSuccessful();
			msg = 16;
		} catch (JSONException e) {
			// an unreadable page list stays a failure
		} finally {
			db.endTransaction();
		}
		mHandler.sendEmptyMessage(msg);
	}
}
