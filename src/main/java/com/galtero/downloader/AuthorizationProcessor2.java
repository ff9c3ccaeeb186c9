/*
 * The constructor does all the setup: it clears the application cookie, registers with the shared
 * downloader and starts a one-URL download, so the listener must be ready before construction. The
 * answer is a JSON object whose status picks the callback, and some answers also write to
 * AuthorizationDB2: a magazine flag copies the issue's string to the magazine row, a denied answer
 * stores preview settings, and a magazine-level failure deletes the magazine string. Both the
 * error path and the answer path call shutdown() before the listener.
 */
package com.galtero.downloader;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.rrd.jpt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the publisher's auth.php whether the stored authorization string opens one issue (issue
 * level) or the whole magazine (magazine level), and reports the answer to the listener on the
 * main thread. Nothing is reported after shutdown().
 */
public class AuthorizationProcessor2 implements IOnDownloadToMemoryCompleteListener {

	public enum AuthorizationIDType {
		LOGIN_PASSWORD, COUPON
	}

	public interface IOnAuthorizationProcessListener {
		public void onIssueFreeAccess();
		public void onAuthorizationSuccess(AuthorizationIDType authDataType, String uid);
		public void onAuthPreferencesLoad(int issueId);
		public void onInvalidLoginData(List<String> missingFieldList);
		public void onAuthorizationNetworkError();
		public void onMagazineAuthorizationSuccess();
	}

	private IOnAuthorizationProcessListener mListener;
	// -1 at magazine level
	private int mIssueId;
	/**
	 * Kept to copy into the magazine row and to tell a coupon from a login.
	 */
	private String mAuthString;
	private ParallelDownloader mDL;
	/**
	 * Group id of this request; callbacks carrying another group's id are ignored.
	 */
	private int mGroup;

	public AuthorizationProcessor2(int issueId, IOnAuthorizationProcessListener listener) {
		this(listener, issueId, "i=" + issueId, AuthorizationDB2.getIssueAuthorizationString(issueId));
	}

	public AuthorizationProcessor2(IOnAuthorizationProcessListener listener) {
		this(listener, -1, "m=" + GalteRoApplication.getInstance().getString(R.string.magazine_id), AuthorizationDB2.getMagazineAuthorizationString());
	}

	private AuthorizationProcessor2(IOnAuthorizationProcessListener listener, int issueId, String target, String authString) {
		// only this authorization's own ok may leave a cookie
		GalteRoApplication.getInstance().resetCookieString();
		mListener = listener;
		mIssueId = issueId;
		mAuthString = authString;
		mDL = GalteRoApplication.getParallelDownloaderInstance();
		mDL.addMemoryDownloadListener(this);
		// For issue 12 with a stored coupon X this gives the publication URL followed by
		// auth.php?i=12&coupon=X; with nothing stored it ends at i=12.
		String url = Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance()) + "auth.php?" + target + (authString == null ? "" : "&" + authString);
		mGroup = mDL.downloadGroupToMemory(Collections.singletonList(url), null);
	}

	public void shutdown() {
		mDL.removeMemoryDownloadListener(this);
		mDL.removeGroup(mGroup);
	}

	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId == mGroup) {
			shutdown();
			mListener.onAuthorizationNetworkError();
		}
	}

	/**
	 * An ok answer keeps the server's cookie. At issue level the credentials of a magazine-wide
	 * account become the magazine's authorization string; at magazine level any other answer
	 * drops it.
	 */
	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroup) return;
		shutdown();
		JSONObject answer;
		try {
			// A body that is not a JSON object is reported as a network error.
			answer = new JSONObject(new String(dmi.data));
		} catch (JSONException e) {
			mListener.onAuthorizationNetworkError();
			return;
		}
		// optString gives "" for a missing status, which falls to the failure branches.
		String status = answer.optString("status");
		if (status.equals("ok")) {
			GalteRoApplication.getInstance().setCookieString(answer.optString("cookie"));
		}
		// At magazine level only ok succeeds; free and denied count as invalid login here.
		if (mIssueId < 0) {
			if (status.equals("ok")) {
				mListener.onMagazineAuthorizationSuccess();
			} else {
				AuthorizationDB2.setMagazineAuthorizationString(null);
				mListener.onInvalidLoginData(getMissingFields(answer));
			}
		} else if (status.equals("free")) {
			mListener.onIssueFreeAccess();
		} else if (status.equals("ok")) {
			if (answer.optBoolean("magazine")) {
				AuthorizationDB2.setMagazineAuthorizationString(mAuthString);
			}
			// A null string, sent when nothing was stored, is reported as LOGIN_PASSWORD.
			boolean isCoupon = mAuthString != null && mAuthString.startsWith("coupon=");
			mListener.onAuthorizationSuccess(isCoupon ? AuthorizationIDType.COUPON : AuthorizationIDType.LOGIN_PASSWORD, answer.optString("uid"));
		} else if (status.equals("denied")) {
			// A missing preview count is stored as 0 and missing payments as none.
			AuthorizationDB2.setAuthSettingsForPreview(mIssueId, answer.optInt("preview"), answer.optString("payments", "none"), answer.optString("registration"));
			mListener.onAuthPreferencesLoad(mIssueId);
		} else {
			mListener.onInvalidLoginData(getMissingFields(answer));
		}
	}

	private static List<String> getMissingFields(JSONObject answer) {
		List<String> ret = new ArrayList<String>();
		// No missing array gives an empty list.
		JSONArray missing = answer.optJSONArray("missing");
		for (int i = 0; missing != null && i < missing.length(); i++) {
			ret.add(missing.optString(i));
		}
		return ret;
	}
}
