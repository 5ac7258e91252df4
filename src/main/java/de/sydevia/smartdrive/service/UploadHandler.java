/*
 * Runs one upload or backup through JsonAccessStrategy while showing an ongoing progress
 * notification with a cancel action. The constructor builds and posts the notification at once;
 * execute blocks until the transfer ends and maps its outcome to an UploadResult. During the
 * transfer JsonAccessStrategy calls back updateProgress, which rewrites the same notification at
 * most once per second. interruptUpload sets a flag and cancels the strategy, and execute checks
 * that flag afterwards so a cancelled transfer reports CANCELD. The notification id selects backup
 * or plain upload mode and the cancel operation.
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
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.CancelOperationDialog;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class UploadHandler implements ProgressUpdate {

	/**
	 * Threshold in KB (2048, that is 2 MB) above which the progress text switches from KB to MB.
	 */
	private static final long SWITCH_TO_MB_TEXT = 2L * 1024L;
	/**
	 * Indices into the values given to updateProgress: bytes transferred and total bytes.
	 */
	public static final int PROGRESS_TRANSFERED = 0;
	public static final int PROGRESS_CONTENT_LENGTH = 1;

	/**
	 * Indices into the params of execute.
	 */
	public static final int PARAM_PATH = 0;
	public static final int PARAM_UPLOAD_TOKEN = 1;
	public static final int PARAM_DESTINATION = 2;

	private static final long NOTIFICATION_UPDATE_INTERVALL_IN_MS = 1000L;
	/**
	 * Each id is both the notification id and the mode selector in execute and createNotification;
	 * only NOTF_ID_BACKUP takes the backup path.
	 */
	public static final int NOTF_ID_IMPORT = 2002;
	public static final int NOTF_ID_MOVE_UPLOAD = 2003;
	public static final int NOTF_ID_COPY_UPLOAD = 2005;
	public static final int NOTF_ID_BACKUP = 2004;

	private final NotificationManager mNotificationManager;
	private final JsonAccessStrategy mJsonAccessStrategy;
	private final Context mContext;
	private final int mNotificationId;
	private final String mNotificationText;
	private final Notification mNotification;
	private long mLastProgressUpdateTime = 0L;
	private boolean isInterrupted = false;
	private static final String LOGTAG = "UploadHandler";
	/**
	 * Appending the operation type gives each cancel Intent its own action; PendingIntent matching
	 * ignores extras, so without this an earlier PendingIntent with other extras could be reused.
	 */
	private static final String ACTION_CANCEL = LOGTAG.concat(".action.cancel:");

	public static enum UploadResult {
		SUCCESS, FAILURE, CONNECTION_ERROR, CANCELD
	}

	public UploadHandler(Context ctx, int notificationId, String notificationText) {
		mContext = ctx;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mJsonAccessStrategy = new JsonAccessStrategy();
		mNotificationId = notificationId;
		mNotificationText = notificationText;
		mNotification = createNotification();
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	public UploadResult execute(String... params) {
		// Fewer than three params throw; extra params are ignored.
		if (params.length < 3) {
			throw new IllegalArgumentException("All params should be set!");
		}
		String path = params[PARAM_PATH];
		String token = params[PARAM_UPLOAD_TOKEN];
		String destination = params[PARAM_DESTINATION];
		UploadResult result = UploadResult.FAILURE;

		try {
			if (NOTF_ID_BACKUP == mNotificationId) {
				// Paths on the SD card that are excluded from the backup
				ArrayList<String> blackList = new ArrayList<String>();
				for (String item : mContext.getResources().getStringArray(R.array.backup_upload_blacklist)) {
					// Each blacklist entry is a format string whose placeholder is filled with the
					// SD card root.
					blackList.add(String.format(item, SmartDriveConstants.SDCARD_ROOT));
				}
				mJsonAccessStrategy.setBackupUploadBlacklist(blackList);
				boolean uploadResult = mJsonAccessStrategy.backup(path, destination, token, UploadHandler.this);
				// Interruption takes precedence, so a transfer that reports success after a cancel
				// is still CANCELD.
				if (isInterrupted) {
					result = UploadResult.CANCELD;
				} else if (uploadResult) {
					result = UploadResult.SUCCESS;
				} else {
					result = UploadResult.FAILURE;
				}
			} else {
				boolean uploadResult = mJsonAccessStrategy.upload(path, destination, token, UploadHandler.this);
				if (!isInterrupted) {
					if (uploadResult) {
						result = UploadResult.SUCCESS;
					} else {
						result = UploadResult.FAILURE;
					}
				} else {
					result = UploadResult.CANCELD;
				}
			}
		} catch (SmartDriveException e) {
			if (isInterrupted) {
				result = UploadResult.CANCELD;
			} else if (e.getType() == SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR
					&& NOTF_ID_BACKUP == mNotificationId) {
				result = UploadResult.CONNECTION_ERROR;
			} else {
				result = UploadResult.FAILURE;
			}
		}
		return result;
	}

	public void interruptUpload() {
		// The flag is set before cancelling so that execute sees the cancellation whether the
		// strategy returns or throws.
		isInterrupted = true;
		if (mJsonAccessStrategy != null) {
			try {
				mJsonAccessStrategy.cancel();
			} catch (Exception e) {
				// A failing cancel is only logged; the flag stays set.
				Log.w(LOGTAG, "Interrupt Upload Error!");
			}
		}
	}

	@Override
	public void updateProgress(Long... values) {
		// Both values are cut to whole KB by integer division. Example: 1,572,864 of 3,145,728
		// bytes gives 1536 and 3072 KB, so 50 percent, and since 3072 exceeds 2048 the text reads
		// "1.50 MB / 3.00 MB".
		Long transfered = values[PROGRESS_TRANSFERED] / 1024L;
		Long contentLength = values[PROGRESS_CONTENT_LENGTH] / 1024L;
		int progress = (int) (((double) transfered / (double) contentLength.longValue()) * 100.0);

		// Updates are throttled to one per second, but 100 percent is always shown.
		if (progress == 100 || (System.currentTimeMillis() - mLastProgressUpdateTime > NOTIFICATION_UPDATE_INTERVALL_IN_MS)) {
			StringBuilder transferedText = new StringBuilder();
			if (contentLength > SWITCH_TO_MB_TEXT) {
				Double transferedInMB = transfered.longValue() / 1024.0;
				Double contentLengthInMB = contentLength.longValue() / 1024.0;
				DecimalFormat formater = new DecimalFormat("#0.00");
				// The transferred figure is capped at the total for display.
				if (transfered > contentLength) {
					transferedText.append(formater.format(contentLengthInMB));
				} else {
					transferedText.append(formater.format(transferedInMB));
				}
				transferedText.append(" MB");
				transferedText.append(" / ");
				transferedText.append(formater.format(contentLengthInMB));
				transferedText.append(" MB");
			} else {
				if (transfered > contentLength) {
					transferedText.append(contentLength);
				} else {
					transferedText.append(transfered);
				}
				transferedText.append(" KB");
				transferedText.append(" / ");
				transferedText.append(contentLength);
				transferedText.append(" KB");
			}

			mNotification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
			mNotification.contentView.setTextViewText(R.id.status_progress_transfered, transferedText.toString());
			mNotificationManager.notify(mNotificationId, mNotification);
			mLastProgressUpdateTime = System.currentTimeMillis();
		}
		if (progress == 100) {
			// Resetting to 0 lets the first call after completion update immediately.
			mLastProgressUpdateTime = 0L;
		}
	}

	private Notification createNotification() {
		// ---------------------
		// Define CancelPendingIntent
		// ---------------------
		Intent intent = new Intent(mContext, CancelOperationDialog.class);
		// SINGLE_TOP reuses the dialog when it is already on top instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// ---------------------
		// Build notification
		// ---------------------
		String displayText = "";
		switch (mNotificationId) {
		case NOTF_ID_BACKUP:
			intent.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_UPLOAD_BACKUP.getType());
			intent.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_UPLOAD_BACKUP.getType())));
			displayText = mContext.getString(R.string.notification_status_backup);
			break;
		case NOTF_ID_COPY_UPLOAD:
			intent.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_COPY_UPLOAD.getType());
			intent.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_COPY_UPLOAD.getType())));
			displayText = mContext.getString(R.string.notification_status_copy);
			break;
		case NOTF_ID_MOVE_UPLOAD:
			intent.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_MOVE_UPLOAD.getType());
			intent.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_MOVE_UPLOAD.getType())));
			displayText = mContext.getString(R.string.notification_status_move);
			break;
		case NOTF_ID_IMPORT:
			intent.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_IMPORT.getType());
			intent.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_IMPORT.getType())));
			displayText = mContext.getString(R.string.notification_status_upload);
			break;
		// Unknown ids still get a notification, with the copy-upload cancel operation and the
		// generic upload text.
		default:
			Log.w(LOGTAG, "NOTIFICATION SHOULDN'T BE CREATED!");
			intent.putExtra(CancelOperationDialog.EXTRA_OPERATION_INT, Operation.CANCEL_COPY_UPLOAD.getType());
			intent.setAction(ACTION_CANCEL.concat(String.valueOf(Operation.CANCEL_COPY_UPLOAD.getType())));
			displayText = mContext.getString(R.string.notification_status_upload);
		}

		// With flags 0 an existing matching PendingIntent is returned unchanged, which is why each
		// operation has its own action.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		// displayText becomes the ticker text; the layout shows mNotificationText instead.
		Notification notification = new Notification(R.drawable.icon, displayText, System.currentTimeMillis());
		// Ongoing keeps the user from dismissing it during the transfer; only-alert-once stops
		// each progress update from alerting again.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress);
		notification.contentIntent = pendingIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.ic_menu_upload);
		notification.contentView.setTextViewText(R.id.status_text, mNotificationText);
		notification.contentView.setTextViewText(R.id.status_progress_transfered, "");
		// Starts at 0 of 100 with an empty transfer text until the first updateProgress.
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);

		return notification;
	}

}
