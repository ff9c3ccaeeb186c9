/*
 * Base class and helpers for the Robolectric tests. Before each test it starts an HTTP server
 * reflectively and fetches the issue list; after each test it stops the server and closes the
 * database helper. Network work runs on real threads, while the main looper only runs when idled,
 * so waitFor idles and sleeps in a loop until a condition holds. open, assertOpensDownload and
 * loadIssueList all build on it.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rrd.jpt.R;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start share: the host's part (the issue list, opening the login screen,
 * idling the main looper while the background work goes on) and, for tests, the stand-in server.
 */
public abstract class Host {

	private HttpServer mServer;

	@Before
	public void startServer() throws Exception {
		// PublisherServer is looked up by name on the class path, and its static start(port, data
		// folder) must return an HttpServer.
		mServer = (HttpServer) Class.forName("PublisherServer").getMethod("start", int.class, String.class).invoke(null, 8765, "stubs/server/data");
		loadIssueList();
	}

	@After
	public void stopServer() {
		// The null check lets a test stop the server early and still have this run afterwards.
		if (mServer != null) mServer.stop(0);
		mServer = null;
		GalteRoApplication.getInstance().getDatabaseHelper().close();
	}

	static boolean waitFor(BooleanSupplier done) {
		// At most 1000 rounds with a 5 ms sleep each, so about 5 s plus the time the idles take.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Checked once more, so a condition met during the last round still counts.
		return done.getAsBoolean();
	}

	static boolean loadIssueList() {
		final int[] result = { 0 };
		GalteRoApplication.getInstance().getIssueListPartialDownloader().update(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				result[0] = msg.what;
			}
		});
		// A what of 0 means no message yet; only 16 counts as success, and any other message as
		// failure.
		return waitFor(() -> result[0] != 0) && result[0] == 16;
	}

	// Opens the issue's login screen and waits until it shows its form or hands over
	static LoginActivity open(int issueId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra(LoginActivity.ISSUEID_KEY, issueId);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The wait's result is ignored, so a screen that never settles is still returned.
		waitFor(() -> settled(activity));
		return activity;
	}

	static boolean settled(Activity activity) {
		return activity.isFinishing() || shown(activity, R.id.loginFormLayout);
	}

	static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void assertOpensDownload(LoginActivity activity, int issueId) {
		assertTrue(waitFor(activity::isFinishing));
		assertEquals(DownloadDlgActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals(issueId, next(activity).getIntExtra("issueId", 0));
	}

	// the activity or browser intent started last, or null
	static Intent next(Activity activity) {
		// Peeking leaves the intent recorded, so two calls return the same one.
		return shadowOf(activity).peekNextStartedActivity();
	}
}
