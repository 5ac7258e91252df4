/*
 * Restores background work when a broadcast arrives. It starts the sync daemon and reschedules or
 * recomputes the stored backup alarm. It also opens the retry dialog if backup retry mode is on
 * and restarts offline-available downloads that are still queued. Finally it starts the up- and
 * down-sync threads.
 */
package de.sydevia.smartdrive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.sydevia.smartdrive.activity.dialogs.BackupRetryDialog;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.utils.BackupUtils;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

public class BackupBootReceiver extends BroadcastReceiver {
	
	private static final long BACKUP_OFF = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
        SmartDriveUtils.startSyncDaemonService();
		
		// The stored time is in epoch milliseconds, and -1 means no backup is scheduled.
		Long nextBackupTime = PreferenceUtils.getLong("nextbackupdate", BACKUP_OFF);
		if(nextBackupTime != BACKUP_OFF) {
			// A time already in the past is recomputed by BackupUtils. A future time is registered
			// again with AlarmManager as it stands.
			if(nextBackupTime < System.currentTimeMillis()) {
				BackupUtils.setNextBackupTimer(context);
			} else {
				BackupReceiver.createBackupAlarm(context, nextBackupTime);
			}
		}
		
		if(BackupUtils.isInRetryMode()) {
			Intent dialog = new Intent(context, BackupRetryDialog.class);
			dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialog);
		}
		
		// The service is started only when JobManager still holds offline-available download jobs.
		if(JobManager.getJobListSizeForOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE) > 0) {
			startDownloadUploadService(context);
		}
		
		SmartDriveUtils.startUpSyncThread();
		SmartDriveUtils.startDownSyncThread();
	}
	
	/**
	 * Starts the {@link DownloadUploadService} to download the offline available files. 
	 */
	private void startDownloadUploadService(Context context) {
		Intent service = new Intent(context, DownloadUploadService.class);
		service.putExtra("DownloadUploadService.Operation", Operation.DOWNLOAD_OFFLINE_AVAILABLE.getType());
		context.startService(service);
	}

}
