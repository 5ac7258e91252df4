/*
 * Runs queued download jobs on a background thread, with one instance for copy downloads and one
 * for move downloads, each kept in a static field. getInstance reuses the stored instance only
 * while it is running, and startThread starts it if needed and then notifies mLock. run waits on
 * that lock until network use is allowed and jobs of its operation are queued, then hands a cursor
 * of those jobs to download. download processes every row and re-queries recursively while jobs
 * remain. For moves, run then deletes the sources of the finished jobs; interrupt clears the
 * running state and removes the queued jobs for the operation.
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
import de.sydevia.smartdrive.service.DownloadHandler;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DownloadThread extends AbstractServiceThread {

	private static final String LOGTAG = DownloadThread.class.getSimpleName();

	/**
	 * Only one of these two flags is used, chosen by isMove; they are volatile so getInstance,
	 * called from other threads, sees whether the thread is still running.
	 */
	private volatile boolean mIsCopyRunning = false;
	private volatile boolean mIsMoveRunning = false;
	/**
	 * Set by interrupt; it stops download from re-querying and keeps run from deleting move
	 * sources after an aborted pass.
	 */
	private volatile boolean isInterrupted = false;
	private final boolean isMove;
	/**
	 * Holds the handler of the job being transferred so interrupt can stop that transfer.
	 */
	private DownloadHandler downloadHandler;

	private static volatile DownloadThread sInstanceCopy;
	private static volatile DownloadThread sInstanceMove;

	private DownloadThread(Context ctx, boolean move) {
		super(ctx);
		
		isMove = move;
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

	/**
	 * A Java Thread can be started only once, so when the stored instance is absent or no longer
	 * running, a new object replaces it instead of restarting the old one.
	 */
	public static DownloadThread getInstance(Context ctx, boolean move) {
		DownloadThread threadInstance;
		
		if (move) {
			if (sInstanceMove == null || !sInstanceMove.mIsMoveRunning) {
				sInstanceMove = new DownloadThread(ctx, move);
			}
			threadInstance = sInstanceMove;
		} else {
			if (sInstanceCopy == null || !sInstanceCopy.mIsCopyRunning) {
				sInstanceCopy = new DownloadThread(ctx, move);
			}
			threadInstance = sInstanceCopy;
		}
		
		return threadInstance;
	}

	@Override
	public void startThread() {
		if (isMove) {
			if (!mIsMoveRunning) {
				// The flag is set before start() so a second startThread or getInstance call sees
				// a running thread and does not call start() again.
				setThreadState(true);
				start(); // call run!
			}
			synchronized (mLock) {
				// The notify is sent even when the thread is already running, which wakes its wait
				// loop to recheck network permission and queue size for newly added jobs.
				mLock.notifyAll(); // start or restart download
			}
		} else {
			if (!mIsCopyRunning) {
				setThreadState(true);
				start(); // call run!
			}
			synchronized (mLock) {
				mLock.notifyAll(); // start or restart download
			}
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();

		// Clearing the running flag ends the loop in run once the current pass returns.
		setThreadState(false);
		isInterrupted = true; // set local field

		if (downloadHandler != null) {
			downloadHandler.interruptDownload();
		}

		if (isMove) {
			// delete jobs of this thread
			JobManager.removeJobsForOperation(Operation.MOVE_DOWNLOAD);
			// cancel running notification
			cancelNotification(DownloadHandler.NOTF_ID_MOVE_DOWNLOAD);
		} else {
			// delete jobs of this thread
			JobManager.removeJobsForOperation(Operation.COPY_DOWNLOAD);
			// cancel running notification
			cancelNotification(DownloadHandler.NOTF_ID_COPY_DOWNLOAD);
		}

		// No error notification is shown when the user cancelled.
		if (!mIsUserCanceled) {
			SmartDriveNotificationManager.showInterruptedNotification(mCtx,
					mCtx.getString(R.string.common_notification_error_ticker),
					mCtx.getString(R.string.notification_download_error_msg));
		}
	}

	@SuppressWarnings("null")
	@Override
	public void run() {
		Cursor cr;
		super.run();
		// Gives this thread a Looper, which is quit at the end of run.
		Looper.prepare();

		setThreadState(true);

		if (isMove) {
			while (mIsMoveRunning) {
				cr = null;
				synchronized (mLock) {
					// Sleeps while the network is not allowed or no jobs are queued; startThread()
					// is the notifier that rechecks both conditions, and interrupt() ends the thread.
					while (!SmartDriveUtils.isNetworkConnectionAllowed() || JobManager.getJobListSizeForOperation(Operation.MOVE_DOWNLOAD) <= 0) {
						cancelNotification(DownloadHandler.NOTF_ID_MOVE_DOWNLOAD);
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							// If the wait is interrupted, run returns at once and skips the state
							// reset and looper quit at its end.
							return;
						}
					}
				}
				// Stays null if download throws; the finally block still closes the cursor.
				List<String> filesDone = null;
				try {
					cr = getCursorForOperation(Operation.MOVE_DOWNLOAD);
					filesDone = download(cr, R.string.notification_text_move, DownloadHandler.NOTF_ID_MOVE_DOWNLOAD);
				} finally {
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
				}
				// Source files are deleted only when the pass was not interrupted, so a move whose
				// download was aborted keeps its sources.
				if (!isInterrupted) {
					deleteFiles(filesDone);
					
					if (filesDone.size() > 0) {
						for (String destination : filesDone) {
							// Each finished source also has its expected local path removed.
							String expectedPath = SmartDriveUtils.getExpectedLocalPath(destination);
							SmartDriveUtils.deleteFileOrFolder(expectedPath);
						}
					}
				}
			}
		} else {
			while (mIsCopyRunning) {
				cr = null;
				synchronized (mLock) {
					while (!SmartDriveUtils.isNetworkConnectionAllowed() || JobManager.getJobListSizeForOperation(Operation.COPY_DOWNLOAD) <= 0) {
						cancelNotification(DownloadHandler.NOTF_ID_COPY_DOWNLOAD);
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				try {
					cr = getCursorForOperation(Operation.COPY_DOWNLOAD);
					download(cr, R.string.notification_text_copy, DownloadHandler.NOTF_ID_COPY_DOWNLOAD);
				} finally {
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
				}
			}
		}

		// Reached only after the running flag is cleared; the looper is quit, so the thread ends.
		setThreadState(false);

		// Quitting before loop() makes loop() return right away, so run ends.
		Looper.myLooper().quit();
		Looper.loop();
	}

	/**
	 * Synchronized so callers on different threads see the flag change in order.
	 */
	private synchronized void setThreadState(boolean active) {
		if (isMove) {
			mIsMoveRunning = active;
		} else {
			mIsCopyRunning = active;
		}
	}

	/**
	 * Returns the source paths of every job that succeeded, including those from recursive passes.
	 * Example: three rows with two successes give two paths; if the re-query then finds one more
	 * queued job that succeeds, the result holds three.
	 */
	private List<String> download(Cursor cr, int notificationText, int notificationId) {
		boolean connectionChangedFlag = false;

		List<String> filesDone = new ArrayList<String>();

		int errors = 0;
		int successful = 0;

		outer: while (true) {
			// Sets the exit condition for the loop
			if (connectionChangedFlag || mIsUserCanceled || !cr.moveToNext()) {
				break;
			}

			Job job = new Job(cr);

			String notfTextWithFileName = getNotificationText(notificationText, job.getName());

			try {
				downloadHandler = new DownloadHandler(mCtx, notificationId, notfTextWithFileName);
				// A job row is deleted on success and on failure, so a failing job is not tried
				// again by each recursive pass; on failure the partial destination file is removed.
				if (downloadHandler.execute(job.getSource(), job.getDownloadToken(), job.getDestination()) == true) {
					// deleteJob reads the _id of the current row, so it must run before the cursor
					// moves on.
					deleteJob(cr);
					filesDone.add(job.getSource());
					SmartDriveUtils.notifyNewFile(job.getDestination());
					successful++;
				} else {
					errors++;
					deleteJob(cr);

					deleteLocalFile(job.getDestination());
					SmartDriveUtils.notifyRemovedFile(job.getDestination());

					if (!mIsUserCanceled) {
						SmartDriveNotificationManager.showInterruptedNotification(mCtx,
								mCtx.getString(R.string.common_notification_error_ticker),
								mCtx.getString(R.string.notification_download_error_msg));
					}
				}
			} catch (SmartDriveException e) {
				// The cursor is closed here, so the isClosed check after the loop avoids a second
				// close.
				cr.close();
				connectionChangedFlag = true;

				deleteLocalFile(job.getDestination());
				SmartDriveUtils.notifyRemovedFile(job.getDestination());

                // interrupt() clears the running flag and removes the remaining queued jobs of
                // this operation, so run ends after this pass.
                interrupt();
				break outer;
			}
		}

		if (!cr.isClosed()) {
			cr.close();
		}

		// Re-querying picks up jobs queued while this pass ran.
		if (!connectionChangedFlag && !isInterrupted && !mIsUserCanceled) {
			Cursor cursor;
			if (isMove) {
				cursor = mCtx.getContentResolver().query(JobContentProvider.URI_JOBS,
						JobContentProvider.ALL_COLUMNS, "operation=" + Operation.MOVE_DOWNLOAD.getType(), null, null);
			} else {
				cursor = mCtx.getContentResolver().query(JobContentProvider.URI_JOBS,
						JobContentProvider.ALL_COLUMNS, "operation=" + Operation.COPY_DOWNLOAD.getType(), null, null);
			}
			// Recurse while there are jobs left in the queue.
			if (cursor.getCount() > 0 && SmartDriveUtils.isNetworkConnectionAllowed()) {
				List<String> download = download(cursor, notificationText,
						notificationId);
				filesDone.addAll(download);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return filesDone;
	}

	/**
	 * Deletes the job row by appending its _id to the jobs URI, for example id 42 becomes
	 * URI_JOBS/42.
	 */
	public void deleteJob(Cursor cr) {
		Uri deleteUri = ContentUris.withAppendedId(
				JobContentProvider.URI_JOBS,
				cr.getLong(cr
						.getColumnIndex("_id")));
		mCtx.getContentResolver().delete(deleteUri, null,
				null);
	}
	
	/**
	 * A missing file is skipped, and a failed delete is only logged.
	 */
	private void deleteLocalFile(String filename) {
		File localFile = new File(filename);

		if (localFile.exists()) {
			boolean deletedFile = localFile.delete();
			if (!deletedFile) {
				Log.w(LOGTAG, "File not deleted!");
			}
		}
	}
}
