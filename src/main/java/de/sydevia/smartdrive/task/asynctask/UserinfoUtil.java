/*
 * Fetches the user info on a background thread and reports it on the UI thread to the given
 * callback. onSuccess gets the info; onFailure is called when the fetch threw or returned null.
 */
package de.sydevia.smartdrive.task.asynctask;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.data.json.Userinfo;
import de.sydevia.smartdrive.task.util.NewAsyncCallback;

public class UserinfoUtil {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startAsync(NewAsyncCallback<Userinfo> callback) {
		UserinfoTask ut = new UserinfoTask(callback);
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor lets
		// this fetch run beside other tasks instead of queuing behind them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ut.execute();
		} else {
			ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class UserinfoTask extends AsyncTask<Void, Void, Userinfo> {

		private final NewAsyncCallback<Userinfo> callback;

		public UserinfoTask(NewAsyncCallback<Userinfo> callback) {
			this.callback = callback;
		}

		@Override
		protected Userinfo doInBackground(Void... params) {
			// Adding the more-favorable step gives a priority slightly above plain background.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

			Userinfo userinfo = null;
			JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
			try {
				userinfo = jsonAccessStrategy.getUserinfo();
			} catch (Exception e) {
				// do nothing -> error handling is done in callback
			}
			return userinfo;
		}

		@Override
		protected void onPostExecute(Userinfo result) {
			super.onPostExecute(result);

			// Null covers both a thrown exception and a null returned by getUserinfo.
			if (result == null) {
				callback.onFailure();
			} else {
				callback.onSuccess(result);
			}
		}

	}
}
