package de.sydevia.smartdrive.service.thread;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.JobContentProvider;
import de.sydevia.smartdrive.service.UploadHandler;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This thread is started after a job for upload has been added to the
 * {@link de.sydevia.smartdrive.business.JobManager}. It waits until there are jobs in the
 * JobQueue and a connection is allowed, then starts the upload.
 */
public final class UploadThread extends AbstractServiceThread {

    private UploadHandler uploadHandler;
    private volatile boolean mIsMoveRunning = false;
    private volatile boolean mIsCopyRunning = false;
    private volatile boolean isInterrupted = false;
    /**
     * Fixed for the life of the thread; it picks the job operation, the notification id and
     * whether uploaded source files are deleted.
     */
    private final boolean isMove;
    private static volatile UploadThread sInstanceMove;
    private static volatile UploadThread sInstanceCopy;
    private static final String LOGTAG = "UploadThread";
    private String currentUploadUri = "";

    /**
     * Creates a Thread that uploads all files for moveJobs and copyJobs (depends on the value of isMove)
     *
     * @param ctx    Needed to get the proper Context in the Thread
     * @param isMove defines if this Thread handles Copy- or MoveJobs
     */
    private UploadThread(Context ctx, boolean isMove) {

        super(ctx);
        this.isMove = isMove;
    }

    /**
     * Gives an Instance of UploadThread that uploads all files for moveJobs or copyJobs (depends on the value of isMove)
     *
     * @param ctx    Needed to get the proper Context in the Thread
     * @param isMove defines if this Thread handles Copy- or MoveJobs
     * @return UploadThread-Instance for MoveJobs or CopyJobs
     */
    public static UploadThread getInstance(Context ctx, boolean isMove) {

        // Move and copy uploads each keep their own instance, so both kinds can run at once; a
        // finished instance is replaced, because a thread cannot be started twice.
        if (isMove) {
            if (sInstanceMove == null || !sInstanceMove.mIsMoveRunning) {
                sInstanceMove = new UploadThread(ctx, isMove);
            }
            return sInstanceMove;
        }
        else {
            if (sInstanceCopy == null || !sInstanceCopy.mIsCopyRunning) {
                sInstanceCopy = new UploadThread(ctx, isMove);
            }
            return sInstanceCopy;
        }
    }

    private synchronized void setThreadState(final boolean isRunning) {

        if (this.isMove) {
            mIsMoveRunning = isRunning;
        }
        else {
            mIsCopyRunning = isRunning;
        }
    }

    @Override
    public void startThread() {

        if (isMove) {
            if (!mIsMoveRunning) {
                setThreadState(true);
                start();
            }
            // Waking the lock also covers a thread that is already running and waiting for jobs or
            // a network connection.
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
        else {
            if (!mIsCopyRunning) {
                setThreadState(true);
                start();
            }
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
    }

    @Override
    public void interrupt() {

        super.interrupt();
        // Clearing the running state ends the outer loop in run, and the waiting jobs for this
        // operation are removed.
        setThreadState(false);
        isInterrupted = true;
        if (uploadHandler != null) {
            uploadHandler.interruptUpload();
        }
        // remove all Jobs with this Operation
        if (isMove) {
            JobManager.removeJobsForOperation(Operation.MOVE_UPLOAD);
            cancelNotification(UploadHandler.NOTF_ID_MOVE_UPLOAD);
        }
        else {
            JobManager.removeJobsForOperation(Operation.COPY_UPLOAD);
            cancelNotification(UploadHandler.NOTF_ID_COPY_UPLOAD);
        }
        // A cancel by the user does not count as an error, so no notification is shown for it.
        if (!this.mIsUserCanceled) {
            SmartDriveNotificationManager.showInterruptedNotification(mCtx,
                mCtx.getString(R.string.common_notification_error_ticker),
                mCtx.getString(R.string.notification_upload_error_msg));
        }
    }

    @Override
    public void run() {

        super.run();
        // UploadThread needs a Looper because it uses async calls
        Looper.prepare();
        setThreadState(true);
        if (isMove) {
            while (mIsMoveRunning) {
                Cursor cursor = null;
                synchronized (mLock) {
                    // The loop waits until the network is allowed and there is at least one job;
                    // each wake-up checks both again, so a spurious notify does no harm.
                    while ((!SmartDriveUtils.isNetworkConnectionAllowed() || JobManager.getJobListSizeForOperation(Operation.MOVE_UPLOAD) <= 0)) {
                        cancelNotification(UploadHandler.NOTF_ID_MOVE_UPLOAD);
                        // wait makes that the Thread goes to sleep until notify() or notifyAll() is used
                        try {
                            mLock.wait();
                        }
                        catch (InterruptedException e) {
                            // interrupt() ends the thread
                            return;
                        }
                    }
                }
                List<String> filesDone = null;
                try {
                    cursor = getCursorForOperation(Operation.MOVE_UPLOAD);
                    filesDone = upload(cursor, R.string.notification_text_move, UploadHandler.NOTF_ID_MOVE_UPLOAD);
                }
                finally {
                    // cursor should already be closed inside the upload method
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                }
                // Source files are deleted only for moves that were not interrupted, and only
                // those whose upload succeeded.
                if (!isInterrupted) {
                    deleteFiles(filesDone);
                }
            }
        }
        else {
            while (mIsCopyRunning) {
                synchronized (mLock) {
                    while ((!SmartDriveUtils.isNetworkConnectionAllowed() || JobManager.getJobListSizeForOperation(Operation.COPY_UPLOAD) <= 0)) {
                        cancelNotification(UploadHandler.NOTF_ID_COPY_UPLOAD);
                        // wait makes that the Thread goes to sleep until notify() or notifyAll() is used
                        try {
                            mLock.wait();
                        }
                        catch (InterruptedException e) {
                            // interrupt() ends the thread
                            return;
                        }
                    }
                }
                Cursor cursor = getCursorForOperation(Operation.COPY_UPLOAD);
                upload(cursor, R.string.notification_text_copy, UploadHandler.NOTF_ID_COPY_UPLOAD);
            }
        }
        setThreadState(false);
        Looper.myLooper().quit();
        Looper.loop();
    }

    private List<String> upload(Cursor cr, int textId, int notificationId) {

        List<String> filesDone = new ArrayList<String>();
        // Jobs are handled one at a time in cursor order; a cancel or interrupt stops before the
        // next job.
        while (!mIsUserCanceled && !isInterrupted && cr.moveToNext()) {
            Job job = new Job(cr);
            // for every file upload the notification has to be updated
            String notfTextWithFileName = getNotificationText(textId, job.getName());
            uploadHandler = new UploadHandler(mCtx, notificationId, notfTextWithFileName);
            String filename = "/" + SmartDriveUtils.getFileName(job.getSource());
            // remote path of the partial file currently being uploaded
            currentUploadUri = job.getDestination() + filename + ".part";
            UploadHandler.UploadResult result = uploadHandler.execute(job.getSource(), job.getUploadToken(), job.getDestination());
            if (result != null && result == UploadHandler.UploadResult.SUCCESS) {
                // Only successful jobs leave the queue; failed ones stay for a later pass.
                deleteJob(cr);
                filesDone.add(job.getSource());
                // after a successful upload, sync with the destination to get the new content
                try {
                    syncFolder(job.getDestination());
                }
                catch (SmartDriveException e) {
                    Log.e(LOGTAG, e.getMessage(), e);
                }
            }
            else if (!this.mIsUserCanceled) { // this is no error if user canceled
                sendErrorNotification(404, mCtx.getString(R.string.notification_upload_error_msg));
            }
        }
        if (cr != null && !cr.isClosed()) {
            cr.close();
        }
        // check if new files are in the JobQueue
        if (!isInterrupted && !mIsRunning) {
            Cursor requeryCr = null;
            try {
                if (isMove) {
                    requeryCr = mCtx.getContentResolver().query(JobContentProvider.URI_JOBS,
                            JobContentProvider.ALL_COLUMNS, "operation=" + Operation.MOVE_UPLOAD.getType(), null, null);
                }
                else {
                    requeryCr = mCtx.getContentResolver().query(JobContentProvider.URI_JOBS,
                            JobContentProvider.ALL_COLUMNS, "operation=" + Operation.COPY_UPLOAD.getType(), null, null);
                }
                // If the network is not allowed, the new jobs stay queued and wait for the outer
                // loop.
                if (requeryCr.getCount() > 0 && SmartDriveUtils.isNetworkConnectionAllowed()) {
                    List<String> upload = upload(requeryCr, textId, notificationId);
                    filesDone.addAll(upload);
                }
                else {
                    requeryCr.close();
                }
            }
            finally {
                if (requeryCr != null && !requeryCr.isClosed()) {
                    requeryCr.close();
                }
            }
        }
        currentUploadUri = "";
        return filesDone;
    }

    private void deleteJob(Cursor cr) {

        Uri jobUri = ContentUris.withAppendedId(JobContentProvider.URI_JOBS,
            cr.getLong(cr.getColumnIndex("_id")));
        mCtx.getContentResolver().delete(jobUri, null, null);
    }

    @Override
    public void onConnectionChanged(String conChangeAction) {

        // Do Nothing here
    }

    public String getCurrentUploadUri() {

        return currentUploadUri;
    }

}
