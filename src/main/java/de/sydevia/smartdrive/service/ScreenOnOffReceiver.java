/*
 * Records screen on and off times and arms the delayed check that ScreenAlarmReceiver performs. On
 * screen-off it stores the current time; on screen-on it stores the on time, clears the off time
 * to 0 and schedules an ACTION_SCREENONOFF_ALARM broadcast 30 seconds later. Its constants serve
 * the other receivers and the service as alarm actions, delays and thresholds.
 */
package de.sydevia.smartdrive.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.smartdrive.utils.PreferenceUtils;

import java.util.Calendar;

public class ScreenOnOffReceiver extends BroadcastReceiver {

	private static final String LOGTAG = ScreenOnOffReceiver.class.getSimpleName();
	/**
	 * Delay in seconds between screen-on and the check alarm.
	 */
	static final int SCREEN_ON_FOR_UPSYNC_IN_SEC = 30;
	/**
	 * One hour; if the last upsync is older than this, ScreenAlarmReceiver schedules the short
	 * alarm.
	 */
	public static final int TIME_SINCE_LAST_UPSYNC_IN_SEC = 60 * 60;
	static final int ALARM_SHORT_IN_MIN = 15;
	static final int ALARM_LONG_IN_MIN = 60; // 1 h

	public static final String ALARM_UPSYNC = "de.sydevia.smartdrive.ALARM_UPSYNC";
	public static final String ALARM_UPSYNC_REPEATING_APPACTIVE = "de.sydevia.smartdrive.ALARM_UPSYNC_REPEATING_APPACTIVE";
	public static final String ALARM_UPSYNC_REPEATING_BACKGROUND = "de.sydevia.smartdrive.ALARM_UPSYNC_REPEATING";
	public static final String ALARM_DOWNSYNC = "de.sydevia.smartdrive.ALARM_DOWNSYNC";
	public static final String ALARM_DOWNSYNC_REPEATING_APPACTIVE = "de.sydevia.smartdrive.ALARM_DOWNSYNC_REPEATING_APPACTIVE";
	public static final String ALARM_DOWNSYNC_REPEATING_BACKGROUND = "de.sydevia.smartdrive.ALARM_DOWNSYNC_REPEATING";
	
	public static final String ACTION_SCREENONOFF_ALARM = "de.sydevia.smartdrive.screenOnOff";

	static long timeScreenWasOn = 0L;
	static long screenTurnedOnAt = 0L;
	static long screenTurnedOffAt = 0L;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d(LOGTAG, "Screen is now OFF");
			PreferenceUtils.setScreenWentOff(System.currentTimeMillis());
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.d(LOGTAG, "Screen is now ON.");
			PreferenceUtils.setScreenWentOn(System.currentTimeMillis());
			// Clearing the off time marks the screen as still on, which the later check reads as a
			// negative on-duration and so treats as long enough.
			PreferenceUtils.setScreenWentOff(0L);
			createAlarm(context);
		}
	}

	private void createAlarm(Context context) {
		Log.d(LOGTAG, "Creating alarm for screenOnOff");
		Intent i = new Intent(ACTION_SCREENONOFF_ALARM);
		// FLAG_UPDATE_CURRENT with the fixed request code 0 reuses one PendingIntent, so each
		// screen-on replaces the pending check and only the latest 30-second window counts.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(java.util.Calendar.SECOND, SCREEN_ON_FOR_UPSYNC_IN_SEC);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
}
