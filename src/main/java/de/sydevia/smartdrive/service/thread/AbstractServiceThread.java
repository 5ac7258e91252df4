package de.sydevia.smartdrive.service.thread;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.JobContentProvider;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.command.Delete;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for the app's single-purpose service threads: holds the context, the running flag and the
 * user-cancel flag; subclasses decide how starting is guarded and what run does after the shared
 * priority setup.
 */
public abstract class AbstractServiceThread extends Thread {


    protected static final Object OBJ_LOCK_IS_RUNNING = new Object();
    protected static AtomicBoolean AB = new AtomicBoolean(false);
    protected final Object mLock = new Object();
    protected volatile Boolean mIsConnectable = true;
    protected volatile Boolean mIsFreeSpaceLow = false;
    protected volatile boolean mIsUserCanceled = false;
    // Client context to access system resources (permission check...)
    protected final Context mCtx;
    // synchronized access to Boolean by volatile will synchronize all threads
    protected volatile Boolean mIsRunning = false;

    /**
     * Throws IllegalArgumentException on a null context, so every method may use mCtx without a
     * null check.
     */
    public AbstractServiceThread(final Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context shouldn't be null!");
        }
        mCtx = ctx;
    }

    /**
     * Return the notification text: the name is shortened to the configured maximum length.
     */
    protected String getNotificationText(final int stringRes, final String name) {
        String notificationText = mCtx.getString(stringRes);

        final String s = mCtx.getResources().getString(R.string
                .progressdialog_download_filename_maxlength);

        // Throws NumberFormatException if the resource is not an integer. With maxlen 20 and a
        // 25-character name, the text gets the first 20 characters plus "...".
        final int maxlen = Integer.parseInt(s);
        // A null name leaves the plain resource string, with no trailing space.
        if (name != null && name.length() > maxlen) {
            notificationText = notificationText.concat(" " + name.substring(0, maxlen) + "...");
        } else if (name != null) {
            notificationText = notificationText.concat(" " + name);
        }

        return notificationText;
    }

    protected Cursor getCursorForOperation(final Operation operation) {
        return mCtx.getContentResolver().query(
                JobContentProvider.URI_JOBS,
                JobContentProvider.ALL_COLUMNS,
                "operation=" + operation.getType(),
                null,
                null);
    }

    /**
     * Starts the Thread.
     */
    public void startThread() {
        // Check-then-set is not atomic here; two callers can both see false and the second start()
        // throws IllegalThreadStateException. DownSyncThread wraps this in OBJ_LOCK_IS_RUNNING for
        // that reason.
        if (!mIsRunning) {
            mIsRunning = true;
            start();
        }
        // Wakes any subclass code waiting on mLock, even when the thread was already running.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Cancel current notification.
     *
     * @param notificiationId notification id
     */
    public void cancelNotification(final int notificiationId) {
        final NotificationManager notificationManager =
                (NotificationManager) mCtx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificiationId);
    }

    /**
     * Deletes some files and separates between remote and local files.
     *
     * @param files files to delete
     */
    public void deleteFiles(final List<String> files) {
        // since we can delete Files locally and remotely we have to split them up
        final List<String> deleteRemoteFiles = new ArrayList<String>();
        final List<String> deleteLocalFiles = new ArrayList<String>();

        // Local files are reported as removed before the actual delete below runs, so observers
        // hear of them even if the delete later fails.
        for (int i = 0; i < files.size(); i++) {
            if (SmartDriveUtils.isRemoteFile(files.get(i))) {
                deleteRemoteFiles.add(files.get(i));
            } else {
                deleteLocalFiles.add(files.get(i));
                SmartDriveUtils.notifyRemovedFile(files.get(i));
            }
        }

        // Remote files go through Delete, as the explorer deletes them: on the server, then their
        // rows in the app's store, and their folder's listing is told. A failure shows no
        // notification, and local deletion still goes ahead; callers get no signal of it.
        if (deleteRemoteFiles.size() > 0) {
            new Delete(mCtx).deleteFile(PathHolder.stringArrayToPathHolderArray(
                    deleteRemoteFiles.toArray(new String[deleteRemoteFiles.size()])), true, false);
        }

        if (deleteLocalFiles.size() > 0) {
            // Delete task class
            final Delete delete = new Delete(mCtx);
            final PathHolder[] srcs =
                    PathHolder.stringArrayToPathHolderArray(
                            deleteLocalFiles.toArray(new String[deleteLocalFiles.size()]));
            // start Task
            delete.deleteFile(srcs);
        }
    }

    /**
     * Sends a Error Notification to the notification bar.
     */
    public void sendErrorNotification(final int id, final String msg) {
        final Intent intent = new Intent(mCtx, SmartDrive.class);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(
                    mCtx,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            0x10
                );

        final Notification notification = new Notification(
                R.drawable.icon, msg, System.currentTimeMillis());
        notification.setLatestEventInfo(mCtx, msg, msg, pendingIntent);
        // Auto-cancel clears the notification when it is tapped; reusing the same id replaces an
        // earlier error notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        final NotificationManager notManager =
                (NotificationManager) mCtx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        notManager.notify(id, notification);
    }

    /**
     * Updates the {@link RemoteFile}-table.
     *
     * @param remoteFolderPath the folder, which should be updated
     */
    public RemoteFile[] syncFolder(final String remoteFolderPath) throws SmartDriveException {

        // list with modified files
        final List<RemoteFile> updateFiles = new ArrayList<RemoteFile>();
        // list with files, which does not exist in tree anymore
        final List<RemoteFile> removedFiles = new ArrayList<RemoteFile>();
        // list with new files
        final List<RemoteFile> newFiles = new ArrayList<RemoteFile>();

        final Uri uri = RemoteFileHelper.getUriForContentProviderLookup(remoteFolderPath);

        // request files from server
        RemoteFile[] serverFiles = null;

        try {
            // Read all Files from the server
            final JsonAccessStrategy jsonAccess = new JsonAccessStrategy();
            serverFiles = jsonAccess.ls(remoteFolderPath);
        } catch (final SmartDriveException e) {
            throw e;
        }

        // if there is no data from the server, we are not going on
        if (serverFiles != null) {

            // Read all Files in the database
            final RemoteFile[] cachedFiles = RemoteFileHelper.loadFiles(uri);

            // An empty cache must be an empty array, not null, or the sync aborts after the server
            // call.
            if (cachedFiles == null) {
                throw new IllegalStateException("cachedFiles cannot be null");
            }
            // execute the sync
            RemoteFileHelper.syncCachedRemoteFilesWithServer(serverFiles, cachedFiles, updateFiles,
                    removedFiles, newFiles);

            // first update exists
            for (final RemoteFile updateFile : updateFiles) {
                final ContentValues value = updateFile.asContentValues();

                mCtx.getContentResolver().update(
                        Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY,
                                "" + updateFile.getId()), value, null, null);

                // remove corresponding thumbs for updates files
                RemoteFileHelper.removeThumb(updateFile);

                // Changed files lose their thumbnail and temp copy so that stale content is not
                // shown for the new version.
                RemoteFileHelper.removeTempFile(updateFile);
            }

            // second delete not exists
            for (final RemoteFile rmFile : removedFiles) {

                RemoteFileHelper.deleteRemoteFile(rmFile);
            }

            // third insert new nodes
            final ContentValues[] values = new ContentValues[newFiles.size()];
            int index = 0;

            for (final RemoteFile newFile : newFiles) {
                final ContentValues value = newFile.asContentValues();
                // New rows always start as not offline-available, whatever asContentValues
                // produced.
                value.put(
                        "offavailable",
                        OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType()
                );

                values[index++] = value;
            }

            // An empty values array still reaches bulkInsert when there are no new files.
            mCtx.getContentResolver().bulkInsert(uri, values);
        }

        SmartDriveUtils.notifyObserver(uri);

        return serverFiles;
    }

    /**
     * Cancel all current operations.
     */
    public void cancelOperation() {
        mIsUserCanceled = true;
        // Sets the cancel flag before interrupting, so subclass interrupt handlers can tell a user
        // cancel from other interrupts.
        interrupt();
    }

    public abstract void onConnectionChanged(final String connectionType);

    @Override
    public void run() {
        // Lowers the priority of this thread only; subclasses call super.run() first so their work
        // runs at background priority.
        super.run();
        // standard background thread priority
        final int priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
        android.os.Process.setThreadPriority(priority);
    }
}
