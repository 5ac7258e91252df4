/*
 * Schedules, checks and starts automatic backups from values kept in preferences.
 * setNextBackupTimer stores the next due time and replaces the alarm. isBackupShouldStart compares
 * the stored times with the clock. startBackupService launches the upload service only when both
 * automatic backup and automatic refresh are on; otherwise it tells the user which setting is off.
 */
package de.sydevia.smartdrive.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.service.BackupReceiver;
import de.sydevia.smartdrive.service.DownloadUploadService;

import java.util.List;

public class BackupUtils {
	
	@SuppressWarnings("unused")
	private static final String LOGTAG = BackupUtils.class.getSimpleName();
	
	/**
	 * Sets the next backup timer and returns the new backupdate time
	 * @param ctx
	 * @return the next backup time in ms
	 */
	public static Long setNextBackupTimer(Context ctx){
		//set new backupdate time and start alarmmanager
		String updatePeriod = PreferenceUtils.getString("backupPeriod", ctx.getString(R.string.settings_backup_period_weekly));
		Long nextBackupTime = 0L;
		// Only the daily string gives one day; weekly, unknown or missing values all fall back to
		// one week.
		if(ctx.getString(R.string.settings_backup_period_daily).equals(updatePeriod)){
			nextBackupTime = System.currentTimeMillis() + SmartDriveConstants.DAY_IN_MS;
		}
		else{
			nextBackupTime = System.currentTimeMillis() + SmartDriveConstants.WEEK_IN_MS;
		}
		PreferenceUtils.saveLong("nextbackupdate", nextBackupTime);
		
		// Cancelling first leaves a single pending alarm, set to the new time.
		BackupReceiver.cancelBackupAlarm(ctx);
		BackupReceiver.createBackupAlarm(ctx, nextBackupTime);
		
		return nextBackupTime;
	}
	
	public static void startBackupService(Context ctx){
		if(isAutoBackupEnabled() && SmartDriveUtils.isAutoRefreshEnabled()){
			Intent intent = new Intent(ctx, DownloadUploadService.class);
			intent.putExtra("DownloadUploadService.Operation", Operation.UPLOAD_BACKUP.getType());
			ctx.startService(intent);
		}
		else{
			// Show error message hint
			if(!SmartDriveUtils.isAutoRefreshEnabled()){
				Toast.makeText(ctx, ctx.getResources().getString(R.string.settings_backup_error_autorefresh), Toast.LENGTH_LONG).show();
			}
			// The two checks run on their own, so with both settings off two toasts appear.
			if(!isAutoBackupEnabled()){
				Toast.makeText(ctx, ctx.getResources().getString(R.string.settings_backup_error_autobackup), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public static boolean isAutoBackupEnabled(){
		return PreferenceUtils.getBoolean("backupEnable", false);
	}
	
	/**
	 * 
	 * @return list of local backup jobs
	 */
	public static List<Job> getUploadJobs() {
		return JobManager.getJobListForOperation(Operation.UPLOAD_BACKUP);
	}

	/**
	 * Returns true, if Backup must started.
	 */
	public static boolean isBackupShouldStart() {
		Long lastBackup = PreferenceUtils.getLong("lastbackupdate", -1L);
		Long nextBackupTime = PreferenceUtils.getLong("nextbackupdate", -1L);
		
		boolean lastBackupWantsIt = lastBackup.equals(PreferenceUtils.LAST_BACKUP_TIME_FAILED_CODE); 
		// A stored -1 means no time was ever saved, which never counts as due. For example, a
		// stored 1000 with the clock at 2000 is due.
		boolean nextBackupDue = nextBackupTime!=-1L && (nextBackupTime < System.currentTimeMillis() );
		
		return lastBackupWantsIt || nextBackupDue;		
	}

	public static boolean isInRetryMode() {
		// -1 is the default when no retry level is stored, so any stored value, even 0, means
		// retry mode.
		return getRetryLevel()!=-1;
	}

	public static int getRetryLevel() {
		return PreferenceUtils.getInt("backup_retry", -1);
	}
	
}
