/*
 * Checks the login screen against the server's data for issues 101 to 103. It covers what the
 * screen shows on opening, how a login, a coupon or a stored magazine-wide authorization leads to
 * DownloadDlgActivity, and what remains when the server refuses or can't be reached. Every test
 * opens through Host.open, so it starts from a settled screen.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.downloader.AuthorizationDB2;
import com.rrd.jpt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Host {

	private static Bitmap cover(LoginActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.issueCover)).getDrawable()).getBitmap();
	}

	@Test
	public void opensIssueWithTitleCoverAndForm() {
		LoginActivity activity = Host.open(102);
		assertEquals("Summer 2026", ((TextView) activity.findViewById(R.id.login_pub_title)).getText().toString());
		// The cover bitmap is 32x40, so at a view width of 160 its height is 160 × 40 / 32 = 200.
		assertEquals(32, cover(activity).getWidth());
		assertEquals(40, cover(activity).getHeight());
		// a 160x320 view shrinks to the cover's aspect
		assertEquals(200, activity.findViewById(R.id.issueCover).getLayoutParams().height);
		assertTrue(Host.shown(activity, R.id.couponLayout));
		assertFalse(Host.shown(activity, R.id.authProcessText));
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-mdpi")
	public void wideScreenStretchesFormToCover() {
		LoginActivity activity = Host.open(102);
		assertTrue(Host.shown(activity, R.id.loginInputFieldLayout));
		// The expected height follows the cover's 32:40 aspect at whatever width the layout gives
		// the cover, and the form must match it.
		int coverHeight = activity.findViewById(R.id.issueCover).getWidth() * 40 / 32;
		assertEquals(coverHeight, activity.findViewById(R.id.issueCover).getLayoutParams().height);
		assertEquals(coverHeight, activity.findViewById(R.id.loginFormLayout).getLayoutParams().height);
	}

	@Test
	public void logsInWithLoginAndPassword() {
		LoginActivity activity = Host.open(102);
		Host.type(activity, R.id.loginText, "reader");
		// With the password still empty, the click must leave the form in place.
		Host.click(activity, R.id.authButton);
		assertTrue(Host.shown(activity, R.id.loginFormLayout));
		Host.type(activity, R.id.pwdText, "secret");
		Host.click(activity, R.id.authButton);
		assertOpensDownload(activity, 102);
	}

	@Test
	public void refusedLoginShowsFormAndPublisherQuestion() {
		LoginActivity activity = Host.open(102);
		Host.type(activity, R.id.loginText, "reader");
		Host.type(activity, R.id.pwdText, "wrong");
		Host.click(activity, R.id.authButton);
		// The refusal arrives over the network, so the test waits instead of checking at once.
		assertTrue(Host.waitFor(() -> Host.shown(activity, R.id.loginFormLayout)));
		assertEquals("Do you want to visit the publisher's website?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedIssueAfterGrantedOneShowsForm() {
		LoginActivity granted = Host.open(102);
		Host.type(granted, R.id.loginText, "reader");
		Host.type(granted, R.id.pwdText, "secret");
		Host.click(granted, R.id.authButton);
		assertOpensDownload(granted, 102);
		// A login granted for 102 must not open 103: the form still shows.
		LoginActivity refused = Host.open(103);
		assertTrue(Host.shown(refused, R.id.loginFormLayout));
		assertFalse(refused.isFinishing());
	}

	@Test
	public void logsInWithCoupon() {
		LoginActivity activity = Host.open(102);
		Host.type(activity, R.id.cpIdText, "SUMMER-102");
		Host.click(activity, R.id.authButton2);
		assertOpensDownload(activity, 102);
	}

	@Test
	public void freeGrantedAndMagazineWideIssuesOpenDownload() {
		// Issue 101 opens the download without any input.
		assertOpensDownload(Host.open(101), 101);
		LoginActivity activity = Host.open(103);
		Host.type(activity, R.id.loginText, "patron");
		Host.type(activity, R.id.pwdText, "letmein");
		Host.click(activity, R.id.authButton);
		assertOpensDownload(activity, 103);
		// the magazine-wide account now opens other issues at magazine level
		assertOpensDownload(Host.open(102), 102);
	}

	@Test
	public void networkErrorShowsFormWithBlackCover() {
		// Stopping the server first makes every fetch fail; Host's @After can still call
		// stopServer again.
		stopServer();
		LoginActivity activity = Host.open(102);
		assertTrue(Host.shown(activity, R.id.loginFormLayout));
		// The unreachable cover is replaced by a 1-pixel black bitmap.
		assertEquals(1, cover(activity).getWidth());
		assertEquals(Color.BLACK, cover(activity).getPixel(0, 0));
	}

	@Test
	public void invalidMagazineLoginIsDroppedAndShowsForm() {
		// A stored magazine authorization that the server refuses must be deleted before the form
		// shows.
		AuthorizationDB2.setMagazineAuthorizationString("login=patron&pwd=wrong");
		LoginActivity activity = Host.open(102);
		assertTrue(Host.shown(activity, R.id.loginFormLayout));
		assertNull(AuthorizationDB2.getMagazineAuthorizationString());
	}
}
