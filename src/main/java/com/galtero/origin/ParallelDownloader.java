/*
 * Each group gets an id from a counter and an entry in mPending holding how many of its URLs are
 * still unanswered. Every URL runs on a thread pool: fetch reads the body, and for persistent
 * groups FileCache.store saves it. post then moves to the main looper, counts the answer down and
 * hands it to all listeners of the group's kind. Removing the mPending entry is the one cancel
 * signal, both for workers not yet started and for answers already queued.
 */
package com.galtero.origin;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads groups of URLs with HTTP GET on worker threads. Every result is posted to the main
 * thread and handed to each listener of its kind, which recognises its own group by the id that
 * started it. Group ids are positive and unique; a removed group reports nothing more.
 */
public class ParallelDownloader {

	public static class DownloadStreamInfo {
		public int groupId;
		public String url;
		// path of the file in the FileCache, null on error
		public String local;
	}

	public static class DownloadMemoryInfo {
		public int groupId;
		public String url;
		// null on error
		public byte[] data;
	}

	/**
	 * A cached pool starts a new thread whenever none is idle, so the URLs of a group can run at
	 * the same time.
	 */
	private ExecutorService mExecutor = Executors.newCachedThreadPool();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<IOnDownloadCompleteListener> mListeners = new CopyOnWriteArrayList<IOnDownloadCompleteListener>();
	private List<IOnDownloadToMemoryCompleteListener> mMemoryListeners = new CopyOnWriteArrayList<IOnDownloadToMemoryCompleteListener>();
	// Live groups and the count of their unanswered URLs; the counts change on the main thread only
	private Map<Integer, Integer> mPending = new ConcurrentHashMap<Integer, Integer>();
	private int mLastGroupId;
	private FileCache mFileCache;

	public ParallelDownloader(FileCache fileCache) {
		mFileCache = fileCache;
	}

	public void addListener(IOnDownloadCompleteListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(IOnDownloadCompleteListener listener) {
		mListeners.remove(listener);
	}

	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener) {
		mMemoryListeners.add(listener);
	}

	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener) {
		mMemoryListeners.remove(listener);
	}

	public int downloadPersistently(String url, int ownerId, String cookie) {
		return downloadGroupPersistently(Collections.singletonList(url), ownerId, cookie);
	}

	/**
	 * Saves every URL into the FileCache; DownloadStreamInfo.local names the saved file.
	 */
	public int downloadGroupPersistently(List<String> urls, int ownerId, String cookie) {
		return startGroup(urls, cookie, true);
	}

	public int downloadGroupToMemory(List<String> urls, String cookie) {
		return startGroup(urls, cookie, false);
	}

	/**
	 * Cancels what is still pending of the group.
	 */
	public void removeGroup(int groupId) {
		mPending.remove(groupId);
	}

	private int startGroup(List<String> urls, final String cookie, final boolean persistent) {
		// Pre-increment from 0 makes the first id 1, and ids grow by one per group.
		final int groupId = ++mLastGroupId;
		// The entry is put before any task is queued, so a worker only finds its group missing
		// after it was removed.
		mPending.put(groupId, urls.size());
		for (final String url : urls) {
			mExecutor.execute(new Runnable() {
				public void run() {
					// A group removed before this task started skips the network entirely.
					if (!mPending.containsKey(groupId)) return;
					byte[] data = null;
					String local = null;
					try {
						data = fetch(url, cookie);
						// A failed store also lands in the catch; local stays null, so a
						// persistent answer reports an error.
						if (persistent) local = mFileCache.store(url, data);
					} catch (IOException e) {
						data = null;
					}
					post(groupId, url, data, local, persistent);
				}
			});
		}
		return groupId;
	}

	private void post(final int groupId, final String url, final byte[] data, final String local, final boolean persistent) {
		mHandler.post(new Runnable() {
			public void run() {
				Integer left = mPending.get(groupId);
				// Null means the group was removed or already fully answered, so the result is
				// dropped.
				if (left == null) return;
				// Example: a group of 3 goes 3 → 2 → 1, and the third answer removes the entry, so
				// the group is already gone when its last listeners run.
				if (left > 1) {
					mPending.put(groupId, left - 1);
				} else {
					mPending.remove(groupId);
				}
				if (persistent) {
					DownloadStreamInfo dsi = new DownloadStreamInfo();
					dsi.groupId = groupId;
					dsi.url = url;
					dsi.local = local;
					for (IOnDownloadCompleteListener l : mListeners) {
						// For persistent groups success is judged by the saved path, not by the
						// data.
						if (local != null) l.onDownloadCompleteListener(dsi); else l.onErrorDownloadListener(dsi);
					}
				} else {
					DownloadMemoryInfo dmi = new DownloadMemoryInfo();
					dmi.groupId = groupId;
					dmi.url = url;
					dmi.data = data;
					for (IOnDownloadToMemoryCompleteListener l : mMemoryListeners) {
						if (data != null) l.onDownloadToMemoryCompletionListener(dmi); else l.onDownloadToMemoryErrorListener(dmi);
					}
				}
			}
		});
	}

	// Any answer but 2xx is an error
	private static byte[] fetch(String url, String cookie) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (cookie != null) conn.setRequestProperty("Cookie", cookie);
			// Integer division maps 200–299 to 2; a 404 gives 4 and throws, and the finally still
			// disconnects.
			if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads until the end of the stream; the buffer size only limits each read.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
