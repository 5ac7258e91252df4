package de.sydevia.smartdrive.task.command;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.state.JobState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.service.DownloadUploadService;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Copies between local and remote paths in every combination; one instance collects the conflicts
 * and prepared uploads of a copy, and a retry of it starts with no prepared uploads.
 */
public class Copy extends BaseTask {

	private static final String LOGTAG = Copy.class.getSimpleName();

	private final List<String> conflictingSources;

	private final boolean mCanceled;

	private boolean fileIOError, isForce;

	private JsonAccessStrategy mJsonAccessStrategy;

	private final Set<PreparedUpload> preparedUploads;

	public Copy(Context context) {
		super(context);
		conflictingSources = new ArrayList<String>();
		mCanceled = false;
		fileIOError = false;
		isForce = false;
		mJsonAccessStrategy = null;
		preparedUploads = new HashSet<Copy.PreparedUpload>();
	}

	/**
	 * This method copies the given source(s) to the given destination.
	 * 
	 * @param sources
	 *            array with the absolute paths of the selected files
	 * @param destination
	 *            destination folder, where the files shall be copied to
	 * @param force
	 *            this flag will control whether files should be overwritten without prior queries
	 * @return true if neither an I/O error nor a conflict occurred, false otherwise
	 */
	public boolean copyFile(PathHolder[] sources, PathHolder destination, boolean force) {
		if (sources == null) {
			throw new IllegalArgumentException("source must not be null");
		}
		if (destination == null || destination.getPath() == null) {
			throw new IllegalArgumentException("destination must not be null or empty!");
		}
		if (!destination.isFolder()) {
			throw new IllegalArgumentException("destination must be a folder for Copy");
		}
		if (mContext == null) {
			throw new IllegalStateException("context cannot be null here");
		}
		isForce = force;
		// a retry on this instance, such as the forced copy after a conflict, starts afresh
		fileIOError = false;
		preparedUploads.clear();

		final PowerManager pm = (PowerManager) SmartDriveApplication.getContext().getSystemService(Context.POWER_SERVICE);
		// Keeps the screen dimly on and the device awake for the whole copy; released in finally
		// even on error.
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DimScreen");
		try {
			wl.acquire();

			for (PathHolder sourceAbsolutePath : sources) {
				String destinationPath = destination.getPath();
				// remote
				if (sourceAbsolutePath.isRemote()) {
					// Remote sources go server-side when the destination is remote, otherwise they
					// become a download job.
					if (SmartDriveUtils.isRemoteFile(destinationPath)) {
						copyRemoteToRemote(destinationPath, sourceAbsolutePath);
					} else {
						addDownloadJob(sourceAbsolutePath, destinationPath);
					}
				}
				// local
				else if (sourceAbsolutePath.isLocal()) {
					if (SmartDriveUtils.isRemoteFile(destinationPath)) {
						final String uploadtoken = SmartDriveUtils.getUploadToken(destinationPath);
						copyLocalToRemote(destinationPath, uploadtoken, sourceAbsolutePath);
					} else {
						// both local
						copyLocalToLocal(sourceAbsolutePath, destinationPath);
					}
				} else {
					// neither remote nor local! error
					throwPathTypeError(sourceAbsolutePath);
				}
			}
		} catch (IOException e) {
			// An IO error stops the remaining sources; copies already done are kept.
			fileIOError = true;
		} finally {
			if (wl.isHeld()) {
				wl.release();
			}
		}

		if (fileIOError) {
			return false;
		} else if (conflictingSources.size() > 0) {
			return false;
		} else {

			// copy all the prepared uploads
			for (PreparedUpload pu : preparedUploads) {
				addUploadJob(pu.dest, pu.uploadToken, pu.source);
			}

			return true;
		}
	}

	private void copyLocalToLocal(PathHolder sourceAbsolutePath, String destinationPath) throws IOException {
		final String dest = SmartDriveUtils.buildDestPath(destinationPath, sourceAbsolutePath.getPath());
		// Without force an existing target is recorded as a conflict and left untouched.
		if (!isForce && SmartDriveUtils.fileExists(dest)) {
			// file exists
			conflictingSources.add(sourceAbsolutePath.getPath());
		} else if (!copyInternal(sourceAbsolutePath.getPath(), dest)) {
			// file does not exist or is forced, and its copy failed
			fileIOError = true;
		}
	}

	private void copyLocalToRemote(String destinationPath, String uploadtoken, PathHolder source) {
		if (mJsonAccessStrategy == null) {
			mJsonAccessStrategy = new JsonAccessStrategy();
		}

		boolean exists;
		final String dest = SmartDriveUtils.buildDestPath(destinationPath, source.getPath());
		try {
			exists = mJsonAccessStrategy.remoteFileExists(dest);
		} catch (SmartDriveException e) {
			Log.w(LOGTAG, "upload", e);
			SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.CP, e);
			return;
		}

		if (exists && !isForce) {
			// file exists, cannot overwrite, do nothing (handled later)
			conflictingSources.add(source.getPath());
		} else if (exists && isForce) {
			// file exists and overwriting is forced
			addUploadJob(destinationPath, uploadtoken, source);
		} else {
			prepareForUpload(destinationPath, uploadtoken, source);
		}
	}

	/**
	 * list a file for upload because no conflict arose
	 */
	private void prepareForUpload(String destinationPath, String uploadtoken, PathHolder source) {
		final PreparedUpload pu = new PreparedUpload();
		pu.dest = destinationPath;
		pu.uploadToken = uploadtoken;
		pu.source = source;
		// PreparedUpload has no equals or hashCode, so duplicate sources still produce separate
		// entries.
		preparedUploads.add(pu);
	}

	private void addUploadJob(String destinationPath, String uploadtoken, PathHolder source) {
		final Job job = new Job();
		job.setDateTime(System.currentTimeMillis());
		job.setDestination(destinationPath);
		job.setUploadToken(uploadtoken);
		job.setSource(source.getPath());
		job.setName(SmartDriveUtils.fileFromPath(source.getPath()).getName());
		job.setOperation(Operation.COPY_UPLOAD.getType());
		job.setStatus(JobState.QUEUED.getType());
		JobManager.addJob(job);

		// Each job starts the service; queued jobs are picked up by the shared job manager.
		final Intent intent = new Intent(mContext, DownloadUploadService.class);
		intent.putExtra("DownloadUploadService.Operation", Operation.COPY_UPLOAD.getType());
		mContext.startService(intent);

	}

	private void addDownloadJob(PathHolder sourceAbsolutePath, String destinationPath) {
		final String downloadtoken = SmartDriveUtils.getDownloadToken(sourceAbsolutePath.getPath());
		final String dest = SmartDriveUtils.buildDestPath(destinationPath, sourceAbsolutePath.getPath());
		if (!isForce && SmartDriveUtils.fileExists(dest)) {
			// file exists, cannot overwrite, do nothing (handled later)
			conflictingSources.add(sourceAbsolutePath.getPath());
		} else {
			// file does not exist or is forcefully overwritten; the download keeps an existing
			// file, so the old one goes first
			if (isForce) {
				new File(dest).delete();
			}
			final Job job = new Job();
			job.setDateTime(System.currentTimeMillis());
			job.setDestination(dest);
			job.setDownloadToken(downloadtoken);
			job.setSource(sourceAbsolutePath.getPath());
			job.setName(RemoteFileHelper.getRemoteFileFromPath(sourceAbsolutePath.getPath()).getName());
			job.setOperation(Operation.COPY_DOWNLOAD.getType());
			job.setStatus(JobState.QUEUED.getType());

			JobManager.addJob(job);

			final Intent intent = new Intent(mContext, DownloadUploadService.class);
			intent.putExtra("DownloadUploadService.Operation", Operation.COPY_DOWNLOAD.getType());
			mContext.startService(intent);
		}
	}

	private void copyRemoteToRemote(String destinationPath, PathHolder sourceAbsolutePath) throws IOException {
		boolean fileExistsRemote;
		if (mJsonAccessStrategy == null) {
			mJsonAccessStrategy = new JsonAccessStrategy();
		}
		try {
			final String dest = SmartDriveUtils.buildDestPath(destinationPath, sourceAbsolutePath.getPath());
			// With force the existence check is skipped and the server copy runs directly.
			if (isForce) {
				// do nothing, continue & copy
				fileExistsRemote = false;
			} else {
				fileExistsRemote = mJsonAccessStrategy.remoteFileExists(dest);
			}
			if (fileExistsRemote) {
				conflictingSources.add(sourceAbsolutePath.getPath());
			} else {
				// The folder, not the built destination path, is passed to the server copy.
				mJsonAccessStrategy.copy(sourceAbsolutePath.getPath(), destinationPath);
			}
		} catch (SmartDriveException e) {
			Log.w(LOGTAG, "remote copy", e);
			SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.CP, e);
		}
	}

	/**
	 * Copies a file or a whole folder tree locally. Returns false when an IO error, also one of a
	 * nested file, was caught and logged; only the nesting check reaches the caller as an
	 * exception.
	 */
	private boolean copyInternal(String source, String destination) throws IOException {
		boolean copied;
		final File src = SmartDriveUtils.fileFromPath(source);
		final File dest = SmartDriveUtils.fileFromPath(destination);

		// the target must not lie inside the source
		if ((dest.getAbsolutePath() + File.separator).startsWith(src.getAbsolutePath() + File.separator)) {
			throw new IOException("the target folder is the source folder subordinate");
		} else {
			copied = false;
			try {
				if (!src.isDirectory()) {
					try (final InputStream in = new FileInputStream(src);
							final OutputStream out = new FileOutputStream(dest)) {

						// Transfer bytes from in to out
						final byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
				} else {
					// If folder does not exist we will create a new folder
					if (!dest.exists() && !dest.mkdir()) {
						Log.w(LOGTAG, "mkdir() returned false --> should be true");
					}
					// Each child is copied by recursion; a child that fails is logged, the
					// others still get copied, and the folder then counts as failed.
					final String[] children = src.list();
					if (children == null) {
						throw new IOException("cannot list " + src);
					}
					boolean childrenCopied = true;
					for (int i = 0; i < children.length; i++) {
						childrenCopied &= copyInternal(new File(src, children[i]).getAbsolutePath(), new File(dest, children[i]).getAbsolutePath());
					}
					if (!childrenCopied) {
						throw new IOException("not every file of " + src + " was copied");
					}
				}
				copied = true;
			} catch (IOException exc) {
				Log.w(LOGTAG, "Exception in copy", exc);
			}
		}
		return copied;
	}

	/**
	 * Only the most recent task is kept for cancelAsyncTask.
	 */
	public void copyAsync(PathHolder[] sources, PathHolder destination, boolean force, BooleanAsyncCallback callback) {
		this.mAsyncTask = new CopyAsyncTask(destination, force, callback);
		((CopyAsyncTask) mAsyncTask).execute(sources);
	}

	private class CopyAsyncTask extends AsyncTask<PathHolder[], Void, Boolean> {

		private final BooleanAsyncCallback mCallback;

		private PathHolder mDestination = null;

		private final boolean mForce;

		public CopyAsyncTask(PathHolder destination, boolean force, BooleanAsyncCallback callback) {
			this.mCallback = callback;
			if (destination == null) {
				throw new IllegalArgumentException("destination must not be null!");
			}
			this.mDestination = destination;
			this.mForce = force;
		}

		@Override
		protected Boolean doInBackground(PathHolder[]... sources) {
			if (sources == null) {
				throw new IllegalArgumentException("Parameter must not be null!");
			}
			return copyFile(sources[0], mDestination, mForce);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mCallback != null) {
				// The conflict flag is read before the list is cleared, so the instance can be
				// reused for a retry such as a forced copy.
				if (conflictingSources.isEmpty()) {
					mCallback.returnInfo.conflict = false;
				} else {
					mCallback.returnInfo.conflict = true;
				}
				conflictingSources.clear();
				mCallback.onSuccess(result);
			}
		}
	}

	private class PreparedUpload {
		String dest;
		String uploadToken;
		PathHolder source;
	}
}
