/*
 * Runs queued import jobs on one background thread, uploading each job's source to its
 * destination. getInstance keeps a single instance and replaces it once it is no longer running.
 * run waits on mLock until import jobs are queued, then importCopy uploads each row, syncs the
 * destination folder after a successful upload and re-queries recursively while jobs remain.
 * interrupt stops the current upload, removes the queued import jobs and ends the loop.
 */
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

public final class ImportThread extends AbstractServiceThread {

	private static final String LOGTAG = "ImportOrCopyThread";
	
	/**
	 * Stops the importCopy loop and its recursion once interrupt runs.
	 */
	private volatile boolean mIsInterrupted = false;
	
	/**
	 * Kept so interrupt can stop the upload in progress.
	 */
	private UploadHandler mUploadHandler;

	private static volatile ImportThread sInstance;
	
	private ImportThread(Context ctx) {
		super(ctx);	
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see de.sydevia.smartdrive.service.thread.AbstractServiceThread#
	 * onConnectionChanged(java.lang.String)
	 */
	@Override
	public void onConnectionChanged(String configType) {
	}
		
	public static ImportThread getInstance(Context ctx) {
		// A finished Thread cannot be started again, so a new instance replaces one that is not
		// running.
		if (sInstance == null || !sInstance.mIsRunning) {
			sInstance = new ImportThread(ctx);
		}
		return sInstance;
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		
		mIsInterrupted = true;
		// Ends the loop in run after the current batch returns.
		mIsRunning = false;
		
		if (mUploadHandler != null) {
			mUploadHandler.interruptUpload();
		}
		
		// delete jobs of this thread
		JobManager.removeJobsForOperation(Operation.IMPORT);
				
		cancelNotification(UploadHandler.NOTF_ID_IMPORT);
			
		if (!mIsUserCanceled) {
			SmartDriveNotificationManager.showInterruptedNotification(mCtx,
					mCtx.getString(R.string.common_notification_error_ticker),
					mCtx.getString(R.string.notification_upload_error_msg));
		}
	}

	@Override
	public void run() {
		Cursor cr;
		super.run();
		Looper.prepare();
		
		mIsRunning = true;
		while (mIsRunning) {
			cr = null;
			synchronized (mLock) {
				// Unlike downloads, imports wait only for queued jobs, not for network permission;
				// interrupt() ends the thread.
				while (JobManager.getJobListSizeForOperation(Operation.IMPORT) <= 0) {
					cancelNotification(UploadHandler.NOTF_ID_IMPORT);
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						// An interrupted wait makes run return at once, skipping the notification
						// cancel and looper quit below.
						return;
					}
				}
			}
			try {
				cr = getCursorForOperation(Operation.IMPORT);
				importCopy(cr);
			} finally {
				if (cr != null && !cr.isClosed()) {
					cr.close();
				}
			}
		}
		
		cancelNotification(UploadHandler.NOTF_ID_IMPORT);
		
		mIsRunning = false;

		// Quitting before loop() makes loop() return right away, so run ends.
		Looper.myLooper().quit();
		Looper.loop();
	}
	
	/**
	 * Each call closes the cursor it is given before any recursive call, which opens and closes
	 * its own cursor.
	 */
	private void importCopy(Cursor cr) {
		while (true) {
			// Sets the exit condition for the loop: an interrupt or cancel stops the batch
			if (mIsInterrupted || mIsUserCanceled || !cr.moveToNext()) break;
			
			Job job = new Job(cr);
			
			// delete the job
			Uri deleteUri = ContentUris.withAppendedId(JobContentProvider.URI_JOBS, cr.getLong(cr.getColumnIndex("_id")));
			// The row is deleted before the upload, so a failed or interrupted upload is not tried
			// again on the next pass.
			mCtx.getContentResolver().delete(deleteUri, null, null);
			
			String notfTextWithFileName = getNotificationText(R.string.notification_text_upload, job.getName());
			
			mUploadHandler = new UploadHandler(mCtx, UploadHandler.NOTF_ID_IMPORT, notfTextWithFileName);
			
			UploadHandler.UploadResult result = mUploadHandler.execute(job.getSource(), job.getUploadToken(), job.getDestination());
						
			// A null result counts as a failure; a sync error after a successful upload is only
			// logged.
			if(result != null && result == UploadHandler.UploadResult.SUCCESS) {
				try {
					syncFolder(job.getDestination());
				} catch (SmartDriveException e) {
					Log.e(LOGTAG, e.getMessage(), e);
				}
			} else {
				if (!mIsUserCanceled) {
					sendErrorNotification(404, mCtx.getString(R.string.notification_upload_error_msg));
				}
			}
		}

		if (!cr.isClosed()) {
			cr.close();
		}
		
		if(!mIsInterrupted && !mIsUserCanceled) {
			// Re-querying picks up imports queued while this pass ran.
			cr = mCtx.getContentResolver().query(JobContentProvider.URI_JOBS, JobContentProvider.ALL_COLUMNS, "operation=" + Operation.IMPORT.getType(), null, null);
			
			// Recurse while there are jobs left in the queue.
			if (cr.getCount() > 0) {
				importCopy(cr);
			} else {
				cr.close();
			}
		}
	}
}
