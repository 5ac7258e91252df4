/*
 * Makes sure a local copy of a file exists so it can be opened, downloading remote files when
 * needed. openFile first requires an intent that some app can handle. For a remote path with one
 * matching record it may reuse a complete copy in the sync location, move a complete temp copy
 * there, or reuse the temp copy, depending on the sync-on-open preference. Failing that, it
 * downloads through JsonAccessStrategy and records the resulting offline state. openAsync runs
 * openFile in OpenAsyncTask, which fills the shared progress-callback field, shows a progress
 * dialog on the first update and can cancel the download. The strategy object is created lazily
 * and kept in a field so that cancel can reach the running download.
 */
package de.sydevia.smartdrive.task.command;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.service.ProgressUpdate;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.AsyncFileProgress;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.text.DecimalFormat;

public class Open extends BaseTask {

  private static final String LOGTAG = Open.class.getSimpleName();
  /**
   * Static, yet every constructor overwrites it from a string resource; parseInt throws if that
   * resource is not an integer.
   */
  private static int DOWNLOADFILE_MAX_LENGTH = 20;

  /**
   * The dialog views are created in showDownloadDialog and read by updateDownloadProgress.
   */
  private ProgressBar downloadProgress;
  private TextView downloadInfo;
  private TextView downloadTransferedInfo;
  private AlertDialog mLoadingDialog = null;
  /**
   * Set in OpenAsyncTask.doInBackground just before openFile. A direct openFile call uses whatever
   * was last set, or null before any async open.
   */
  private ProgressUpdate downloadUpdateCallback;
  /**
   * Created on the first download and reused, which lets onCancel stop the running download.
   */
  private JsonAccessStrategy mJsonAccessStrategy = null;

  public Open(Context con) {
    super(con);
    String s = con.getResources().getString(R.string.progressdialog_download_filename_maxlength);
    DOWNLOADFILE_MAX_LENGTH = Integer.parseInt(s);
  }

  public boolean openFile(PathHolder path) {
    if (path == null) {
      throw new IllegalArgumentException("path must not be null");
    }
    if (!path.isFile()) {
      throw new IllegalArgumentException("path must be a file (not e.g. a folder)");
    }
    if (mContext == null) {
      throw new IllegalStateException("context cannot be null here");
    }

    Intent intent = SmartDriveUtils.buildStartIntent(path.getPath());
    // With no intent, or no app to handle it, the method returns false before any lookup or
    // download.
    if ((intent == null) || !SmartDriveUtils.isIntentAvailable(mContext, intent)) {
      return false;
    }
    if (path.isRemote()) {
      // check for associated local file
      String encodedPath = SmartDriveUtils.encodeNoPercentReplacement(path.getPath());
      Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodedPath);
      RemoteFile[] remoteFiles = RemoteFileHelper.loadFiles(uri);
      RemoteFile reFile;
      // A download is attempted only when exactly one record matches. An offline-available record,
      // or zero or several matches, returns true without downloading.
      if (remoteFiles.length == 1) {
        reFile = remoteFiles[0];
        if (reFile.isOfflineAvailable()) {
          return true;
        }
      } else {
        return true;
      }
      String destination;
      if (PreferenceUtils.isSyncOnOpen()) {
        destination = RemoteFileHelper.getLocalPathForSynchedRemoteFile(reFile);
        // A copy counts as complete only when its length equals the recorded file size. For
        // example, 4096 bytes against a recorded 5000 bytes is treated as incomplete.
        if (SmartDriveUtils.fileExists(destination)) {
          File f = new File(SmartDriveUtils.createURIfromPath(destination));
          if (f.length() == reFile.getFileSize()) {
            updateOffAvailableForRemoteFile(path.getPath(), OfflineAvailableState.OFFLINE_AVAILABLE);
            return true;
          }
        }
        // sync on open: if a complete temp copy is already there, move it to the sync location
        String tmpDestination = RemoteFileHelper.getLocalPathForTempRemoteFile(reFile);
        if (SmartDriveUtils.fileExists(tmpDestination)) {
          File f = new File(SmartDriveUtils.createURIfromPath(tmpDestination));
          if (f.length() == reFile.getFileSize()) {
            File fDest = new File(destination);
            // Parent folders are created before the rename. A failed rename returns false and no
            // download follows.
            fDest.getParentFile().mkdirs();
            boolean renameToOk = f.renameTo(fDest);
            if (renameToOk) {
              updateOffAvailableForRemoteFile(path.getPath(), OfflineAvailableState.OFFLINE_AVAILABLE);
              return true;
            } else {
              return false;
            }
          }
        }
      } else {
        // Without sync-on-open the temp location is the target, and a complete copy there is
        // reused without any state change.
        destination = RemoteFileHelper.getLocalPathForTempRemoteFile(reFile);
        if (SmartDriveUtils.fileExists(destination)) {
          File f = new File(SmartDriveUtils.createURIfromPath(destination));
          if (f.length() == reFile.getFileSize()) {
            return true;
          }
        }
      }

      String downloadToken = reFile.getDownloadToken();

      if (mJsonAccessStrategy == null) {
        mJsonAccessStrategy = new JsonAccessStrategy();
      }
      boolean success;
      try {
        // The download writes to destination and reports through downloadUpdateCallback. An
        // exception is shown through the notification manager and counted as a failure.
        success = mJsonAccessStrategy.download(reFile.getUri(), downloadToken, destination, downloadUpdateCallback);
      } catch (SmartDriveException e) {
        SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.OPEN, e);
        success = false;
      }
      // After a successful download of a non-".part" file, the state is OFFLINE_AVAILABLE under
      // sync-on-open, otherwise NOT_OFFLINE_AVAILABLE. Failures reset it to NOT_OFFLINE_AVAILABLE
      // and return false.
      if (success && !reFile.getName().endsWith(".part")) {
        if (PreferenceUtils.isSyncOnOpen()) {
          updateOffAvailableForRemoteFile(reFile.getUri(), OfflineAvailableState.OFFLINE_AVAILABLE);
        } else {
          updateOffAvailableForRemoteFile(reFile.getUri(), OfflineAvailableState.NOT_OFFLINE_AVAILABLE);
        }
        return true;
      } else {
        updateOffAvailableForRemoteFile(reFile.getUri(), OfflineAvailableState.NOT_OFFLINE_AVAILABLE);
        return false;
      }
    } else if (path.isLocal()) {
      return true;
    } else {
      return true;
    }
  }

  /**
   * Uses the lookup without the percent trick and asserts a valid record before writing by row id;
   * returns true when a row changed.
   */
  private boolean updateOffAvailableForRemoteFile(String remoteFilePath, OfflineAvailableState state) {
    RemoteFile file = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(remoteFilePath);
    RemoteFileHelper.assertValidRemoteFile(file);
    file.setOfflineAvailable(state.getType());
    Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, file.getId());
    return mContext.getContentResolver().update(uri, file.asContentValues(), null, null) > 0;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void openAsync(PathHolder path, BooleanAsyncCallback callback) {
    OpenAsyncTask task = new OpenAsyncTask(callback);
    // From Honeycomb on, plain execute runs tasks one after another, so the thread pool executor
    // is used to let opens run in parallel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      task.execute(path);
    } else {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }
  }

  private class OpenAsyncTask extends AsyncTask<PathHolder, AsyncFileProgress, Boolean>
      implements DialogInterface.OnCancelListener {

    private final BooleanAsyncCallback mCallback;

    public OpenAsyncTask(BooleanAsyncCallback callback) {
      mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(final PathHolder... path) {
      // Exactly one path is accepted.
      if ((path == null) || (path.length != 1)) {
        throw new IllegalArgumentException("path or it's single entry must not be null!");
      }
      // progress callback used by the download
      downloadUpdateCallback = new ProgressUpdate() {
        @Override
        public void updateProgress(Long... values) {
          if (values == null || values.length <= 0) {
            return;
          }
          // Both values are divided down to KB with integer division. For example, 3,145,728 of
          // 10,485,760 becomes 3072 of 10240 KB, giving a progress of 30.
          Long transfered = values[0] / 1024;
          Long contentLength = values[1] / 1024;
          int progress = (int) (((double) transfered / contentLength) * 100);
          AsyncFileProgress prog = new AsyncFileProgress(null);
          prog.setProgress(progress);
          prog.setTransfered(transfered);
          prog.setLengthOfFile(contentLength);
          publishProgress(prog);

          String mCurrentFileUri = path[0].getPath();
          // Below 100 percent, every progress call writes LOADING to the record.
          if (progress < 100) {
            updateOffAvailableForRemoteFile(mCurrentFileUri, OfflineAvailableState.LOADING);
          }

        }
      };
      return openFile(path[0]);
    }

    @Override
    protected void onProgressUpdate(AsyncFileProgress... values) {
      super.onProgressUpdate(values);

      // The dialog is created on the first progress update, and created again if it was dismissed
      // or failed to show.
      if ((mLoadingDialog == null) || !mLoadingDialog.isShowing()) {
        showDownloadDialog();
      }
      updateDownloadProgress(values[0].progress, values[0].lengthOfFile, values[0].transfered);
    }

    /**
     * update progress bar and transferred size text of the download dialog
     */
    private void updateDownloadProgress(int progress, long contentLength, long transfered) {
      downloadInfo.setText(mContext.getResources().getString(R.string.common_progress_message_open));

      // A progress of 0 leaves the bar and text unchanged. The bar is moved by the difference so
      // that it reaches the absolute value.
      if (progress > 0) {
        int tmpProgress = progress - downloadProgress.getProgress();
        downloadProgress.incrementProgressBy(tmpProgress);
        StringBuilder transferedText = new StringBuilder();
        // Above 2048 KB the sizes are shown in MB with two decimals, for example 3072 of 10240 KB
        // gives "3.00 MB / 10.00 MB". The shown transferred size is capped at the total.
        if (contentLength > 2048) {
          Double transferedInMB = (double) transfered / 1024;
          Double contentLengthInMB = (double) contentLength / 1024;
          DecimalFormat formater = new DecimalFormat("#0.00");
          if (transfered > contentLength) {
            transferedText.append(formater.format(contentLengthInMB));
          } else {
            transferedText.append(formater.format(transferedInMB));
          }
          transferedText.append(" MB / ");
          transferedText.append(formater.format(contentLengthInMB));
          transferedText.append(" MB");
        } else {
          if (transfered > contentLength) {
            transferedText.append(contentLength);
          } else {
            transferedText.append(transfered);
          }
          transferedText.append(" KB / ");
          transferedText.append(contentLength);
          transferedText.append(" KB");
        }
        downloadTransferedInfo.setText(transferedText);
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The dialog is dismissed before the callback runs.
      dismissLoadingDialog();
      if (mCallback != null) {
        mCallback.onSuccess(result);
      }
    }

    /**
     * show progress dialog for download
     */
    private void showDownloadDialog() {
      // The views are stored in the outer fields so that later progress updates can reach them.
      View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_download, null);
      downloadInfo = (TextView) dialogView.findViewById(R.id.dialog_download_info);
      downloadTransferedInfo = (TextView) dialogView.findViewById(R.id.dialog_download_transfered_info);
      downloadTransferedInfo.setText(R.string.dialog_download_transfer_prepare);
      downloadProgress = (ProgressBar) dialogView.findViewById(R.id.dialog_download_progress);
      downloadProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressbar_color));
      downloadProgress.setProgress(0);

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setView(dialogView);
      builder.setCancelable(true);
      builder.setOnCancelListener(this);

      mLoadingDialog = builder.create();
      // If the window can no longer show the dialog, the error is only logged, and the flag below
      // is still saved.
      try {
        mLoadingDialog.show();
      } catch (WindowManager.BadTokenException e) {
        // could not show dialog, probably lost the context?
        Log.e(LOGTAG, "could not show dialog, probably lost the context?");
      }

      PreferenceUtils.saveBoolean("OPERATION_IN_PROGRESS", true);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void onCancel(DialogInterface dialog) {
      // Besides cancelling the task, this stops the shared strategy's download. Errors from that
      // are only logged.
      cancel(true);
      if (mJsonAccessStrategy != null) {
        try {
          mJsonAccessStrategy.cancel();
        } catch (Exception e) {
          Log.w(LOGTAG, "Error on cancel task");
        }
      }
      dismissLoadingDialog();
    }

    private void dismissLoadingDialog() {
      if ((mLoadingDialog != null) && mLoadingDialog.isShowing()) {
        try {
          mLoadingDialog.dismiss();
        } catch (IllegalArgumentException e) {
          // just log
          Log.d(LOGTAG, "oops: " + e.getMessage());
        }
      }
      // Cleared in every case, so the next progress update builds a fresh dialog.
      mLoadingDialog = null;
    }
  }

}
