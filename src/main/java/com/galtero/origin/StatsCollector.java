/*
 * A lazily created singleton remembers the current issue id, -1 when none, and reportSubscription
 * starts a one-URL memory download of stats.php with that id, for example i=-1 when no issue is
 * set. The answer goes to the memory listeners like any other group; IssueDownload ignores it
 * because the group id is not its own.
 */
package com.galtero.origin;

import com.galtero.Config;
import com.galtero.GalteRoApplication;

import java.util.Collections;

/**
 * Reports reader events to the publisher's stats server for the issue set at that moment.
 */
public class StatsCollector {

	private static StatsCollector sInstance;

	private int mIssueId = -1;
	private int mCurrentPageId = -1;

	/**
	 * Synchronized, so two threads can't create two instances.
	 */
	public static synchronized StatsCollector getInstance() {
		if (sInstance == null) sInstance = new StatsCollector();
		return sInstance;
	}

	public void setIssueId(int issueId) {
		mIssueId = issueId;
	}

	public void resetIssueId() {
		mIssueId = -1;
	}

	public void resetCurrentPageId() {
		mCurrentPageId = -1;
	}

	/**
	 * Sent in the background; nothing waits for the answer.
	 */
	public void reportSubscription() {
		String url = Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance()) + "stats.php?event=subscription&i=" + mIssueId;
		GalteRoApplication.getParallelDownloaderInstance().downloadGroupToMemory(Collections.singletonList(url), null);
	}
}
