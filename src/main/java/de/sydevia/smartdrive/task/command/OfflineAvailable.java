/*
 * Marks a remote file for offline use and queues a download job for it, either directly or on a
 * background task. makeOfflineAvailable checks its arguments and skips paths ending in ".part". If
 * a job for the same source already exists, it only restarts the offline-available thread.
 * Otherwise it loads the file's record from the content provider, stores the new state, notifies
 * the parent folder listing, queues a job and starts that thread. makeOfflineAvailableAsync runs
 * the same method through an AsyncTask and passes its boolean to the callback; cancelling that
 * task resets the file's state.
 */
package de.sydevia.smartdrive.task.command;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.JobState;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

public class OfflineAvailable extends BaseTask {

  private static final String LOGTAG = OfflineAvailable.class.getSimpleName();

  public OfflineAvailable(Context con) {
    super(con);
  }

  /**
   * Only source[0] is used. Returns false only when no record matches the path; every other path
   * through the method returns true, even when nothing new is queued.
   */
  public boolean makeOfflineAvailable(PathHolder source[], PathHolder destination) {
    if ((source == null) || (source.length < 1)) {
      throw new IllegalArgumentException("sources must not be null or empty");
    }
    if (!source[0].isRemote()) {
      throw new IllegalArgumentException("source must be remote");
    }
    if ((destination == null) || (destination.getPath() == null)) {
      throw new IllegalArgumentException("destination must not be null or empty!");
    }
    if (!destination.isFolder()) {
      throw new IllegalArgumentException("destination must be a folder for Offline Available");
    }
    if (!destination.isLocal()) {
      throw new IllegalArgumentException("destination must be local");
    }
    if (mContext == null) {
      throw new IllegalStateException("context cannot be null here");
    }
    String src = source[0].getPath();
    // Such paths count as success, so callers get true although no job is created.
    if (src.endsWith(".part")) {
      Log.w(LOGTAG, "skipping part file: " + src);
      return true;
    }
    // Duplicates are detected by operation and source path. The existing job is not queued twice,
    // but the thread is still started so that it gets processed.
    boolean jobAlreadyExists = JobManager.isJobAlreadyExists(Operation.DOWNLOAD_OFFLINE_AVAILABLE, src);
    if (jobAlreadyExists) {
      Log.d(LOGTAG, "This job already exists. Not adding job, but activating thread now.");
      SmartDriveUtils.startOfflineAvailableThread();
      return true;
    }
    String dest = destination.getPath();
    // The single-entry URI is built with the non-percent-replacing encoder, while the folder URI
    // below uses the percent-replacing one.
    String encodedPath = SmartDriveUtils.encodeNoPercentReplacement(src);
    Uri sourceUri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodedPath);
    RemoteFile[] remoteFiles = RemoteFileHelper.loadFiles(sourceUri);
    if (remoteFiles.length < 1) {
      Log.w(LOGTAG, "RemoteFile was expected to be not empty - might have been moved. path: " + src);
      return false;
    }
    RemoteFile rf = remoteFiles[0];
    // When several records match, nothing is written or queued, yet the thread is still started
    // and true returned.
    if (remoteFiles.length == 1) {
      // A file already in prepare or loading state is left as is, so repeated calls do not queue a
      // second job for it.
      if (!rf.isOfflineAvailableStatePrepare() && !rf.isOfflineAvailableStateLoading()) {
        // set offlineAvailable to preparing (directories directly to offline available)
        Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, rf.getId());
        if (rf.isDirectory()) {
          rf.setOfflineAvailable(OfflineAvailableState.OFFLINE_AVAILABLE.getType());
        } else {
          rf.setOfflineAvailable(OfflineAvailableState.PREPARE.getType());
        }
        ContentValues values = rf.asContentValues();
        // The state is written by row id before notifyChange, so the refreshed folder listing
        // reads the new value.
        mContext.getContentResolver().update(uri, values, null, null);
        // update View
        String parent = SmartDriveUtils.encodeWithPercentReplacement(rf.getFolder());
        Uri uriParent = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, parent);
        mContext.getContentResolver().notifyChange(uriParent, null);
        // The job carries everything the download needs: source path, destination folder, download
        // token and mime type, stamped with the current time and queued.
        Job job = new Job();
        job.setDateTime(System.currentTimeMillis());
        job.setDestination(dest);
        job.setSource(src);
        job.setName(rf.getName());
        job.setOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE.getType());
        job.setStatus(JobState.QUEUED.getType());
        job.setDownloadToken(rf.getDownloadToken());
        job.setMimeType(rf.getMimeType());
        JobManager.addJob(job);
      }
    }
    // (re)start offline available thread
    SmartDriveUtils.startOfflineAvailableThread();
    return true;
  }

  public void makeOfflineAvailableAsync(PathHolder[] source, PathHolder destination, BooleanAsyncCallback callback) {
    // The task constructor throws on a null destination, so that error is raised synchronously
    // before execute.
    OfflineAvailableAsyncTask task = new OfflineAvailableAsyncTask(destination, callback);
    task.execute(source);
  }

  private class OfflineAvailableAsyncTask extends AsyncTask<PathHolder[], Void, Boolean>
      implements DialogInterface.OnCancelListener {
    private final BooleanAsyncCallback mCallback;
    private PathHolder mDestination = null;
    private AlertDialog mLoadingDialog;
    /**
     * Set from the first source path in doInBackground. A cancel that comes before it is set
     * leaves the record untouched.
     */
    private String mCurrentFileUri = null;

    public OfflineAvailableAsyncTask(PathHolder destination, BooleanAsyncCallback callback) {
      mCallback = callback;
      if (destination == null) {
        throw new IllegalArgumentException("destination must not be null!");
      }
      mDestination = destination;
    }

    @Override
    protected Boolean doInBackground(PathHolder[]... source) {
      // execute(source) passes one array, so source[0] is that array and source[0][0] its first
      // path.
      if ((source == null)) {
        throw new IllegalArgumentException("Parameter must not be null!");
      }
      mCurrentFileUri = source[0][0].getPath();
      return makeOfflineAvailable(source[0], mDestination);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (mCallback != null) {
        // Receives false as well as true. After cancel(true), AsyncTask skips onPostExecute, so
        // the callback is not called.
        mCallback.onSuccess(result);
      }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Interrupts the background work, then marks the current file not offline-available on the
      // thread that delivered the cancel.
      cancel(true);
      if (mCurrentFileUri != null) {
        upadteOffAvailableForRemoteFile(mCurrentFileUri, OfflineAvailableState.NOT_OFFLINE_AVAILABLE);
      }
    }

    /**
     * Finds the record by path, sets the state and updates it by row id; returns true when at
     * least one row changed.
     */
    private boolean upadteOffAvailableForRemoteFile(String remoteFilePath, OfflineAvailableState state) {
      RemoteFile file = RemoteFileHelper.getRemoteFileFromPath(remoteFilePath);
      Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, file.getId());
      file.setOfflineAvailable(state.getType());
      return mContext.getContentResolver().update(uri, file.asContentValues(), null, null) > 0;
    }
  }
}
