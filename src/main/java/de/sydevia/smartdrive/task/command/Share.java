/*
 * Shares a remote folder with an email address through JsonAccessStrategy, either directly or on a
 * background AsyncTask. shareFile checks its arguments, sends the request and records a false
 * answer from the server in the instance field mConflict. ShareAsyncTask runs shareFile off the UI
 * thread. In onPostExecute it copies that flag into the callback's ReturnInfo before handing over
 * the boolean.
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

import java.io.UnsupportedEncodingException;

public class Share extends BaseTask {

	private static final String LOGTAG = Share.class.getSimpleName();

	/**
	 * Set to true when the server answers a share request with false, and never set back to false.
	 * A Share instance that has seen one conflict therefore reports a conflict on every later
	 * async call.
	 */
	private boolean mConflict = false;
	
	/**
	 * Share a remote folder on smartdrive
	 * 
	 * @param pathHolder
	 * @param emailAddress
	 * @param pin
	 * @param shareName
	 * @return the result of the share request; false marks a conflict, true is also returned after a handled error
	 */
	public boolean shareFile(final PathHolder pathHolder, final String emailAddress, final String pin, final String shareName) {
		if(pathHolder == null) {
			throw new IllegalArgumentException("path must not be null");
		} else if(pathHolder.isFolder() == false) {
			throw new IllegalArgumentException("path must be a folder for share)");
		} else if(pathHolder.isRemote() == false) {
			// isRemote only tests for a leading dot, so "./Photos" passes and "/sdcard/Photos"
			// fails; pin is not checked here.
			throw new IllegalArgumentException("Only a remote folder can be shared!");
		} else if(emailAddress == null) {
			throw new IllegalArgumentException("emailAddress cannot be null");
		} else if (shareName == null) {
			throw new IllegalArgumentException("shareName cannot be null");
		} else {
			final JsonAccessStrategy mJsonAccessStrategy = new JsonAccessStrategy();
			try {
				final boolean result = mJsonAccessStrategy.share(emailAddress, pin, pathHolder.getPath(), shareName);
				// A false answer is treated as a conflict; the async caller sees this flag in
				// ReturnInfo.conflict.
				if(result == false)
					mConflict = true;
				return result;

			} catch (final SmartDriveException e) {
				Log.d(LOGTAG, "SHARE", e);
				if(e.getType() == SmartDriveException.ErrorType.HTTP_BAD_REQUEST) {
				}
				SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.SHARE, e);
			} catch (final UnsupportedEncodingException e) {
				// An encoding failure is only logged and not passed to the notification manager;
				// like the SmartDriveException branch, it ends in the final return.
				Log.d(LOGTAG, "SHARE - Encoding Exception", e);
			}
		}
		return true;
	}

	/****************************************************************************************************************
	 * Async Wrappers
	 ****************************************************************************************************************/

	/**
	 * AsyncShare
	 * 
	 * @param pathHolder
	 * @param emailAddress
	 * @param pin
	 * @param shareName
	 * @param callback
	 */
	public void shareAsync(final PathHolder pathHolder, final String emailAddress, final String pin, final String shareName, final BooleanAsyncCallback callback) {
		// The share details go to the task's constructor, while the path goes through execute and
		// reaches doInBackground as its single varargs entry.
		final ShareAsyncTask shareAsyncTask = new ShareAsyncTask(emailAddress, pin, shareName, callback);
		shareAsyncTask.execute(pathHolder);
	}

	/**
	 * AsyncTask which shares a folder
	 * 
	 */
	private class ShareAsyncTask extends AsyncTask<PathHolder, Void, Boolean> {

		final private BooleanAsyncCallback mCallback;
		private String mEmailAddress;
		private String mPin;
		private String mShareName;

		public ShareAsyncTask(String emailAddress, String pin, String shareName, BooleanAsyncCallback callback) {
			mEmailAddress = emailAddress;
			mPin = pin;
			mShareName = shareName;
			mCallback = callback;
		}

		@Override
		protected Boolean doInBackground(final PathHolder... path) {
			if(path == null || path.length != 1) {
				throw new IllegalArgumentException("path and it's single entry must not be null!");
			}
			// Runs on the background thread; the mConflict written by shareFile here is read later
			// in onPostExecute on the UI thread.
			return shareFile(path[0], mEmailAddress, mPin, mShareName);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(mCallback != null) {
				// The flag is copied before onSuccess so that the callback can already read it
				// from returnInfo inside that method.
				mCallback.returnInfo.conflict = mConflict;
				mCallback.onSuccess(result);
			}
		}
	}

}
