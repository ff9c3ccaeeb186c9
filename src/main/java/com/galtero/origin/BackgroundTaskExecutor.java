/*
 * A single worker thread runs tasks one at a time in posting order, and a main-looper Handler
 * carries each result back. A consumer is any object; unregistering it drops the postOnUIThread
 * calls still pending for it.
 */
package com.galtero.origin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each task's run() on a worker thread, then its postOnUIThread() on the main thread unless
 * the task was cancelled or its consumer is no longer registered.
 */
public class BackgroundTaskExecutor {

	public static abstract class BackgroundTask {
		/**
		 * volatile, since cancel sets it on one thread and the worker reads it on another.
		 */
		private volatile boolean mCancelled;

		public abstract void run();

		public abstract void postOnUIThread();
	}

	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	// touched on the main thread only
	private Set<Object> mConsumers = new HashSet<Object>();

	public void registerBackgroundTaskConsumer(Object consumer) {
		mConsumers.add(consumer);
	}

	public void unregisterBackgroundTaskConsumer(Object consumer) {
		mConsumers.remove(consumer);
	}

	public void postBackgroundTask(final Object consumer, final BackgroundTask task) {
		mExecutor.execute(new Runnable() {
			public void run() {
				// A task cancelled before it starts skips run() as well.
				if (task.mCancelled) return;
				task.run();
				mHandler.post(new Runnable() {
					public void run() {
						// Checked again here because cancel or unregister may come while run()
						// works; run() itself is not stopped.
						if (!task.mCancelled && mConsumers.contains(consumer)) task.postOnUIThread();
					}
				});
			}
		});
	}

	/**
	 * A null task is ignored.
	 */
	public void cancelBackgroundTask(Object consumer, BackgroundTask task) {
		if (task != null) task.mCancelled = true;
	}
}
