/*
 * Keeps one SharedPreferences wrapper in a static field; getInstance() returns null until init()
 * runs, and each init() replaces the instance.
 */
package com.galtero.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's local settings, set up by LLSubsystemInit.
 */
public class LocalPreferences {

	private static LocalPreferences sInstance;

	private SharedPreferences mPrefs;

	public static void init(Context context) {
		sInstance = new LocalPreferences();
		sInstance.mPrefs = context.getSharedPreferences("localpreferences", Context.MODE_PRIVATE);
	}

	public static LocalPreferences getInstance() {
		return sInstance;
	}

	public void setGalleryOpenFromIssueList(boolean isOpenFromIssueList) {
		// apply() changes the value in memory at once and writes the file in the background.
		mPrefs.edit().putBoolean("galleryOpenFromIssueList", isOpenFromIssueList).apply();
	}
}
