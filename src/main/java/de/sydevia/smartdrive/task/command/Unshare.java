/*
 * Removes the share from a remote folder through JsonAccessStrategy, either synchronously or on an
 * AsyncTask whose result goes to a BooleanAsyncCallback. unshare checks that the path is a remote
 * folder and returns the server's answer. A SmartDriveException is logged, reported as an RM_SHARE
 * command and turns into false. UnshareAsyncTask only runs unshare in the background and passes
 * the boolean on; unlike Share, it sets nothing in the callback's ReturnInfo.
 */
package de.sydevia.smartdrive.task.command;

import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;

public class Unshare extends BaseTask {

	private static final String LOGTAG = Unshare.class.getSimpleName();
	
	/**
	 * Remove a share (online available on smartdrive)
	 * 
	 * @param pathHolder
	 * 
	 * @return true on success false on failed
	 */
	public boolean unshare(final PathHolder pathHolder) {
		if(pathHolder == null) {
			throw new IllegalArgumentException("path must not be null");
		} else if(pathHolder.isFolder() == false) {
			throw new IllegalArgumentException("path must be a folder for share)");
		} else if(pathHolder.isRemote() == false) {
			throw new IllegalArgumentException("Only a remote folder can be unshared!");
		} else {
			// Starts as false, so an exception from removeShare leaves the method returning false.
			boolean result = false;
			final JsonAccessStrategy mJsonAccessStrategy = new JsonAccessStrategy();
			try {
				result = mJsonAccessStrategy.removeShare(pathHolder.getPath());
			} catch (final SmartDriveException e) {
				Log.w(LOGTAG, "REMOVE SHARE", e);
				SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.RM_SHARE, e);
			}
			return result;
		}
	}

	
	/****************************************************************************************************************
	 * Async Wrappers
	 ****************************************************************************************************************/

	/**
	 * Async unshare
	 * 
	 * @param path
	 * @param callback
	 */
	public void unshareAsync(final PathHolder path, final BooleanAsyncCallback callback) {
		final UnshareAsyncTask unshareAsyncTask = new UnshareAsyncTask(callback);
		// The path travels through execute and reaches doInBackground as its single varargs entry.
		unshareAsyncTask.execute(path);
	}

	/**
	 * AsyncTask which removes a share
	 * 
	 */
	private class UnshareAsyncTask extends AsyncTask<PathHolder, Void, Boolean> {

		final private BooleanAsyncCallback mCallback;

		public UnshareAsyncTask(BooleanAsyncCallback callback) {
			mCallback = callback;
		}

		@Override
		protected Boolean doInBackground(final PathHolder... path) {
			if(path == null || path.length != 1) {
				throw new IllegalArgumentException("path and it's single entry must not be null!");
			}
			return unshare(path[0]);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(mCallback != null) {
				// Runs on the UI thread; the callback receives false both when the server refused
				// and when an error was caught.
				mCallback.onSuccess(result);
			}
		}
	}

}
