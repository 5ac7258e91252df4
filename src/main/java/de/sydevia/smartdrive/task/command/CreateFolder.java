/*
 * Creates one new folder, either on the local file system or on the remote share, and reports
 * success as a boolean. A local request makes a single directory with File.mkdir. A remote request
 * first checks the content provider for an existing row, then saves a new row marked as new, which
 * takes its offline flag from the parent folder. Only then does it ask the server to mkdir, and it
 * refreshes the parent folder's listing whatever the server answers. createDirectoryAsync runs the
 * same createDirectory call in an AsyncTask and hands the boolean to the callback on the UI
 * thread.
 */
package de.sydevia.smartdrive.task.command;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

/**
 * Creates folders either locally or remotely.
 * 
 */
public class CreateFolder extends BaseTask {

    private static final String LOGTAG = CreateFolder.class.getSimpleName();

    public CreateFolder(Context context) {
        super(context);
    }

    /**
     * Create a local or remote folder
     * 
     * @param folder
     * @param recursive
     *            Applies only to remote folder creation
     * @return true if successful
     */
    public boolean createDirectory(PathHolder folder, boolean recursive) {

        // Both checks run before any branch, so a null holder or null path fails with
        // IllegalArgumentException rather than a NullPointerException further down.
        if (folder == null || folder.getPath() == null) {
            throw new IllegalArgumentException("Path must not be null or empty!");
        }

        if (!folder.isFolder()) {
            throw new IllegalArgumentException("pathHolder must contain a folder for create");
        }

        // The local branch ignores the recursive flag. File.mkdir creates only the last path
        // component, so a missing parent makes mkdir return false and the method log an error.
        if (folder.isLocal()) {
            File targetFolder = new File(folder.getPath());
            // An existing file or directory at the path counts as failure, not as success, so
            // callers cannot tell "already there" from "could not create".
            if (targetFolder.exists()) {
                return false;
            }
            if (targetFolder.mkdir()) {
                Log.d(LOGTAG, "Creation of directory successful");
                return true;
            }
            Log.e(LOGTAG, "Creation of directory failed!");

            return false;
        }

        // A holder that is neither local nor remote is handed to throwPathTypeError, and the
        // return false is reached only if that call returns normally.
        if (!folder.isRemote()) {
            throwPathTypeError(folder);
            return false;
        }

        if (mContext == null) {
            throw new IllegalStateException("context cannot be null at this point");
        }

        String folderUri = folder.getPath();

        // "." is the path of the remote root.
        if (folderUri.equals(".")) {
            throw new IllegalArgumentException("remote root folder should never be created");
        }

        // The name is everything after the last slash, e.g. "docs/new" gives lastIndexOf 4 and
        // name "new". A path without a slash gives lastIndexOf -1, so the whole path becomes the
        // name.
        String folderName = folderUri.substring(folderUri.lastIndexOf("/") + 1, folderUri.length());
        String parentFolderUri = SmartDriveUtils.getParent(folderUri);

        // The lookup URI uses the same percent-replacement encoding as the other single-entry
        // content provider calls, so the query hits the row a listing stored for this path.
        Uri folderCheck = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY,
                SmartDriveUtils.encodeWithPercentReplacement(folderUri));

        // dont allow to create existing folder
        Cursor file = null;

        // The finally block closes the cursor on both the early return and the fall-through, so an
        // existing folder does not leak it.
        try {
            file = mContext.getContentResolver().query(folderCheck, null, null, null, null);

            if (file != null && file.getCount() > 0) {
                return false;
            }
        } finally {
            if (file != null) {
                file.close();
                file = null;
            }
        }

        // The row is written before the server call with SYNC_STATE_MARKED_NEW and a child count
        // of 0, so the folder can appear in the local listing while the mkdir is still pending.
        RemoteFile fileObject = new RemoteFile();

        fileObject.setMimeType("application/directory");
        fileObject.setFolder(parentFolderUri);
        fileObject.setName(folderName);
        fileObject.setUri(folderUri);
        fileObject.setChildCount(0);
        fileObject.setSyncState(RemoteFileContentProvider.SYNC_STATE_MARKED_NEW);
        fileObject.setSharedFolder(false);

        // inherit offline availability from the parent folder

        String directParentFolder = SmartDriveUtils.getParent(folderUri);
        // Only the parent's offline flag is inherited; a parent that is not offline-available
        // leaves the new row's offline state at whatever RemoteFile sets by default.
        RemoteFile parentFile = RemoteFileHelper.getRemoteFileFromPath(directParentFolder);

        if (parentFile.isOfflineAvailable()) {
            fileObject.setOfflineAvailable(OfflineAvailableState.OFFLINE_AVAILABLE);
        }

        // If the local row cannot be saved, no server request is made, so the database and the
        // server are not left out of step by this method.
        if (!RemoteFileHelper.saveNewRemoteFile(fileObject)) {
            // Abort execution if we cannot save the new file/folder in the local database
            return false;
        }

        JsonAccessStrategy jsonAccess = new JsonAccessStrategy();

        try {
            // A false from mkdir refreshes the parent and then throws. Both failure paths, a false
            // answer and a thrown SmartDriveException, therefore end in the same log, user
            // notification and false result.
            if (!jsonAccess.mkdir(folderUri, recursive)) {
                refreshFolder(parentFolderUri);

                throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
            }
            refreshFolder(parentFolderUri);
            return true;
        } catch (SmartDriveException e) {
            Log.e(LOGTAG, "mkdir failed", e);
            SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.MKDIR, e);
        }
        return false;
    }

    /**
     * Create folder asynchronous
     * 
     * @param folder
     * @param recursive
     * @param callback
     */
    public void createDirectoryAsync(final PathHolder folder, final boolean recursive, final BooleanAsyncCallback callback) {
        // execute uses AsyncTask's default executor, and folder validation happens later on the
        // background thread inside createDirectory.
        CreateDirectoryTask task = new CreateDirectoryTask(recursive, callback);
        task.execute(folder);
    }

    /**
     * Holds the recursive flag and callback for one run, and calls back into the enclosing
     * CreateFolder, whose mContext the remote path needs.
     */
    private class CreateDirectoryTask extends AsyncTask<PathHolder, Void, Boolean> {

        private final BooleanAsyncCallback mCallback;
        private final boolean mRecursive;

        public CreateDirectoryTask(final boolean recursive, final BooleanAsyncCallback callback) {
            mCallback = callback;
            mRecursive = recursive;
        }

        @Override
        protected Boolean doInBackground(PathHolder... pathHolder) {
            // Exactly one non-null PathHolder is required. The exception is raised on the worker
            // thread, so the callback is not invoked.
            if (pathHolder.length != 1 || pathHolder[0] == null) {
                throw new IllegalArgumentException("Parameter must not be null or empty!");
            }
            PathHolder folder = pathHolder[0];

            return createDirectory(folder, mRecursive);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The callback is optional, and it gets onSuccess even when the result is false, so it
            // must read the boolean to detect failure.
            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
        }
    }
}
