/*
 * Long-running service that wires up the sync triggers. The first onStartCommand registers four
 * receivers on the application context for screen on/off, up-sync alarms, down-sync alarms and the
 * screen check alarm, then schedules two inexact repeating alarms every 10 hours. onDestroy
 * unregisters the receivers again. A local binder hands the service instance to bound clients in
 * the same process.
 */
package de.sydevia.smartdrive.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;

import java.util.Calendar;

public class SmartdriveSyncDaemonService extends Service {
	private static final String LOGTAG = SmartdriveSyncDaemonService.class.getSimpleName();

	private final int X_HOURS = 10;
	/**
	 * 10 hours in seconds, 36,000; used as the first-trigger offset and, times 1000, as the repeat
	 * interval in milliseconds.
	 */
	private final int REPEAT_EVERY_X_HOURS_IN_SEC = X_HOURS * 60 * 60;

	private DownSyncAlarmReceiver downsyncAlarmReceiver;
	private UpSyncAlarmReceiver upsyncAlarmReceiver;
	private ScreenAlarmReceiver screenAlarmReceiver;

	/**
	 * getService is package-private, so only callers in this package can reach the instance
	 * through the binder.
	 */
	public class SmartdriveSyncDaemonBinder extends Binder {
		SmartdriveSyncDaemonService getService() {
			return SmartdriveSyncDaemonService.this;
		}
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new SmartdriveSyncDaemonBinder();
	/**
	 * Stays null until the first start and serves as the guard that setup has already run.
	 */
	private ScreenOnOffReceiver screenOnOffReceiver = null;

	public SmartdriveSyncDaemonService() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on every start request; this check keeps receivers and repeating
		// alarms from being registered twice.
		if (screenOnOffReceiver == null) {
			// Create the ReceiverListener
			screenOnOffReceiver = new ScreenOnOffReceiver();
			// Initialize the filter
			IntentFilter screenStateFilter = new IntentFilter();
			screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			// Screen on/off broadcasts reach only receivers registered at runtime, not
			// manifest-declared ones, so this registration is what makes ScreenOnOffReceiver fire.
			getApplicationContext().registerReceiver(screenOnOffReceiver, screenStateFilter);

			// Create the UpSyncAlarmListener
			upsyncAlarmReceiver = new UpSyncAlarmReceiver();
			// Initialize the filter
			IntentFilter upSyncFilter = new IntentFilter(ScreenOnOffReceiver.ALARM_UPSYNC);
			// Both repeating actions are added so background and app-active repeating alarms reach
			// the same receiver as the one-shot ALARM_UPSYNC.
			upSyncFilter.addAction(ScreenOnOffReceiver.ALARM_UPSYNC_REPEATING_BACKGROUND);
			upSyncFilter.addAction(ScreenOnOffReceiver.ALARM_UPSYNC_REPEATING_APPACTIVE);

			getApplicationContext().registerReceiver(upsyncAlarmReceiver, upSyncFilter);

			// Create DownSyncAlarmListener
			downsyncAlarmReceiver = new DownSyncAlarmReceiver();
			// Initialize the filter
			IntentFilter downSyncFilter = new IntentFilter(ScreenOnOffReceiver.ALARM_DOWNSYNC);
			downSyncFilter.addAction(ScreenOnOffReceiver.ALARM_DOWNSYNC_REPEATING_BACKGROUND);
			downSyncFilter.addAction(ScreenOnOffReceiver.ALARM_DOWNSYNC_REPEATING_APPACTIVE);
			
			getApplicationContext().registerReceiver(downsyncAlarmReceiver, downSyncFilter);
			
			// Create ScreenAlarmListener
			screenAlarmReceiver = new ScreenAlarmReceiver();
			// Initialize the filter
			IntentFilter screenFilter = new IntentFilter(ScreenOnOffReceiver.ACTION_SCREENONOFF_ALARM);
			getApplicationContext().registerReceiver(screenAlarmReceiver, screenFilter);

			registerRepeating();
		}
		// Keeps the default restart mode of Service.
		return super.onStartCommand(intent, flags, startId);
	}

	private void registerRepeating() {
		Log.d(LOGTAG, "Creating 2 alarms for background repeating with " + X_HOURS + " hours");
		Context context = SmartDriveApplication.getContext();
		// Downsync
		Intent i = new Intent(ScreenOnOffReceiver.ALARM_DOWNSYNC_REPEATING_BACKGROUND);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The first downsync fires 36,000 s (10 h) from now.
		cal.add(java.util.Calendar.SECOND, REPEAT_EVERY_X_HOURS_IN_SEC);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// setInexactRepeating lets the system batch wakeups, so firing times can drift; the same
		// action and request code mean a later call replaces this alarm.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_EVERY_X_HOURS_IN_SEC * 1000L, pendingIntent);

		// Upsync
		i = new Intent(ScreenOnOffReceiver.ALARM_UPSYNC_REPEATING_BACKGROUND);
		pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// Upsync starts 30 s after the downsync slot, so the first triggers are 10 h and 10 h 30 s
		// from now.
		cal.setTimeInMillis(System.currentTimeMillis() + (1000L * 30L));
		cal.add(java.util.Calendar.SECOND, REPEAT_EVERY_X_HOURS_IN_SEC);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_EVERY_X_HOURS_IN_SEC * 1000L, pendingIntent);
	}

	@Override
	public void onDestroy() {
		if (screenOnOffReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; each exception is ignored so the remaining receivers still get
			// unregistered.
			try {
				getApplicationContext().unregisterReceiver(screenOnOffReceiver);
			} catch (Exception e) {
			}
		}
		if (upsyncAlarmReceiver != null) {
			try {
				getApplicationContext().unregisterReceiver(upsyncAlarmReceiver);
			} catch (Exception e) {
			}
		}
		if (downsyncAlarmReceiver != null) {
			try {
				getApplicationContext().unregisterReceiver(downsyncAlarmReceiver);
			} catch (Exception e) {
			}
		}
		if (screenAlarmReceiver != null) {
			try {
				getApplicationContext().unregisterReceiver(screenAlarmReceiver);
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
