package com.landavik.lib.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task whose background work runs on a thread pool shared by all tasks. execute runs
 * onPreExecute on the caller's thread, doInBackground on the pool and onPostExecute on the main
 * thread.
 */
public abstract class PoolAsyncTask<Params, Progress, Result> {
	/**
	 * A cached pool starts threads as needed and reuses idle ones, with no limit on how many tasks
	 * run at once.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final PoolAsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		// The result is always posted, even when execute is called on the main thread, so
		// onPostExecute never runs inside execute.
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				// An exception thrown here ends the task without onPostExecute.
				final Result result = doInBackground(params);
				main.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
