/*
 * Renames a file either on the local file system or on the server. A remote rename refuses an
 * existing destination row, marks the source row as being renamed and asks the server to rename.
 * Only on success does it rename the synched local copy and rewrite the database row under the new
 * name. It refreshes the source's parent folder in both outcomes, then raises COMMAND_FAILED on
 * failure. Errors other than an overlong request URI are reported through the notification manager
 * and end as false; renameFileAsync runs the same work on an AsyncTask.
 */
package de.sydevia.smartdrive.task.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

public class Rename extends BaseTask {

	private static final String LOGTAG = Rename.class.getSimpleName();
	
	public Rename(Context context) {
		super(context);
	}
	
	/**
	 * Returns true only for a completed rename. Both holders and their paths must be non-null, and
	 * a context must be set.
	 */
	public boolean renameFile(final PathHolder source, final PathHolder destination) throws SmartDriveException {
		if (source == null || source.getPath() == null) {
			throw new IllegalArgumentException("source path must not be null!");
		}
		
		if (destination == null || destination.getPath() == null) {
			throw new IllegalArgumentException("destination path must not be null!");
		}
		
		if (mContext == null) {
			throw new IllegalStateException("context cannot be null here");
		}

		// local renaming
		if (source.isLocal()) {
			final File sourceFile = new File(source.getPath());
			final File destinationFile = new File(destination.getPath());
			
			try {
				return sourceFile.renameTo(destinationFile);
			} catch (final SecurityException exc) {
				Log.e(LOGTAG, "Security exception on RENAME", exc);
				SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.RENAME, new SmartDriveException(SmartDriveException.ErrorType.SECURITY, exc));
			}
		} else if (source.isRemote()) {
			// remote renaming
			try {
				// check if remotefile already exists
				final String encodedPathForRemoteFileUri = SmartDriveUtils.encodeWithPercentReplacement(destination.getPath());
				final Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodedPathForRemoteFileUri);
				Cursor entries = null;
				try {
					entries = mContext.getContentResolver().query(uri, null, null, null, null);
					if (entries != null && entries.getCount() > 0) {
						// destination already in local database
						return false;
					}
				} finally {
					if (entries != null) {
						entries.close();
					}
				}
				
				// The source row is flagged as being renamed before the server call.
				final ContentValues values = new ContentValues();
				values.put("syncstate", RemoteFileContentProvider.SYNC_STATE_MARKED_RENAMED);
				final String encodedPathForRemoteFileUriSource = SmartDriveUtils.encodeWithPercentReplacement(source.getPath());
				final Uri uriSource = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodedPathForRemoteFileUriSource);
				mContext.getContentResolver().update(uriSource, values, null, null);

				final JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
				final boolean successRename = jsonAccessStrategy.rename(source.getPath(), destination.getPath());

				// The local copy and the database row are renamed only when the server renamed
				// the file; a failure is raised after the folder refresh.
				final RemoteFile rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(source.getPath());
				// A null name means no row exists for the source; the exception is caught below,
				// reported, and the result is false.
				if (rf.getName() == null) {
					throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
				}
				final String localSrcPath = RemoteFileHelper.getLocalPathForSynchedRemoteFile(rf);
				
				final File localFile = new File(localSrcPath);
				final String parentPath = localFile.getParent();
				final String updatedFileName = SmartDriveUtils.getFileName(destination.getPath());
				// The new local path keeps the old local parent and swaps only the file name; for
				// example ".../Docs/a.txt" with destination "/Docs/b.txt" gives ".../Docs/b.txt".
				final File localDestFile = new File(parentPath + "/" + updatedFileName);
				if (successRename) {
					localFile.renameTo(localDestFile);
				}
				
				// OK, let's now update the local repository
				rf.setName(updatedFileName);
				
				// The uri likewise keeps the old parent and replaces only its last segment with
				// the new name.
				String parentFolder = SmartDriveUtils.getParent(rf.getUri());
				String newUri = parentFolder + "/" + updatedFileName; 
				rf.setUri(newUri);
				if (successRename) {
					RemoteFileHelper.updateRemoteFile(rf);
				}
				
				// force a refresh of the folder
				final String srcParent = SmartDriveUtils.getParent(source.getPath()); 
				// The parent refresh runs before a failed rename is raised, so the cached listing
				// follows the server either way.
				refreshFolder(srcParent);
				
				if (!successRename) {
					Log.e(LOGTAG, "RENAME failed");
					throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
				} else {
					return true;
				}
			} catch (final SmartDriveException e) {
				// Only an overlong request URI is rethrown, so the caller can abort; every other
				// SmartDriveException is reported and the method returns false.
				if (e.getType() == SmartDriveException.ErrorType.HTTP_REQUEST_URI_TOO_LONG) {
					// if request uri is too long we abort this again
					throw e;
				} 
				
				Log.e(LOGTAG, "QueueWorker - RENAME", e);
				SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.RENAME, e);
			}
		} else {
			// A holder that is neither local nor remote is handed to throwPathTypeError.
			throwPathTypeError(source);
		}
		
		return false;
	}
	
	public void renameFileAsync(final PathHolder source, final PathHolder destination, final BooleanAsyncCallback callback) {
		RenameFileTask task = new RenameFileTask(callback);
		// Runs on the default executor with source and destination as the two parameters, in that
		// order.
		task.execute(new PathHolder[] { source, destination });
	}
	
	private class RenameFileTask extends AsyncTask<PathHolder, Void, Boolean> {
		
		private final BooleanAsyncCallback mCallback;
		
		public RenameFileTask(final BooleanAsyncCallback callback) {
			this.mCallback = callback;
		}

		@Override
		protected Boolean doInBackground(PathHolder... params) {
			if (params.length != 2 || params[0] == null || params[1] == null) {
				throw new IllegalArgumentException("Parameter must not be null or empty!");
			}
			
			Boolean result = true;
			try {
				result = renameFile(params[0], params[1]);
			} catch (SmartDriveException e) {
				// The flag is set on the callback's returnInfo before onPostExecute, so the caller
				// can tell this abort apart from an ordinary failure.
				if (e.getType() == SmartDriveException.ErrorType.HTTP_REQUEST_URI_TOO_LONG && this.mCallback != null) {
					// in case the request uri is too long we want to abort in the calling thread
					this.mCallback.returnInfo.requestUriTooLong = true;
				}
				
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (this.mCallback != null) {
				// The result is never null here, since renameFile returns a primitive boolean.
				this.mCallback.onSuccess(result);
			}
		}
		
	}
	
}
