/*
 * Downloads one remote file to a local destination and shows its progress in an ongoing
 * notification that has a cancel action. The constructor builds and posts the notification.
 * execute then runs the download through JsonAccessStrategy and passes this object as the
 * ProgressUpdate callback, and updateProgress refreshes that same notification about once a
 * second. When no free space is reported, execute calls handleLowFreeSpaceProblem, which may block
 * on a preference flag and run the chosen storage strategy; execute retries if mIsFreeSpaceLow is
 * false afterwards. interruptDownload sets a flag that execute reads after the transfer, so the
 * file is deleted and failure is reported.
 */
package de.sydevia.smartdrive.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.dialogs.CancelOperationDialog;
import de.sydevia.smartdrive.activity.dialogs.DynamicCacheErrorDialog;
import de.sydevia.smartdrive.activity.dialogs.IncrementCacheErrorDialog;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.SmartDriveException.ErrorType;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.text.DecimalFormat;

public class DownloadHandler implements ProgressUpdate {

	private final Context mContext;

	private final NotificationManager mNotificationManager;

	/**
	 * Indexes into the varargs passed to updateProgress: bytes transferred come first, total
	 * content length second.
	 */
	public static final int PROGRESS_TRANSFERED = 0;
	public static final int PROGRESS_CONTENT_LENGTH = 1;

	private static final String LOGTAG = DownloadHandler.class.getSimpleName();

	private final JsonAccessStrategy mJsonAccessStrategy;

	/**
	 * Time of the last notification refresh. It is reset to 0 when a transfer reaches 100 percent,
	 * so the next progress call refreshes at once.
	 */
	private long mLastProgressUpdateTime = 0;

	private static final long NOTIFICATION_UPDATE_INTERVALL_IN_MS = 1 * 1000;

	private boolean isInterrupted = false;

	private final Notification mNotification;

	private final int mNotificationId;
	
	private final String mNotificationText;
	
	/**
	 * The notification id also names the kind of operation. It picks the ticker text and cancel
	 * intent in createNotification, and only NOTF_ID_OPEN_FILE gets the free-space precheck in
	 * execute.
	 */
	public static final int NOTF_ID_OPEN_FILE = 1002;

	public static final int NOTF_ID_OFF_AVAILABLE = 1001;

	public static final int NOTF_ID_COPY_DOWNLOAD = 1004;

	public static final int NOTF_ID_MOVE_DOWNLOAD = 1003;

	/**
	 * Prefix for cancel intent actions. The operation type is appended so that each kind of cancel
	 * gets its own action.
	 */
	private static final String ACTION_CANCEL = LOGTAG.concat(".action.cancel:");

	/** PROPERTIES NEEDED FOR DOWNLOAD */
	public static final int PARAM_PATH = 0;

	public static final int PARAM_DOWNLOAD_TOKEN = 1;

	public static final int PARAM_DESTINATION = 2;

	private int neededFreeSpace;

	private boolean storageSpaceLow = false;

	/**
	 * Set to true when the precheck in execute finds too little space. It is cleared only by
	 * cancelLowFreeSpaceFlag, and execute retries only when it is false after handling.
	 */
	protected Boolean mIsFreeSpaceLow = false;

	/**
	 * Threshold in KB: totals above 2048 KB are shown in MB, smaller ones in KB.
	 */
	private static final long SWITCH_TO_MB_TEXT_SIZE = 2048;

	/**
	 * Builds and posts the notification right away, so it shows an empty progress bar before
	 * execute is called.
	 */
	public DownloadHandler(final Context context, int notificationId, String notificationText) {
		super();
		mContext = context;

		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		mJsonAccessStrategy = new JsonAccessStrategy();
		mNotificationId = notificationId;
		mNotificationText = notificationText;
		mNotification = createNotification();
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * Expects path, download token and destination at PARAM_PATH, PARAM_DOWNLOAD_TOKEN and
	 * PARAM_DESTINATION. Returns true only when the download succeeded and was not interrupted,
	 * and false on other failures. Connection errors and user cancels are rethrown.
	 */
	public Boolean execute(final String... params) throws SmartDriveException {

		if (params.length < 3) {
			throw new IllegalArgumentException("All params should be set!");
		}

		final String path = params[PARAM_PATH];

		final String downloadToken = params[PARAM_DOWNLOAD_TOKEN];

		final String destination = params[PARAM_DESTINATION];

		boolean isReady = false;

		// Each pass ends in a return, a throw, or the continue taken after a no-space error was
		// handled; isReady stays false throughout.
		do {
			try {

				final RemoteFile remoteFile = RemoteFileHelper.getRemoteFileFromPath(path);

				long availableSpace = SmartDriveUtils.getFreeUsableSpaceInCache();

				neededFreeSpace = remoteFile.getFileSize();

				// Only NOTF_ID_OPEN_FILE downloads are prechecked. The file size must fit both in
				// the usable cache space and in free external storage; for example, a 50 MB file
				// with 40 MB of cache space left throws NO_FREE_SPACE carrying the file size.
				if (mNotificationId != NOTF_ID_OFF_AVAILABLE && mNotificationId == NOTF_ID_OPEN_FILE) {
					if (availableSpace < neededFreeSpace) {
						mIsFreeSpaceLow = true;
						throw new SmartDriveException(ErrorType.NO_FREE_SPACE, remoteFile.getFileSize());
					}
					if (SmartDriveUtils.getFreeSpaceOnExternalStorage() < neededFreeSpace) {
						mIsFreeSpaceLow = true;
						throw new SmartDriveException(ErrorType.NO_FREE_SPACE, remoteFile.getFileSize());
					}
					neededFreeSpace = -1;
				} else
					neededFreeSpace = -1;

				// download the file with the json access strategy
				boolean downloadResult = mJsonAccessStrategy.download(path, downloadToken, destination, this);

				// The flag is read after download returns, so an interrupted transfer leaves no
				// partial file at the destination.
				if (isInterrupted) {
					SmartDriveUtils.deleteFileOrFolder(destination);
				}

				return (downloadResult && !isInterrupted);

			} catch (SmartDriveException e) {

				// Connection errors and user cancels are rethrown as new exceptions of the same
				// type. NO_FREE_SPACE retries only if a strategy cleared mIsFreeSpaceLow. Any
				// other type ends the download as failed.
				if (e.getType() == ErrorType.HTTP_CONNECTION_ERROR) {
					Log.w(LOGTAG, e.getType().toString(), e);
					// The new exception carries only the type; the original cause survives only in
					// the log line above.
					throw new SmartDriveException(ErrorType.HTTP_CONNECTION_ERROR);
				}

				if (e.getType() == ErrorType.NO_FREE_SPACE) {
					
					Log.w(LOGTAG, e.getType().toString(), e);

					// Both the check above and the download itself give the missing bytes with
					// the exception.
					handleLowFreeSpaceProblem(e.getExtraLong());

					// space was freed: retry the download
					if (!mIsFreeSpaceLow) {
						// Retries from the top, which re-reads the remote file and the space
						// figures.
						continue;
					}
					// Space is still short, for example under the manual strategy or when external
					// storage itself is full, so the download is reported as failed without an
					// exception.
					return false;
				} else if(e.getType() == SmartDriveException.ErrorType.USER_CANCEL) {
					throw new SmartDriveException(ErrorType.USER_CANCEL);
				} else {
					// any other error: the download failed
					return false;
				}
			}
		} while (!isReady);
		
		return false;
	}

	/**
	 * Sets the flag that execute reads after the transfer and asks the access strategy to stop the
	 * running transfer.
	 */
	public void interruptDownload() {
		isInterrupted = true;
		if (mJsonAccessStrategy != null) {
			mJsonAccessStrategy.cancel();
		}

	}

	/**
	 * Converts bytes to KB by integer division, computes a percentage, and refreshes the
	 * notification when it hits 100 or more than a second has passed. For example, 512,000 of
	 * 1,048,576 bytes gives the text "500 KB / 1024 KB".
	 */
	@Override
	public void updateProgress(final Long... progress) {

		final Long transfered = progress[PROGRESS_TRANSFERED] / 1024;
		final Long contentLength = progress[PROGRESS_CONTENT_LENGTH] / 1024;

		final int p = SmartDriveUtils.getProgressPercentage(transfered, contentLength);

		if (p == 100 || (System.currentTimeMillis() - mLastProgressUpdateTime) > NOTIFICATION_UPDATE_INTERVALL_IN_MS) {

			StringBuilder transferedText = new StringBuilder();

			// Example: 3,145,728 of 5,242,880 bytes is 3072 of 5120 KB, which is above 2048, so
			// the text becomes "3.00 MB / 5.00 MB".
			if (contentLength > SWITCH_TO_MB_TEXT_SIZE) {
				final Double transferedInMB = Double.valueOf(transfered.longValue() / 1024.0);
				final Double contentLengthInMB = Double.valueOf(contentLength.longValue() / 1024.0);
				final DecimalFormat formater = new DecimalFormat("#0.00");

				// Transferred is capped at the total, so the text never shows more than the
				// content length.
				if (transfered > contentLength) {
					transferedText.append(formater.format(contentLengthInMB));
				} else {
					transferedText.append(formater.format(transferedInMB));
				}
				transferedText.append(" MB / ").append(formater.format(contentLengthInMB)).append(" MB");
			} else {
				if (transfered > contentLength) {
					transferedText.append(contentLength);
				} else {
					transferedText.append(transfered);
				}
				transferedText.append(" KB / ").append(contentLength).append(" KB");
			}

			mNotification.contentView.setProgressBar(R.id.status_progress, 100, p, false);
			mNotification.contentView.setTextViewText(R.id.status_progress_transfered, transferedText.toString());
			// Re-posting under the same id replaces the shown notification, and
			// FLAG_ONLY_ALERT_ONCE keeps these refreshes silent.
			mNotificationManager.notify(mNotificationId, mNotification);

			mLastProgressUpdateTime = System.currentTimeMillis();
		}

		if (p == 100) {
			mLastProgressUpdateTime = 0;
		}
	}

	/**
	 * Tapping the notification opens CancelOperationDialog with the operation to cancel. The three
	 * known ids get their own ticker and operation. Any other id, including NOTF_ID_OPEN_FILE,
	 * gets the generic download ticker and the copy-download cancel operation.
	 */
	private Notification createNotification() {
		final Notification notification;
		
		final int icon = R.drawable.icon;
		final CharSequence tickerText;
		final PendingIntent contentIntent;
		
		switch (mNotificationId) {
		case NOTF_ID_OFF_AVAILABLE:
			tickerText = mContext.getString(R.string.notification_status_offlineAvailable);
			
			Intent intent1 = new Intent(mContext, CancelOperationDialog.class);
			intent1.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_DOWNLOAD_OFFLINE_AVAILABLE.getType());
			// PendingIntents are matched by action and component, not by extras. With request code
			// 0 and no flags, a distinct action per operation keeps each cancel intent from
			// reusing another's extras.
			intent1.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_DOWNLOAD_OFFLINE_AVAILABLE.getType())));
			intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(mContext, 0, intent1, 0);
			break;

		case NOTF_ID_MOVE_DOWNLOAD:
			tickerText = mContext.getString(R.string.notification_status_move);
			
			Intent intent2 = new Intent(mContext, CancelOperationDialog.class);
			intent2.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_MOVE_DOWNLOAD.getType());
			intent2.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_MOVE_DOWNLOAD.getType())));
			intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(mContext, 0, intent2, 0);
			break;
			
		case NOTF_ID_COPY_DOWNLOAD:
			tickerText = mContext.getString(R.string.notification_status_copy);
			
			Intent intent3 = new Intent(mContext, CancelOperationDialog.class);
			intent3.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_COPY_DOWNLOAD.getType());
			intent3.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_COPY_DOWNLOAD.getType())));
			intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(mContext, 0, intent3, 0);
			break;

		default:
			Log.w(LOGTAG,"NOTIFICATION SHOULDN'T BE CREATED!");
			tickerText = mContext.getString(R.string.notification_status_download);
			
			Intent intent4 = new Intent(mContext, CancelOperationDialog.class);
			intent4.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_COPY_DOWNLOAD.getType());
			intent4.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_COPY_DOWNLOAD.getType())));
			intent4.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(mContext, 0, intent4, 0);
			break;
		}		

		final long when = System.currentTimeMillis();

		notification = new Notification(icon, tickerText, when);
		
		// Ongoing keeps the notification from being swiped away while the transfer runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

		// custom status view with progress bar
		final int layoutId = R.layout.notification_progress;
		// updateProgress later edits this same contentView through mNotification and re-posts it.
		notification.contentView = new RemoteViews(mContext.getPackageName(), layoutId);
		notification.contentIntent = contentIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.ic_menu_save);
		notification.contentView.setTextViewText(R.id.status_text, mNotificationText);
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		notification.contentView.setTextViewText(R.id.status_progress_transfered, "");
		return notification;
	}


	/**
	 * Handles out of cache problem
	 */
	private void handleLowFreeSpaceProblem(long neededFileSize) {
		Log.d(LOGTAG, "No free space left. Executing stratregy.");

		// If external storage cannot hold the file, no cache strategy can help. The user is only
		// warned and mIsFreeSpaceLow is left unchanged.
		if (SmartDriveUtils.getFreeSpaceOnExternalStorage() < neededFileSize) {
			storageSpaceLow = true;
			showLowFreeSpaceOnStorageNotification();
		} else {

			// checking if a storage strategy has already been chosen
			boolean isStrategyAlreadyChosen = PreferenceUtils.getBoolean("storage_strategy_chosen", false);

			// Without a stored strategy choice, the user is asked first: the interrupted
			// notification is replaced by the low-space warning, and dialogInProgress is raised
			// before waiting.
			if (!isStrategyAlreadyChosen) {
				// no strategy chosen yet: show a notification and wait
				// for user's action
				SmartDriveNotificationManager.cancelInterruptedNotification(mContext);
				showLowFreeSpaceNotification();
				PreferenceUtils.saveBoolean("dialogInProgress", true);
				// as long as the dialog is in progress, the routine will
				// wait until the dialog closes
				while (PreferenceUtils.getBoolean("dialogInProgress", false)) {
					try {
						// Interrupts are swallowed, so interrupting this thread does not end the
						// wait.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// keep waiting until the dialog is closed
					}
				}
				// as soon as the dialog is closed, the storage strategy
				// is executed
				executeLowFreeSpaceStrategy(neededFileSize);
				// preparing for next storage dialog
				PreferenceUtils.saveBoolean("dialogInProgress", false);
			} else {
				// everything is prepared, proceed
				executeLowFreeSpaceStrategy(neededFileSize);
				// preparing for next storage dialog
				PreferenceUtils.saveBoolean("dialogInProgress", false);
			}
		}
	}

	/**
	 * Announces full external storage both as a broadcast with action LowFreeSpaceOnStorageWarning
	 * and as a notification.
	 */
	private void showLowFreeSpaceOnStorageNotification() {
		Intent intent = new Intent("LowFreeSpaceOnStorageWarning");
		mContext.sendBroadcast(intent);
		SmartDriveNotificationManager.showLowFreeSpaceOnStorageNotification(mContext);
	}

	/**
	 * Same pattern for a full cache, using the broadcast action FreeSpaceWarning.
	 */
	private void showLowFreeSpaceNotification() {
		Intent intent = new Intent("FreeSpaceWarning");
		mContext.sendBroadcast(intent);
		SmartDriveNotificationManager.showLowFreeSpaceNotification(mContext);
	}

	/**
	 * Runs the strategy selected in preferences. Only a successful auto-increase or dynamic
	 * cleanup clears mIsFreeSpaceLow; a failed one opens an error dialog, and the manual strategy
	 * only shows the warning again. If no strategy matches, nothing happens.
	 */
	private void executeLowFreeSpaceStrategy(long neededFileSize) {
		if (PreferenceUtils.isStorageStrategyAutoIncrease()) {
			Log.d(LOGTAG, "current strategy is: auto increase");
			boolean isSuccess = SmartDriveUtils.increaseCacheSize(mContext);
			if (isSuccess) {
				cancelLowFreeSpaceFlag();
			} else {
				Intent dialogIntent = new Intent(mContext, IncrementCacheErrorDialog.class);
				// NEW_TASK lets the activity start from a context that is not an activity, such as
				// a service.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(dialogIntent);
			}
		} else if (PreferenceUtils.isStorageStrategyDynamic()) {
			Log.d(LOGTAG, "current strategy is: dynamic");
			// Receives the missing byte count that came with the NO_FREE_SPACE exception.
			boolean isSuccess = SmartDriveUtils.deleteOldestCacheFiles(neededFileSize);
			if (isSuccess) {
				cancelLowFreeSpaceFlag();
			} else {
				Intent dialogIntent = new Intent(mContext, DynamicCacheErrorDialog.class);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(dialogIntent);
			}
		} else if (PreferenceUtils.isStorageStrategyManual()) {
			Log.d(LOGTAG, "current strategy is: manual");
			SmartDriveNotificationManager.showLowFreeSpaceNotification(mContext);
		}
	}

	/**
	 * Clears the low-space flag that execute tests before retrying and removes the
	 * interrupted-download notification.
	 */
	private void cancelLowFreeSpaceFlag() {
		mIsFreeSpaceLow = false;
		SmartDriveNotificationManager.cancelInterruptedNotification(mContext);
	}
}
