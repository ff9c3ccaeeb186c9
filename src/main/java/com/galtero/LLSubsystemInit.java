/*
 * Runs LocalPreferences.init once per application context.
 */
package com.galtero;

import android.content.Context;

import com.galtero.db.LocalPreferences;

/**
 * Creates the context-bound singletons once per application.
 */
public class LLSubsystemInit {

	private static Context sInitializedFor;

	public static void initLowLevelClasses(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity, so every activity context of one app maps to the same application
		// object and skips the init.
		if (sInitializedFor != app) {
			sInitializedFor = app;
			LocalPreferences.init(app);
		}
	}
}
