/*
 * Keeps one instance of each shared service, built in onCreate and reached through the static
 * sInstance, so code without a context, such as AuthorizationDB2 and the downloaders, can get the
 * database, downloader and cookie. The cookie is the only state here that changes after start:
 * AuthorizationProcessor2 clears it when it starts and sets it from an ok answer. The flag methods
 * read their integer resources on every call.
 */
package com.galtero;

import android.app.Application;

import com.galtero.db.AuxDB;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.FileCache;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.rrd.jpt.R;

import java.io.File;

/**
 * Holds the application-wide services: downloader, file cache, database, background executor,
 * issue list and the authorization cookie. The build flavour flags are integer resources, 1 = on.
 */
public class GalteRoApplication extends Application {

	private static GalteRoApplication sInstance;

	private BackgroundTaskExecutor mBackgroundExecutor;
	private ParallelDownloader mDownloader;
	private FileCache mFileCache;
	private AuxDB mDatabaseHelper;
	private IssueListPartialDownloader mIssueListDownloader;
	private String mCookie;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the services are built, so anything that calls getInstance() while they are
		// constructed already sees this instance; before onCreate it is null and
		// getParallelDownloaderInstance() throws NullPointerException.
		sInstance = this;
		mBackgroundExecutor = new BackgroundTaskExecutor();
		// The application itself consumes the tasks of the page-level loaders.
		mBackgroundExecutor.registerBackgroundTaskConsumer(this);
		// The cache is built first because the downloader takes it; its files live in the
		// filecache folder under the app's cache directory.
		mFileCache = new FileCache(new File(getCacheDir(), "filecache"));
		mDownloader = new ParallelDownloader(mFileCache);
		mDatabaseHelper = new AuxDB(this);
		mIssueListDownloader = new IssueListPartialDownloader();
	}

	public static GalteRoApplication getInstance() {
		return sInstance;
	}

	public static ParallelDownloader getParallelDownloaderInstance() {
		return sInstance.mDownloader;
	}

	public static StatsCollector getStatsCollectorInstance() {
		return StatsCollector.getInstance();
	}

	public BackgroundTaskExecutor getBackgroundExecutor() {
		return mBackgroundExecutor;
	}

	public AuxDB getDatabaseHelper() {
		return mDatabaseHelper;
	}

	public FileCache getFileCacheInstance() {
		return mFileCache;
	}

	public IssueListPartialDownloader getIssueListPartialDownloader() {
		return mIssueListDownloader;
	}

	public String getCookieString() {
		return mCookie;
	}

	public void setCookieString(String cookie) {
		mCookie = cookie;
	}

	public void resetCookieString() {
		mCookie = null;
	}

	/**
	 * Nothing in this code opens the interstitial table, so there is nothing to close yet.
	 */
	public void closeInterstitialTable() {
	}

	/**
	 * Any value other than 1, such as 0 or 2, counts as off.
	 */
	public boolean isAmazonIAPEnabled() {
		return getResources().getInteger(R.integer.amazon_iap) == 1;
	}

	public boolean isGooglePlayIAPEnabled() {
		return getResources().getInteger(R.integer.google_play_iap) == 1;
	}

	public boolean isPaypalPaymentSubscriptionTreatAsInApp() {
		return getResources().getInteger(R.integer.paypal_subscription_as_inapp) == 1;
	}

	public boolean isInvalidPanelAnimationXMLDataIgnored() {
		return getResources().getInteger(R.integer.ignore_invalid_panel_animation_xml) == 1;
	}
}
