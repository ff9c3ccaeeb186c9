package com.galtero;

import android.app.Activity;

/**
 * Base class of the application's activities.
 */
public class ManagedActivity extends Activity {
}
