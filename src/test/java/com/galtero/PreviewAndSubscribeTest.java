/*
 * Drives LoginActivity and IssueDownload for issues served by PublisherServer, checking which
 * buttons show, where the preview and subscribe buttons lead, and what message a failing download
 * sends. Host supplies the opening, clicking, inspecting and waiting. The expected URLs use the
 * server's default address, and the expected event string follows its stats.php format.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galtero.origin.IssueDownload;
import com.rrd.jpt.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndSubscribeTest extends Host {

	@Test
	public void previewSettingsDecideTheButtons() {
		// The same activity is opened for two issues, and only the issue id differs between the
		// two sets of checks.
		LoginActivity activity = Host.open(102);
		assertTrue(Host.shown(activity, R.id.previewButton));
		assertTrue(Host.shown(activity, R.id.subscribeOnlineButton));
		// no preview pages, no payments
		activity = Host.open(103);
		assertFalse(Host.shown(activity, R.id.previewButton));
		assertFalse(Host.shown(activity, R.id.subscribeOnlineButton));
	}

	@Test
	public void previewStoresPagesAndOpensSavedPage() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues saved = new ContentValues();
		saved.put("magazineid", 1);
		saved.put("issueid", 102);
		saved.put("page", 2);
		// The saved page 2 for issue 102 is inserted before the activity opens, so a pageNum of 2
		// in the intent can only come from this row, since the extra's default is 0.
		db.insert("currentpage", null, saved);
		LoginActivity activity = Host.open(102);
		Host.click(activity, R.id.previewButton);
		// Waiting for isFinishing lets the preview flow run to its end before its outgoing intent
		// and the stored pages are checked.
		assertTrue(Host.waitFor(activity::isFinishing));
		assertEquals(PageActivity.class.getName(), Host.next(activity).getComponent().getClassName());
		assertEquals(102, Host.next(activity).getIntExtra("issueId", 0));
		assertEquals(2, Host.next(activity).getIntExtra("pageNum", 0));
		// The preview is expected to have stored three page rows for issue 102.
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "pages", "iid=102"));
	}

	@Test
	public void missingPageListFailsAndShutdownSendsNothing() {
		// Slot 0 collects the shut-down download's message and slot 1 the other's. A 0 means
		// nothing has arrived, so a message whose what is 0 would go unnoticed.
		final int[] received = new int[2];
		IssueDownload stopped = new IssueDownload(102, handler(received, 0), null);
		// Shut down right after construction. The last check expects it to have sent nothing by
		// the time the other download has failed.
		stopped.shutdown();
		new IssueDownload(104, handler(received, 1), null);
		assertTrue(Host.waitFor(() -> received[1] != 0));
		assertEquals(17, received[1]);
		assertEquals(0, received[0]);
	}

	private static Handler handler(final int[] received, final int index) {
		// Handled on the main looper, so received changes only when that looper runs its queue.
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				received[index] = msg.what;
			}
		};
	}

	@Test
	@SuppressWarnings("unchecked")
	public void subscribeOpensRegistrationAndReportsIt() throws Exception {
		LoginActivity activity = Host.open(102);
		Host.click(activity, R.id.subscribeOnlineButton);
		assertEquals("http://localhost:8765/register.html", Host.next(activity).getDataString());
		// PublisherServer sits in the default package and is loaded by name. Its static EVENTS
		// list shows the server's events only if the server runs in this JVM. Being a
		// CopyOnWriteArrayList, it can be read while the server thread appends.
		List<String> events = (List<String>) Class.forName("PublisherServer").getField("EVENTS").get(null);
		// The string follows stats.php's format, "stats: event=E issue=I".
		assertTrue(Host.waitFor(() -> events.contains("stats: event=subscription issue=102")));
		// without a registration URL
		activity = Host.open(104);
		Host.click(activity, R.id.subscribeOnlineButton);
		// The fallback target is login.php with btx_hl=1 and the issue id as i.
		assertEquals("http://localhost:8765/login.php?btx_hl=1&i=104", Host.next(activity).getDataString());
	}
}
