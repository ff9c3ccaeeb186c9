/*
 * Runs as a Robolectric test but works as a console tool: it doesn't extend Host, so nothing
 * starts a server, and every choice comes from system properties. It loads the issue list, opens
 * the chosen issue through Host.open, prints the screen, takes at most one action through act and
 * prints again. After a hand-over it can open a second issue. print reports the visible parts,
 * offer texts, stored pages, the showing dialog and the started intent.
 */
package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.downloader.AuthorizationDB2;
import com.rrd.jpt.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the host's part around the login screen. It has the app fetch the issue list,
 * opens the login screen for -Dissue=ID, acts as the user (-Dlogin and -Dpassword, -Dcoupon,
 * -Dclick=preview|subscribe|buy, -Dnext=ID for a second issue afterwards) and prints what the
 * screen shows and what comes next. The stand-in server must be running (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreen {

	@Test
	public void run() {
		// Without a server the issue list fails, and the run stops with a hint instead of an
		// assertion failure.
		if (!Host.loadIssueList()) {
			System.out.println("The issue list could not be fetched: is the stand-in server running?");
			return;
		}
		// Issue 102 is used when -Dissue is missing or not a number.
		LoginActivity activity = Host.open(Integer.getInteger("issue", 102));
		print(activity);
		if (act(activity)) print(activity);
		Integer nextIssue = Integer.getInteger("next");
		// A second issue is opened only after the first screen handed over and finished; otherwise
		// -Dnext is ignored.
		if (nextIssue != null && activity.isFinishing()) {
			shadowOf(activity).clearNextStartedActivities();
			System.out.println("> open issue " + nextIssue + (AuthorizationDB2.getMagazineAuthorizationString() != null ? " (a magazine authorization is stored)" : ""));
			print(Host.open(nextIssue));
		}
	}

	private static boolean act(final LoginActivity activity) {
		String click = System.getProperty("click");
		// When several are given, a login wins over a coupon and both win over a click; a missing
		// password is typed as empty.
		if (System.getProperty("login") != null) {
			Host.type(activity, R.id.loginText, System.getProperty("login"));
			Host.type(activity, R.id.pwdText, System.getProperty("password", ""));
			System.out.println("> log in as " + System.getProperty("login"));
			Host.click(activity, R.id.authButton);
		} else if (System.getProperty("coupon") != null) {
			Host.type(activity, R.id.cpIdText, System.getProperty("coupon"));
			System.out.println("> use coupon " + System.getProperty("coupon"));
			Host.click(activity, R.id.authButton2);
		} else if (click != null) {
			View button = click.equals("preview") ? activity.findViewById(R.id.previewButton)
					: click.equals("subscribe") ? activity.findViewById(R.id.subscribeOnlineButton) : firstBuyButton(activity.findViewById(R.id.login_buyingLayout));
			System.out.println("> click " + click);
			// A missing or hidden button returns false, so no second print follows.
			if (button == null || !button.isShown()) {
				System.out.println("There is no " + click + " button on the screen.");
				return false;
			}
			button.performClick();
			// Nothing may change on the screen: wait for a dialog or the next screen a while
			Host.waitFor(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null);
			return true;
		} else {
			return false;
		}
		// After a login or a coupon, the wait lasts until the screen finishes or shows its form.
		Host.waitFor(() -> Host.settled(activity));
		return true;
	}

	private static void print(LoginActivity activity) {
		System.out.println("Issue " + activity.getIntent().getIntExtra(LoginActivity.ISSUEID_KEY, 0) + ": "
				+ ((TextView) activity.findViewById(R.id.login_pub_title)).getText());
		ImageView cover = (ImageView) activity.findViewById(R.id.issueCover);
		if (cover.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
			System.out.println("  cover: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", shown at " + cover.getWidth() + "x" + cover.getLayoutParams().height);
		}
		List<String> shown = new ArrayList<String>();
		// ids and names are parallel arrays; an entry is listed only when Host.shown is true.
		int[] ids = { R.id.authProcessText, R.id.loginFormLayout, R.id.couponLayout, R.id.previewButton, R.id.subscribeOnlineButton };
		String[] names = { "progress text", "login form", "coupon form", "preview button", "subscribe button" };
		for (int i = 0; i < ids.length; i++) {
			if (Host.shown(activity, ids[i])) shown.add(names[i]);
		}
		System.out.println("  shows: " + shown);
		ViewGroup buying = (ViewGroup) activity.findViewById(R.id.login_buyingLayout);
		// Nothing is listed while the buying layout is hidden; each child prints one line of its
		// texts, with Button labels included since Button is a TextView.
		for (int i = 0; buying.isShown() && i < buying.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(buying.getChildAt(i), texts);
			if (!texts.isEmpty()) System.out.println("  offers: " + String.join(" | ", texts));
		}
		// Reads the pages table that IssueDownload fills, for the opened issue's id.
		Cursor pages = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().rawQuery("SELECT name FROM pages WHERE iid=?",
				new String[] { String.valueOf(activity.getIntent().getIntExtra(LoginActivity.ISSUEID_KEY, 0)) });
		List<String> pageNames = new ArrayList<String>();
		while (pages.moveToNext()) pageNames.add(pages.getString(0));
		pages.close();
		if (!pageNames.isEmpty()) System.out.println("  pages stored: " + pageNames);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is printed.
		if (dialog instanceof AlertDialog && dialog.isShowing()) System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		Intent next = Host.next(activity);
		if (next != null) {
			// An explicit intent prints its class; an implicit one, such as a browser intent,
			// prints its action and data.
			System.out.println("  next: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData())
					+ (next.getExtras() != null ? " " + next.getExtras() : ""));
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		// Depth-first, with a parent before its children, so the texts come in layout order.
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static View firstBuyButton(View view) {
		// A pre-order search that returns the first Button it meets, or null when the subtree has
		// none.
		if (view instanceof Button) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View button = firstBuyButton(((ViewGroup) view).getChildAt(i));
			if (button != null) return button;
		}
		return null;
	}
}
