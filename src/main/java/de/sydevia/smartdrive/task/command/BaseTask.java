/*
 * Base for file commands. It holds the context and the AsyncTask that a subclass last started, so
 * subclasses can refresh a remote folder and report a bad path type, and callers can cancel the
 * running task.
 */
package de.sydevia.smartdrive.task.command;

import android.content.Context;
import android.os.AsyncTask;

import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.task.util.PathHolder;

public abstract class BaseTask {

	protected Context mContext;
	protected AsyncTask mAsyncTask;

	/**
	 * Leaves mContext null, so refreshFolder then throws IllegalStateException.
	 */
	public BaseTask() {
		super();
	}

	public BaseTask(Context context) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null!");
		}
		this.mContext = context;
	}

	protected void refreshFolder(String parentFolder) throws SmartDriveException {
		if (mContext == null) {
			throw new IllegalStateException("context cannot be null at this point");
		}
		final RefreshFolder rd = new RefreshFolder(mContext);
		final PathHolder pathHolder = new PathHolder(parentFolder, PathHolder.PathType.FOLDER);
		rd.refreshRemoteDirectory(pathHolder, false);
	}

	protected void throwPathTypeError(PathHolder path) {
		String s = path.getPath();
		// copy at most 26 characters of the path into the message
		if (s.length() > 27) {
			try {
				s = s.substring(0, 26);
			} catch (Exception e) {
				// ignore
			}
		}
		// The message holds the shortened path and the SD card root.
		throw new IllegalArgumentException("path is invalid because neither local nor remote: " + s + "... SDROOT: " + SmartDriveConstants.SDCARD_ROOT);
	}

	public void cancelAsyncTask() {
		if (mAsyncTask != null) {
			// Passing true interrupts the running thread. Only the task last stored in mAsyncTask
			// is cancelled; before any async start, this does nothing.
			mAsyncTask.cancel(true);
		}
	}

}
