package de.sydevia.smartdrive.task.command;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

/**
 * Deletes local and remote files
 * 
 */
public class Delete extends BaseTask {

    private static final String LOGTAG = Delete.class.getSimpleName();

    public Delete(Context context) {
        super(context);
    }

    /**
     * Deletes local or remote files
     * 
     * @param toDelete
     * @return true if successful
     */
    public boolean deleteFile(PathHolder[] toDelete) {
        return deleteFile(toDelete, true, true);
    }

    /**
     * Delete file
     * 
     * @param files
     *            the path of the files to delete
     * @param deleteLocalFile
     *            set to true to delete file from database if files are remote
     * @param showNotificationOnError
     *            set to true to display notification on error, false to hide
     * @return true if successful or false if file could not be deleted
     */
    public boolean deleteFile(PathHolder[] files, boolean deleteLocalFile, boolean showNotificationOnError) {

        if (files == null || files.length < 1) {
            throw new IllegalArgumentException("Path must not be null or empty!");
        }

        boolean success = false;

        // The first entry decides whether the whole array is treated as local or remote; mixed
        // arrays are rejected only in the local branch.
        if (files[0].isLocal()) {
            success = true;

            for (PathHolder pathHolder : files) {
                if (pathHolder.isRemote()) {
                    throw new IllegalArgumentException("Found a remote path in a list of expected local paths!");
                }

                File file = new File(pathHolder.getPath());
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // Once one deletion fails, success stays false and later entries are still
                        // deleted. Paths that do not exist are skipped and do not count as
                        // failures.
                        if (!SmartDriveUtils.deleteDir(file) || !success) {
                            success = false;
                        } else {
                            success = true;
                        }
                    } else {
                        if (!file.delete() || !success) {
                            success = false;
                        } else {
                            success = true;
                        }
                    }
                }
            }
        } else if (!files[0].isRemote()) {
            throw new IllegalArgumentException("pathHolder must be either remote or local");
        } else {
            if (mContext == null) {
                throw new IllegalStateException("context cannot be null here");
            }

            ContentValues values = new ContentValues();
            // Every row is marked for deletion before the server call, so the listing can show
            // pending deletion; on a failed rm the rows keep that state.
            values.put("syncstate", RemoteFileContentProvider.SYNC_STATE_MARKED_DELETE);

            String[] deletableUris = PathHolder.pathHolderArrayToStringArray(files);

            for (String deletableUri : deletableUris) {
                Uri deletableFile = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY,
                        SmartDriveUtils.encodeWithPercentReplacement(deletableUri));

                // Update the file state in the database
                mContext.getContentResolver().update(deletableFile, values, null, null);
            }

            // delete remote file(s)
            JsonAccessStrategy jsonAccess = new JsonAccessStrategy();

            try {

                // All paths go to the server in one rm call, so one failure marks the whole batch
                // as failed.
                if (!jsonAccess.rm(deletableUris)) {
                    Log.e(LOGTAG, "RM failed");
                    throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
                }

                // delete from local database if delete on remote was
                // successful
                if (deleteLocalFile) {
                    // Database rows are removed only after the server confirms, and only when the
                    // caller asks for it.
                    RemoteFileHelper.removeRemoteFilesFromLocalDb(deletableUris);
                }

                File localFile = new File(files[0].getPath());
                // Only the first entry's parent folder observers are notified, which assumes all
                // entries share one folder.
                SmartDriveUtils.notifyObserver(localFile.getParent());

                success = true;
            } catch (SmartDriveException e) {
                if (showNotificationOnError) {
                    SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.RM, e);
                }
            }
        }

        return success;
    }

    /**
     * Delete file asynchronous
     * 
     * @param toDelete
     * @param callback
     */
    public void deleteFileAsync(PathHolder[] toDelete, BooleanAsyncCallback callback) {
        DeleteFileTask task = new DeleteFileTask(callback);
        task.execute(toDelete);
    }

    private class DeleteFileTask extends AsyncTask<PathHolder[], Void, Boolean> {

        private final BooleanAsyncCallback mCallback;

        public DeleteFileTask(BooleanAsyncCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(PathHolder[]... params) {
            // AsyncTask passes the single array as one varargs element; the array itself is
            // checked inside deleteFile.
            if (params.length != 1) {
                throw new IllegalArgumentException("Parameter must not be null or empty!");
            }

            return deleteFile(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
        }
    }

}
