/*
 * Downloads remote files and folder trees so they stay available offline, working through the
 * queued DOWNLOAD_OFFLINE_AVAILABLE jobs on one background thread. The run loop sleeps on mLock
 * until jobs exist, a connection is allowed and space is not flagged low, then hands a fresh job
 * cursor to startMakingOfflineAvailable. That method expands folders into child jobs, moves
 * existing temp files into the sync folder or downloads through DownloadHandler, and records each
 * file's state through RemoteFileHelper. When space runs short, the chosen storage strategy or a
 * notification takes over, while interrupt() and the change callbacks flip the shared flags
 * inherited from AbstractServiceThread and wake the loop.
 */
package de.sydevia.smartdrive.service.thread;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.dialogs.DynamicCacheErrorDialog;
import de.sydevia.smartdrive.activity.dialogs.IncrementCacheErrorDialog;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.JobState;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.service.DownloadHandler;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread for making remote files available offline.
 */
public final class OfflineAvailableThread extends AbstractServiceThread {

    /**
     * Shared instance; getInstance replaces it once it is no longer running, so a stopped worker
     * is never handed out again.
     */
    private static volatile OfflineAvailableThread sInstance;
    private static final String LOGTAG = "OfflineAvailableThread";
    private DownloadHandler mDownloadHandler;
    /**
     * Set only by interrupt(); it lets the download-failure branch tell an interruption apart from
     * a real download error.
     */
    private volatile boolean isInterrupted = false;
    /**
     * Size of the file whose space check failed, fed to the low-space strategy and to
     * handleLowFreeSpaceProblem; set to -1 when the check passes.
     */
    private int neededFreeSpace;
    /**
     * True when external storage itself is smaller than the needed size; it makes the wait loop
     * skip the strategy for one wait, since trimming or growing the cache would not help.
     */
    private boolean storageSpaceLow = false;

    private OfflineAvailableThread(Context ctx) {
        super(ctx);
    }

    /**
     * Two callers racing here while the thread is stopped may each build an instance, and the last
     * assignment wins.
     */
    public static OfflineAvailableThread getInstance(Context ctx) {
        if (sInstance == null || !sInstance.mIsRunning) {
            sInstance = new OfflineAvailableThread(ctx);
        }

        return sInstance;
    }

    /**
     * The flags are set before notifyAll so the waiting loop in run wakes, sees mIsRunning false
     * and leaves instead of waiting again. Files still in a transient state are then reset, the
     * running download is stopped and the progress notification removed. The error notification is
     * shown only when the stop did not come from the user.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        isInterrupted = true;
        mIsRunning = false;
        synchronized (mLock) {
            mLock.notifyAll();
        }

        resetIncompleteFileStatus();
        if (mDownloadHandler != null) {
            mDownloadHandler.interruptDownload();
        }
        cancelNotification(DownloadHandler.NOTF_ID_OFF_AVAILABLE);
        if (!mIsUserCanceled) {
            SmartDriveNotificationManager.showInterruptedNotification(mCtx,
                    mCtx.getString(R.string.common_notification_error_ticker),
                    mCtx.getString(R.string.notification_download_error_msg));
        }
    }

    @Override
    public void run() {
        super.run();
        // Looper.prepare() is called before the loop; the looper is quit once mIsRunning turns
        // false, so Looper.loop() returns and this thread ends.
        Looper.prepare();
        mIsRunning = true;

        while (mIsRunning) {
            Cursor cursor = null;
            synchronized (mLock) {
                // wait until there is work to do or interrupt() stops the thread
                // (job exists && isConnectable == true && enough free space)
                while (mIsRunning && (JobManager.getJobListSizeForOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE) <= 0 || !mIsConnectable || mIsFreeSpaceLow)) {
                    try {
                        cancelNotification(DownloadHandler.NOTF_ID_OFF_AVAILABLE);
                        // Low space is handled once per wait, using the saved strategy if the user
                        // picked one, or else asking the user through a notification and a
                        // broadcast.
                        if (mIsFreeSpaceLow && !storageSpaceLow) {
                            boolean isChosen = PreferenceUtils.getBoolean("storage_strategy_chosen", false);
                            if (isChosen) {
                                executeLowFreeSpaceStrategy(neededFreeSpace);
                                // A successful strategy clears mIsFreeSpaceLow, so the continue
                                // re-tests the loop condition and falls through to work if jobs
                                // are queued.
                                if (!mIsFreeSpaceLow) {
                                    // the strategy made room: go on without waiting
                                    continue;
                                }
                            } else {
                                SmartDriveNotificationManager.cancelInterruptedNotification(mCtx);
                                showLowFreeSpaceNotification();
                            }
                        }
                        // Cleared before every wait, so the next wake-up with low space runs the
                        // strategy again.
                        storageSpaceLow = false;
                        mLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Each pass works on a fresh query; startMakingOfflineAvailable closes the cursor on
            // its own early returns, and this finally covers the remaining paths.
            try {
                // get cursor object each time again before starting, because DB data can be changed
                cursor = getCursorForOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE);
                // return value is not needed here
                startMakingOfflineAvailable(cursor);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // After a user cancel, every job still queued for this operation is dropped, so the
            // next pass waits instead of resuming them.
            if (mIsUserCanceled)
                // execute this only if user is cancelled
                JobManager.removeJobsForOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE);

            // Runs after a pass that stopped on the space check; neededFreeSpace still holds the
            // size that failed.
            if (mIsFreeSpaceLow)
                handleLowFreeSpaceProblem(neededFreeSpace);
        }
        mIsRunning = false;
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * Example: a 500 MB file with 300 MB free on external storage sets storageSpaceLow and warns
     * the user. With 800 MB free nothing happens here, and the wait loop in run handles the space
     * problem.
     */
    private void handleLowFreeSpaceProblem(long fileSize) {
        Log.d(LOGTAG, "No free space left. Executing stratregy.");
        // When external storage has less room than the file needs, growing or trimming the cache
        // cannot help, so the user is only warned.
        // Otherwise the wait loop in run applies the chosen strategy, or asks for one, once.
        if (SmartDriveUtils.getFreeSpaceOnExternalStorage() < fileSize) {
            storageSpaceLow = true;
            showLowFreeSpaceOnStorageNotification();
        }
    }

    /**
     * The broadcast with the action "LowFreeSpaceOnStorageWarning" reaches any registered
     * receiver, for example a visible screen, while the notification covers the case where none is
     * listening.
     */
    private void showLowFreeSpaceOnStorageNotification() {
        Intent intent = new Intent("LowFreeSpaceOnStorageWarning");
        mCtx.sendBroadcast(intent);
        SmartDriveNotificationManager.showLowFreeSpaceOnStorageNotification(mCtx);
    }

    /**
     * Same pattern as above with the action "FreeSpaceWarning", which asks the user to pick a
     * storage strategy.
     */
    private void showLowFreeSpaceNotification() {
        Intent intent = new Intent("FreeSpaceWarning");
        mCtx.sendBroadcast(intent);
        SmartDriveNotificationManager.showLowFreeSpaceNotification(mCtx);
    }

    /**
     * The strategies are checked in order: auto increase, dynamic, manual. Success clears the
     * low-space flag so run proceeds at once. Failure opens an error dialog and leaves the flag
     * set, so the loop waits. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
     * from a non-Activity context.
     */
    private void executeLowFreeSpaceStrategy(long fileSize) {
        if (PreferenceUtils.isStorageStrategyAutoIncrease()) {
            Log.d(LOGTAG, "current strategy is: auto increase");
            boolean result = SmartDriveUtils.increaseCacheSize(mCtx);
            if (result) {
                cancelLowFreeSpaceFlag();
            } else {
                // start error dialog
                Intent intent = new Intent(mCtx, IncrementCacheErrorDialog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtx.startActivity(intent);
            }
        } else if (PreferenceUtils.isStorageStrategyDynamic()) {
            Log.d(LOGTAG, "current strategy is: dynamic");
            // The dynamic strategy frees room by deleting the oldest cache files, up to the size
            // of the file that did not fit.
            boolean result = SmartDriveUtils.deleteOldestCacheFiles(fileSize);
            if (result) {
                cancelLowFreeSpaceFlag();
            } else {
                // start error dialog
                Intent intent = new Intent(mCtx, DynamicCacheErrorDialog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtx.startActivity(intent);
            }
        } else if (PreferenceUtils.isStorageStrategyManual()) {
            // Manual only logs, so the flag stays set and the thread waits until
            // onStorageStrategyChanged or interrupt() wakes it.
            Log.d(LOGTAG, "current strategy is: manual");
        }
    }

    /**
     * Also called from onStorageStrategyChanged, so a new strategy choice lets the wait loop try
     * again.
     */
    private void cancelLowFreeSpaceFlag() {
        mIsFreeSpaceLow = false;
        SmartDriveNotificationManager.cancelInterruptedNotification(mCtx);
    }

    /**
     * Processes jobs row by row until a stop flag trips or the rows run out. Some outcomes return
     * at once and end the pass: a dropped job, a moved temp file or a user cancel return true, and
     * a space or other error returns false. When the rows run out cleanly, the job list is queried
     * again and the method calls itself, so new child jobs get handled. The result decides whether
     * the collected folders are marked available.
     */
    private boolean startMakingOfflineAvailable(Cursor cursor) {
        List<String> parentFolders = new ArrayList<String>();
        int numFilesSynced = 0;
        int numFilesError = 0;
        boolean hasError = false;

        // The flags are re-checked before every row, so a cancel, disconnect or space problem
        // stops processing after the current job.
        while (!hasError && !mIsUserCanceled && mIsConnectable && !mIsFreeSpaceLow && cursor.moveToNext()) {
            final Job job = new Job(cursor);

            // check, if folder sub-tree must be synced:
            final RemoteFile remoteFile = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(job.getSource());

            // Folder job: create the local folder, mark the folder available and queue one job per
            // child not yet present locally, then remove the folder job itself.
            if (remoteFile.isDirectory()) {
                // create local folder
                String localPath = SmartDriveUtils.getExpectedLocalPath(remoteFile.getUri());
                File f = new File(localPath);
                if (!f.exists()) {
                    // create directories
                    boolean result = f.mkdirs();
                    if (!result)
                        Log.e(LOGTAG, "Could not create folder(s): " + localPath);
                }

                // Children are only expanded if the folder's state update succeeded. Otherwise the
                // loop moves on and the folder job stays queued.
                boolean success = RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(remoteFile.getUri(),
                        OfflineAvailableState.OFFLINE_AVAILABLE, false);
                if (success) {
                    RemoteFile[] files;
                    try {
                        // sync folder
                        files = syncFolder(remoteFile.getUri());

                        for (RemoteFile remoteFileChild : files) {
                            RemoteFile rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(remoteFileChild.getUri());
                            RemoteFileHelper.assertValidRemoteFile(rf);
                            // Example: destination "/sync/Docs" and child "a.txt" give
                            // "/sync/Docs/a.txt".
                            String destination = job.getDestination();

                            if (!rf.isDirectory()) {
                                destination = destination.concat("/" + remoteFileChild.getName());
                            } else {
                                destination = destination.concat("/" + remoteFileChild.getName());
                            }

                            File destinationFile = new File(destination);
                            // Example: a child named "../x" resolves to "/sync/x", which lacks the
                            // prefix "/sync/Docs/", so no job or state change is made for it.
                            if (!isInsideFolder(new File(job.getDestination()), destinationFile)) {
                                Log.e(LOGTAG, "Skipping child outside of destination folder: " + remoteFileChild.getName());
                                continue;
                            }
                            // A child already on disk needs no download; it is marked available
                            // with its MD5 updated.
                            if (destinationFile.exists()) {
                                Log.d(LOGTAG, "file already exits, making it synched");
                                RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(rf.getUri(),
                                        OfflineAvailableState.OFFLINE_AVAILABLE, true);
                            } else {
                                if (!destinationFile.getName().endsWith(".part"))
                                    // partial download files keep their old offline available state
                                    RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(rf.getUri(),
                                            OfflineAvailableState.PREPARE, false);
                                // The new job is not in the current cursor's snapshot; the next
                                // query of the job list picks it up.
                                addNewJobForChild(rf, destination);
                            }
                        }

                        // special case, sync empty folder:
                        parentFolders.add(job.getSource());

                        // remove parent job, when all childs have been marked for making them offline available
                        JobManager.removeJob(job);
                        // Skips the file handling below, which only applies to non-folder jobs.
                        continue;
                    } catch (SmartDriveException e) {
                        Log.e(LOGTAG, e.getMessage(), e);
                        RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(remoteFile.getUri(),
                                OfflineAvailableState.NOT_OFFLINE_AVAILABLE, false);
                    }
                }
                continue;
            }

            // check for file already exists in sync folder with same destination path (= id)
            final RemoteFile rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(job.getSource());

            // Dropping the job and returning true ends this pass; run's loop starts a new pass
            // with a fresh cursor.
            if (null == rf.getName() || null == rf.getFolder()) {
                // not all information for this job is valid yet, drop the job
                JobManager.removeJob(job);
                numFilesSynced++;
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
                return true;
            }

            // first: check for existing temp file, move it to sync folder (if possible)
            String localPathForTempRemoteFile = RemoteFileHelper.getLocalPathForTempRemoteFile(rf);
            // Two locations for the same file: where a temp copy may already exist, and where the
            // synced copy belongs.
            String localPathForSynchedRemoteFile = RemoteFileHelper.getLocalPathForSynchedRemoteFile(rf);
            File file = new File(localPathForTempRemoteFile);

            if (file.exists()) {
                // move file from temp dir to sync dir
                Log.d(LOGTAG, "moving existing temp file to sync");
                File newFile = new File(localPathForSynchedRemoteFile);
                // mkdirs() returns false when the folders already exist, so exists() is checked as
                // well before the move.
                boolean mkdirsOK = newFile.getParentFile().mkdirs();
                if (newFile.getParentFile().exists() || mkdirsOK) {
                    boolean moveSuccess = file.renameTo(newFile);
                    if (moveSuccess) {
                        RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                                OfflineAvailableState.OFFLINE_AVAILABLE, true);
                        JobManager.removeJob(job);
                        numFilesSynced++;
                        if (null != cursor && !cursor.isClosed()) {
                            cursor.close();
                        }
                        // One moved file ends the pass early, and run starts over with a fresh
                        // query.
                        return true;
                    } else {
                        Log.d(LOGTAG, "could not move existing temp file to sync");
                    }
                }
                // Reached both when the folders could not be made and when the rename failed;
                // either way the code falls through to a normal download.
                Log.e(LOGTAG, "could not create dirs for: " + newFile.getAbsolutePath());
            }


            try {
                // LOADING is a transient state, so resetIncompleteFileStatus turns it back to
                // NOT_OFFLINE_AVAILABLE if the thread is interrupted mid-download.
                RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                        OfflineAvailableState.LOADING, false);
                // no child or correct remote file: download file
                String notificationText = getNotificationText(R.string.notification_text_download, job.getName());
                // This is the notification id that interrupt() and run() cancel, so the download
                // progress notification is shared with them.
                mDownloadHandler = new DownloadHandler(mCtx, DownloadHandler.NOTF_ID_OFF_AVAILABLE, notificationText);

                // check available space and prevent download if there is not enough space
                final long availableSpace = SmartDriveUtils.getFreeUsableSpaceInSyncFolder();
                // Both the sync folder and external storage must hold the file. Example: a 10 MB
                // file with 8 MB usable in the sync folder sets the low-space flag and throws
                // NO_FREE_SPACE. The catch below returns false, and run then calls
                // handleLowFreeSpaceProblem with 10 MB.
                neededFreeSpace = rf.getFileSize();
                if (availableSpace < neededFreeSpace) {
                    mIsFreeSpaceLow = true;
                    throw new SmartDriveException(SmartDriveException.ErrorType.NO_FREE_SPACE, rf.getFileSize());
                } else if (SmartDriveUtils.getFreeSpaceOnExternalStorage() < neededFreeSpace) {
                    mIsFreeSpaceLow = true;
                    throw new SmartDriveException(SmartDriveException.ErrorType.NO_FREE_SPACE, rf.getFileSize());
                } else {
                    neededFreeSpace = -1;
                }

                // perform download for file
                final boolean success = mDownloadHandler.execute(job.getSource(), job.getDownloadToken(), job.getDestination());

                // The job is removed and the file marked available only after a successful
                // download, so a failed job stays in the queue.
                if (success) {
                    JobManager.removeJob(job);
                    RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                            OfflineAvailableState.OFFLINE_AVAILABLE, true);
                    numFilesSynced++;
                } else {
                    // A user cancel deletes the partial file and drops the job, so a later pass
                    // does not resume it.
                    if (mIsUserCanceled) {
                        // remove job and delete local incomplete file
                        removeLocalFile(job);
                        RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                                OfflineAvailableState.NOT_OFFLINE_AVAILABLE, false);
                        JobManager.removeJob(job);
                    } else if (isInterrupted || mIsUserCanceled) {
                        // thread interrupt has been requested; the file state is reset by
                        // interrupt() method.
                    } else {
                        // something went wrong, mark the file state as error and notify the user
                        RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                                OfflineAvailableState.ERROR, true);
                        // The error count is kept locally and is not returned from this method.
                        numFilesError++;
                        SmartDriveNotificationManager.showInterruptedNotification(mCtx, mCtx.getString(R.string.common_notification_error_ticker),
                                mCtx.getString(R.string.notification_download_error_msg));
                    }
                }
            } catch (SmartDriveException e) {
                // NO_FREE_SPACE returns false with mIsFreeSpaceLow already set, so run handles the
                // space problem and then waits.
                if (e.getType().equals(SmartDriveException.ErrorType.NO_FREE_SPACE)) {
                    // no free space available
                    return false;
                } else if (e.getType().equals(SmartDriveException.ErrorType.USER_CANCEL)) {
                    // download was cancelled by user
                    Log.d(LOGTAG, "user cancelled: " + job.getSource());
                    RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                            OfflineAvailableState.NOT_OFFLINE_AVAILABLE, true);
                    JobManager.removeJob(job);
                    removeLocalFile(job);
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return true;
                } else {
                    // Any other error marks the file not available, deletes the local copy and
                    // stops the whole worker through interrupt().
                    RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(job.getSource(),
                            OfflineAvailableState.NOT_OFFLINE_AVAILABLE, true);
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                    removeLocalFile(job);
                    interrupt();
                    return false;
                }
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Reached only after the cursor ran out with no stop condition.
        if (!hasError && !isInterrupted && !mIsUserCanceled && !mIsFreeSpaceLow) {
            // make sure, cursor data is still valid: reload it
            Cursor c = null;

            try {
                c = getCursorForOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE);
                // Each recursion level holds its own cursor until the deeper call returns; the
                // finally closes it on every path.
                if (c.getCount() > 0 && mIsConnectable) {
                    // call this method recursively until all jobs have been handled
                    boolean success = startMakingOfflineAvailable(c);

                    if (!c.isClosed()) {
                        c.close();
                    }

                    if (success) {
                        // so, only (!) when the whole list of jobs was processed successfully, set offline
                        // available flag for all synced directories:
                        setOfflineAvailableStateToFolders(parentFolders);
                    }
                    return success;
                } else {
                    // With no rows left, or no connection, the result is false, so
                    // setOfflineAvailableStateToFolders is not reached from this level.
                    c.close();
                    return false;
                }
            } finally {
                if (null != c && !c.isClosed())
                    c.close();
            }

        }

        return false;
    }

    /**
     * A child without a URI gets no job. Otherwise the job is queued with the current time so it
     * is processed like any other download job.
     */
    public void addNewJobForChild(RemoteFile rfReloaded, String destination) {
        final String source = rfReloaded.getUri();
        if (null != source) {
            final Job childJob = new Job();
            childJob.setDateTime(System.currentTimeMillis());
            childJob.setDestination(destination);
            childJob.setSource(source);
            childJob.setName(rfReloaded.getName());
            childJob.setOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE.getType());
            childJob.setStatus(JobState.QUEUED.getType());
            childJob.setDownloadToken(rfReloaded.getDownloadToken());
            childJob.setMimeType(rfReloaded.getMimeType());
            JobManager.addJob(childJob);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * added so "/sync/Docs2" does not match "/sync/Docs", and the folder itself is not counted as
     * inside it. An IOException counts as outside, so that child is skipped.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes whatever sits at the job's destination, which for a cancelled download is the
     * partial file.
     */
    private void removeLocalFile(Job job) {
        // remove local file
        File localFile = new File(job.getDestination());
        boolean success;
        if (localFile.exists()) {
            success = localFile.delete();

            if (!success) {
            }
        }
    }

    /**
     * Folders are marked available with MD5 update set, and only after every collected child job
     * has been queued.
     */
    private void setOfflineAvailableStateToFolders(List<String> parentFolders) {
        if (null != parentFolders && parentFolders.size() > 0) {
            for (String folder : parentFolders) {
                RemoteFileHelper.updateOffAvailableStateAndMd5ForFilePath(folder, OfflineAvailableState.OFFLINE_AVAILABLE, true);
            }
        }
    }

    /**
     * The query finds every entry left in a transient state, such as PREPARE or LOADING, and each
     * row is rewritten by its id. Any Throwable is caught and logged, so interrupt() always goes
     * on to stop the download and notifications.
     */
    private void resetIncompleteFileStatus() {
        Cursor cursor = null;
        try {
            // find all entities neither OFFLINE_AVAILABLE nor NOT_OFFLINE_AVAILABLE
            cursor = mCtx.getContentResolver().query(RemoteFileContentProvider.URI_ENTRIES,
                    RemoteFileContentProvider.ALL_COLUMNS,
                    "offavailable!=" + OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType() + " AND " +
                            "offavailable!=" + OfflineAvailableState.OFFLINE_AVAILABLE.getType(),
                    null, null);

            // now reset each found entity to NOT_OFFLINE_AVAILABLE
            while (cursor.moveToNext()) {
                final RemoteFile rf = new RemoteFile(cursor);
                final Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, rf.getId());
                rf.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType());
                mCtx.getContentResolver().update(uri, rf.asContentValues(), null, null);
            }

        } catch (Throwable e) {
            Log.w(LOGTAG, "Ignoring AssertionError due to cancelled operation: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The flag comes from isNetworkConnectionAllowed() and is read by the wait loop and the
     * per-row loop condition.
     */
    private void setConnectionFlag(String config) {
        mIsConnectable = SmartDriveUtils.isNetworkConnectionAllowed();
    }

    /**
     * The flag is set before startThread so the worker sees the new connection state when it
     * checks its wait condition.
     */
    @Override
    public void onConnectionChanged(String config) {
        // when message received, set proper flag and start thread
        setConnectionFlag(config);
        startThread();
    }

    /**
     * Clearing the flag first lets the wait condition pass once the worker is started or woken.
     */
    public void onStorageStrategyChanged() {
        cancelLowFreeSpaceFlag();
        startThread();
    }
}
