/*
 * Schedules and cancels one wake-up backup alarm. When that alarm fires, it starts
 * DownloadUploadService with the backup upload operation. Both create and cancel build the
 * PendingIntent from the same request code and receiver intent, so cancel targets the alarm that
 * create set.
 */
package de.sydevia.smartdrive.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.sydevia.smartdrive.business.state.Operation;

public class BackupReceiver extends BroadcastReceiver {
	
	private static final String LOGTAG = BackupReceiver.class.getSimpleName();
	private static final int BACKUP_ALARM_ID = 9988;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent uploadService = new Intent(context, DownloadUploadService.class);
		uploadService.putExtra("DownloadUploadService.Operation", Operation.UPLOAD_BACKUP.getType());
		context.startService(uploadService);
	}
	
	public static void createBackupAlarm(Context ctx, Long dateTime) {
		Intent intent = createReceiverIntent(ctx);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so scheduling again
		// replaces the previous backup alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, BACKUP_ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads dateTime as wall-clock milliseconds and wakes the device when the alarm
		// fires.
		alarm.set(AlarmManager.RTC_WAKEUP, dateTime, pendingIntent);
	}
	
	public static void cancelBackupAlarm(Context ctx) {
		Intent intent = createReceiverIntent(ctx);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, BACKUP_ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
	}
	
	private static Intent createReceiverIntent(Context ctx) {
		Intent intent = new Intent(ctx, BackupReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return intent;
	}

}
