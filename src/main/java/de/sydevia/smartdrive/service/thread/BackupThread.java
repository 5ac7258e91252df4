/*
 * Runs one pass of the automatic backup on its own thread. It reads the queued backup jobs from
 * the job table, creates any missing remote folders, uploads each file under the server's device
 * backup folder, and then schedules the next run through BackupReceiver alarms and saved
 * preferences. getInstance hands out a shared instance and replaces it once the old one has
 * stopped running. startThread checks the connection type allowed in preferences before the thread
 * starts, or asks the user through a dialog. Success stores the next daily or weekly time; a lost
 * connection retries after a minute; other failures step through the configured retry delays or
 * fall back to the regular period.
 */
package de.sydevia.smartdrive.service.thread;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.BackupConnectionDialog;
import de.sydevia.smartdrive.activity.dialogs.BackupRetryDialog;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.service.BackupReceiver;
import de.sydevia.smartdrive.service.UploadHandler;
import de.sydevia.smartdrive.utils.BackupUtils;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

/**
 * Only one instance is reachable through sInstance; the private constructor forces callers through
 * getInstance.
 */
public final class BackupThread extends AbstractServiceThread {

    private static final String LOGTAG = BackupThread.class.getSimpleName();

    /**
     * Kept as a field so interrupt can stop the upload that is in progress on the backup thread.
     */
    private UploadHandler mUploadHandler;
    private static BackupThread sInstance;
    /**
     * Overwritten on every getInstance call, even on a running instance, and read only when
     * startThread runs.
     */
    private boolean mStartBackupImmediately;
    //uri of the backup log entry
    private Uri mUriBackupHistory = null;

    private BackupThread(final Context ctx) {
        super(ctx);
    }

    /**
     * A running instance is returned as it is; a finished or never-created one is replaced,
     * because a Thread object cannot be started twice.
     */
    public static BackupThread getInstance(final Context ctx, final boolean startImmediately) {
        if (sInstance == null || !sInstance.mIsRunning) {
            sInstance = new BackupThread(ctx);
        }
        sInstance.mStartBackupImmediately = startImmediately;

        return sInstance;
    }

    @Override
    public void startThread() {
        // Replaces the base startThread, so the connection check below decides whether the thread
        // starts at all.
        start(mStartBackupImmediately);
    }

    /**
     * Starts the BackupThread.
     * Launches a Dialog to ask user what should happen if the current connection is not the one
     * which is specified in settings.
     *
     * @param startImmediately true if user decides to start anyway, otherwise false
     */
    private void start(final boolean startImmediately) {
        // When nothing is stored, the allowed type defaults to WLAN; contains() below lets one
        // stored value cover several current connection types.
        final String connectionType =
                PreferenceUtils.getString(
                        "backupConnection",
                        "WLAN");

        final String currentConnectionType = SmartDriveUtils.getCurrentConnectionType(mCtx);

        // Without any connection nothing starts and no dialog is shown, so the backup waits for
        // the next trigger.
        if (currentConnectionType == null) {
            Log.w(LOGTAG, "No internet connection found!");
        } else if (connectionType.contains(currentConnectionType) || startImmediately) {
            // The mIsRunning guard keeps a second call from starting the same Thread again, which
            // would throw IllegalThreadStateException.
            if (!mIsRunning) {
                mIsRunning = true;
                start();
            }
        } else {
            // start dialog
            final Intent dialog = new Intent(mCtx, BackupConnectionDialog.class);
            // NEW_TASK is needed because the dialog is started from a service context rather than
            // from an activity.
            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCtx.startActivity(dialog);
        }
    }

    @Override
    public void run() {
        // The base run lowers this thread to background priority before any work starts.
        super.run();
        // required for handling asynch tasks
        Looper.prepare();

        mIsRunning = true;

        // A lookup id of 0 means the local store has no entry for the path, so the root backup
        // folder and then the device folder are created before any upload.
        if (RemoteFileHelper.getRemoteFileFromPath(
                "./Backup").getId() == 0) {
            createFolder("./Backup");
        }

        if (RemoteFileHelper.getRemoteFileFromPath(
                SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER).getId() == 0) {
            createFolder(SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER);
        }

        UploadHandler.UploadResult result = null;

        //check if there is a connection of backup is not allowed by the selected option in prefs
        boolean connectionError = false;

        //Log that backup has now started
        mUriBackupHistory = SmartDriveUtils.startLogBackupHistory();

        Cursor cursor = null;
        UploadHandler.UploadResult tmpRes = null;
        try {
            cursor = getCursorForOperation(Operation.UPLOAD_BACKUP);
            // A user cancel or a connection error ends the loop after the current job; the
            // remaining rows stay queued.
            while (cursor.moveToNext() && !mIsUserCanceled && !connectionError) {
                // When auto backup or auto refresh is switched off, each row is read but left
                // untouched, so those jobs stay in the table.
                if (BackupUtils.isAutoBackupEnabled() && SmartDriveUtils.isAutoRefreshEnabled()) {
                    final Job job = new Job(cursor);

                    final File parentJobFolder = new File(job.getSource()).getParentFile();

                    // The SD card root is cut from the job's local folder and the device backup
                    // folder is put in front. For a source at root/DCIM/a.jpg this gives the
                    // device folder followed by /DCIM.
                    final String remoteParentPath = SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER
                            + parentJobFolder.getPath().replace(SmartDriveConstants.SDCARD_ROOT, "");

                    // Remote folders are only created for a local parent that really is a
                    // directory and whose mirror is not yet known in the local store.
                    if (parentJobFolder.isDirectory()
                            && RemoteFileHelper.getRemoteFileFromPath(remoteParentPath).getId() == 0) {
                            createBackupFolders(parentJobFolder);
                    }

                    final String notificationText =
                            getNotificationText(R.string.notification_text_backup, job.getName());

                    final String remotePath = SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER
                            + new File(job.getSource()).getParent().replace(SmartDriveConstants.SDCARD_ROOT, "");
                    final String uploadToken = SmartDriveUtils.getUploadToken(remotePath);

                    final File localFile = SmartDriveUtils.fileFromPath(job.getSource());

                    // A job whose local file has gone is dropped from the queue instead of being
                    // uploaded.
                    if (!localFile.exists()) {
                        JobManager.removeJob(job);
                    } else {
                        mUploadHandler = new UploadHandler(
                                mCtx,
                                UploadHandler.NOTF_ID_BACKUP,
                                notificationText);

                        // Any exception from the upload is treated as a connection error. This
                        // ends the loop and leads to the one-minute retry below.
                        try {
                            tmpRes = mUploadHandler.execute(job.getSource(), uploadToken, remotePath);
                        } catch (Exception e) {
                            tmpRes = UploadHandler.UploadResult.CONNECTION_ERROR;
                        }

                        // Only a connection error stops the loop. Cancelled and failed uploads are
                        // recorded, the remaining jobs still run, and a later success does not
                        // clear result, so one failed file sends the whole pass down the failure
                        // path.
                        if (tmpRes == UploadHandler.UploadResult.CONNECTION_ERROR) {
                            connectionError = true;
                            result = tmpRes;
                        } else if (tmpRes == UploadHandler.UploadResult.CANCELD) {
                            result = tmpRes;
                        } else if (tmpRes == UploadHandler.UploadResult.FAILURE) {
                            result = tmpRes;
                        }
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // backup finished for this time; a cancel leaves it unfinished
        if (result == null && !connectionError && !mIsUserCanceled) {
            // The next run is one day away only if the stored period equals the daily setting. Any
            // other value, including the weekly default used when nothing is stored, gives one
            // week.
            final String updatePeriod = PreferenceUtils.getString(
                    "backupPeriod",
                    mCtx.getString(R.string.settings_backup_period_weekly));

            Long nextBackupTime = 0L;

            if (mCtx.getString(R.string.settings_backup_period_daily).equals(updatePeriod)) {
                nextBackupTime = System.currentTimeMillis() + SmartDriveConstants.DAY_IN_MS;
            } else {
                nextBackupTime = System.currentTimeMillis() + SmartDriveConstants.WEEK_IN_MS;
            }

            BackupReceiver.createBackupAlarm(mCtx, nextBackupTime);
            PreferenceUtils.saveLong("nextbackupdate", nextBackupTime);
            // lastbackupdate gets the real finish time here; the failure paths store
            // LAST_BACKUP_TIME_FAILED_CODE instead.
            PreferenceUtils.saveLong("lastbackupdate", System.currentTimeMillis());
            // -1 is also the value setBackupRetryAlarm stores once its retries run out.
            PreferenceUtils.saveInt("backup_retry", -1);

            //close the backupHistory entry
            if (mUriBackupHistory != null) {
                SmartDriveUtils.finishLogBackupHistory(mUriBackupHistory);
            }
        } else {
            // A connection error always retries after a minute. A user cancel reaches none of
            // these branches, so nothing is rescheduled here. Other failures take the next retry
            // step in retry mode, and otherwise show the retry dialog and reschedule at the
            // regular period.
            if (connectionError) {
                setBackupRetryAlarmNow();
            } else if (!mIsUserCanceled && BackupUtils.isInRetryMode()) {
                setBackupRetryAlarm();
            } else if (!mIsUserCanceled) {
                startBackupRetryDialog();
                setBackupTimeToFailureAndSetAlarm();
            }
        }

        cancelNotification(UploadHandler.NOTF_ID_BACKUP);

        // Clearing the flag lets getInstance build a fresh instance and lets start() launch it
        // again.
        mIsRunning = false;

        // required for handling asynch tasks; the looper is quit, so the thread ends
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * Interrupts the current BackupThread. Cancel the current notification. Reset eventually
     * scheduled backup date to be in failed
     */
    @Override
    public void interrupt() {
        // Interrupts also arrive through cancelOperation, which sets mIsUserCanceled first. A user
        // cancel therefore only moves the schedule to the failure time, and the retry alarm or
        // dialog below are skipped.
        super.interrupt();
        mIsRunning = false;
        if (mUploadHandler != null) {
        mUploadHandler.interruptUpload();
        }
        cancelNotification(UploadHandler.NOTF_ID_BACKUP);
        // This stores a failure time one period ahead, which the retry alarm below then replaces
        // with the shorter retry time in retry mode.
        setBackupTimeToFailureAndSetAlarm();

        if (!mIsUserCanceled && BackupUtils.isInRetryMode()) {
            setBackupRetryAlarm();
        } else if (!mIsUserCanceled) {
            startBackupRetryDialog();
        }
    }

    private void setBackupRetryAlarmNow() {
        // this will start the backup alarm with a short delay
        final long delay = 60000L;
        // The retry comes one minute after the connection error, whatever the retry level is.
        final long nextBackupTime =  System.currentTimeMillis() + delay;
        setBackupAlarm(nextBackupTime);
    }

    private void setBackupRetryAlarm() {

        // The retry level indexes the resource array of delays in seconds. With level 1 the second
        // entry is used and 2 is stored as the next level.
        final int retryLvl = BackupUtils.getRetryLevel();

        final int[] retryTimesInSec = mCtx.getResources().
                getIntArray(R.array.backup_retries_in_seconds);

        // Once the level reaches the array length the retries are used up. The level goes back to
        // -1 and the backup falls back to the regular period with a retry dialog.
        if (retryLvl < retryTimesInSec.length) {

            final long nextBackupTime = System.currentTimeMillis() +
                    retryTimesInSec[retryLvl] * SmartDriveConstants.SECOND_IN_MS;

            PreferenceUtils.saveLong("nextbackupdate", nextBackupTime);
            PreferenceUtils.saveInt("backup_retry", retryLvl + 1);
            PreferenceUtils.saveLong("lastbackupdate",
                    PreferenceUtils.LAST_BACKUP_TIME_FAILED_CODE);

            setBackupAlarm(nextBackupTime);

        } else {
            // no valid retry so we reset the retry level
            PreferenceUtils.saveInt("backup_retry", -1);
            PreferenceUtils.saveLong("lastbackupdate",
                    PreferenceUtils.LAST_BACKUP_TIME_FAILED_CODE);
            setBackupTimeToFailureAndSetAlarm();
            startBackupRetryDialog();
        }
    }

    /**
     * Computes the same daily or weekly next time as a successful run, but marks the last backup
     * as failed; the retry level is left as it is.
     */
    private long setBackupTimeToFailure() {
        final String updatePeriod = PreferenceUtils.getString(
                "backupPeriod",
                mCtx.getString(R.string.settings_backup_period_weekly));

        Long nextBackupTime = 0L;

        if (mCtx.getString(R.string.settings_backup_period_daily).equals(updatePeriod)) {
            nextBackupTime = System.currentTimeMillis() + SmartDriveConstants.DAY_IN_MS;
        } else {
            nextBackupTime = System.currentTimeMillis() + SmartDriveConstants.WEEK_IN_MS;
        }
        PreferenceUtils.saveLong("nextbackupdate", nextBackupTime);
        PreferenceUtils.saveLong("lastbackupdate",
                PreferenceUtils.LAST_BACKUP_TIME_FAILED_CODE);
        return nextBackupTime;
    }

    private void startBackupRetryDialog() {
        // start dialog
        final Intent dialog = new Intent(mCtx, BackupRetryDialog.class);
        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mCtx.startActivity(dialog);
    }

    private void setBackupTimeToFailureAndSetAlarm() {
        final long nextBackupTime = setBackupTimeToFailure();
        setBackupAlarm(nextBackupTime);
    }

    /**
     * The existing alarm is cancelled before the new one is created, so the schedule follows the
     * newest time.
     */
    private void setBackupAlarm(final long nextBackupTime) {
        // delete receiver
        BackupReceiver.cancelBackupAlarm(mCtx);
        // create receiver again
        BackupReceiver.createBackupAlarm(mCtx, nextBackupTime);
    }

    /**
     * Walks up from the given file first, so remote folders are created from the top down. Each
     * level then syncs its parent listing into the local store, so the next level's id lookup can
     * see the folder just created.
     */
    private void createBackupFolders(final File source) {

        if (source == null)
        {
            return;
        }

        // A plain file creates nothing itself; only its parent folders are handled.
        if (!source.isDirectory()) {
                createBackupFolders(source.getParentFile());

        } else if(!source.getPath().equals(SmartDriveConstants.SDCARD_ROOT)) {
            createBackupFolders(source.getParentFile());
            final String remotePath = SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER
                    + source.getPath().replace(SmartDriveConstants.SDCARD_ROOT, "");

            RemoteFile rf = RemoteFileHelper.getRemoteFileFromPath(remotePath);

            if (rf.getId() == 0) {

                // The folder is created only when the server reports no name or answers not found.
                // Any other server error leaves it uncreated.
                boolean result = false;

                try {
                    // this is a quick test to verify that the folder does realy
                    // not exists
                    final JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
                    final String response = jsonAccessStrategy.getPropertyFromPath(
                            remotePath, "name");

                    // no name, not exists...
                    if (response == null) {
                        result = true;
                    } else {
                        // if there is a name, the folder should exist
                        result = false;
                    }
                } catch (final SmartDriveException e) {
                    if (e.getType() == SmartDriveException.ErrorType.HTTP_NOT_FOUND) {
                        result = true;
                    }
                }

                if (result) {
                    createFolder(remotePath);
                }
            }
        }

        // After a top-level folder the device backup folder is synced; deeper folders sync their
        // own mirrored parent path. A sync error just ends this level quietly.
        if (SmartDriveConstants.SDCARD_ROOT.equals(source.getParentFile().getAbsolutePath())) {
            try {
                syncFolder(SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER);
            } catch (SmartDriveException e) {
                return;
            }
        } else {
            final String path = SmartDriveConstants.SMARTDRIVE_BACKUP_DEVICE_FOLDER
                    + source.getParent().replace(SmartDriveConstants.SDCARD_ROOT, "");
            try {
                syncFolder(path);
            } catch (SmartDriveException e) {
                return;
            }
        }

    }

    /**
     * The mimeType probe only detects whether the path exists. Only a not-found answer leads to
     * mkdir; other probe errors skip creation, but the parent is still synced.
     */
    private void createFolder(final String path) {
        try {
            final JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
            try {
                jsonAccessStrategy.getPropertyFromPath(path, "mimeType");
            } catch (final SmartDriveException e) {
                if (e.getType() == SmartDriveException.ErrorType.HTTP_NOT_FOUND) {
                    jsonAccessStrategy.mkdir(path, false);
                }
            }
            // Syncing the parent writes the new folder into the local store, which the getId() ==
            // 0 checks in run rely on.
            syncFolder(SmartDriveUtils.getParent(path));
        } catch (final SmartDriveException e) {
            Log.e(LOGTAG, e.getType().toString(), e);
        }
    }

    @Override
    public void onConnectionChanged(final String connectionType) {
        // do nothing. user will be asked before uploading
    }
}
