/*
 * Decides, 30 seconds after the screen came on, whether to schedule a one-shot upsync alarm.
 * onReceive reads the on and off timestamps that ScreenOnOffReceiver stores through
 * PreferenceUtils and stops when the screen was on only briefly. Otherwise handleScreenTimeout
 * picks a 15- or 60-minute delay from the age of the last upsync and registers it unless one is
 * pending. The static register methods are also used by UpSyncAlarmReceiver to reschedule.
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

public class ScreenAlarmReceiver extends BroadcastReceiver {

	private static final String LOGTAG = ScreenAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ScreenOnOffReceiver.ACTION_SCREENONOFF_ALARM)) {
			Log.d(LOGTAG, "Alarm received for screen-onoff");
			long screenTurnedOnAt = PreferenceUtils.getScreenWentOn();
			long screenTurnedOffAt = PreferenceUtils.getScreenWentOff();
			// Screen-on resets the off time to 0, so while the screen is still on this difference
			// is negative and falls to the sync branch; on at 1,000,000 ms and off at 1,020,000 ms
			// gives 20 s and returns early.
			long screenWasOnForSeconds = (screenTurnedOffAt - screenTurnedOnAt) / 1000L;

			if (screenWasOnForSeconds >= 0 && screenWasOnForSeconds < 30) {
				Log.d(LOGTAG, "Screen was on (" + screenWasOnForSeconds
						+ " seconds)for less than 30 seconds. Not doing anything.");
				return;
			} else {
				Log.d(LOGTAG, "screen timeout allows sync");
				handleScreenTimeout(context);
			}
		}
	}

	private void handleScreenTimeout(Context context) {
		Log.d(LOGTAG, "Screen was on for at least 30 seconds. Considering setting alarm.");

		// Example: a last upsync 7,200,000 ms ago gives 7200 s, above the 3600 s limit, so the
		// 15-minute alarm is chosen; 1800 s gives the 60-minute one.
		long secondsSinceLastUpsync = (System.currentTimeMillis() - PreferenceUtils.getLastUpsync()) / 1000L;
		if (secondsSinceLastUpsync > ScreenOnOffReceiver.TIME_SINCE_LAST_UPSYNC_IN_SEC) {
			Log.d(LOGTAG, "Last upsync was a long time ago. Setting alarm to short?");
			// The check keeps an already scheduled upsync from being pushed later by a new
			// screen-on.
			if (!isUpsyncAlarmRegistered(context)) {
				Log.d(LOGTAG, "Yes, setting alarm.");
				registerUpSyncAlarm(context, ScreenOnOffReceiver.ALARM_SHORT_IN_MIN);
			} else {
				Log.d(LOGTAG, "No, alarm is already set.");
			}
		} else {
			Log.d(LOGTAG, "Last upsync was in the near past. Setting alarm to long");
			if (!isUpsyncAlarmRegistered(context)) {
				Log.d(LOGTAG, "Yes, setting alarm.");
				registerUpSyncAlarm(context, ScreenOnOffReceiver.ALARM_LONG_IN_MIN);
			} else {
				Log.d(LOGTAG, "No, alarm is already set.");
			}
		}

	}

	public static void registerUpSyncAlarm(Context context, int minutesFromNow) {
		Log.d(LOGTAG, "Creating alarm: " + minutesFromNow + " minutes");
		Intent i = new Intent(ScreenOnOffReceiver.ALARM_UPSYNC);
		// Same action and request code 0 yield the same PendingIntent, so set() replaces any
		// earlier ALARM_UPSYNC alarm instead of adding one; RTC_WAKEUP uses wall-clock time and
		// wakes the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(java.util.Calendar.MINUTE, minutesFromNow);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}
	
	public static void registerDownSyncAlarm(Context context, int minutesFromNow) {
		Log.d(LOGTAG, "Creating alarm: " + minutesFromNow + " minutes");
		Intent i = new Intent(ScreenOnOffReceiver.ALARM_DOWNSYNC);
		// Uses ALARM_DOWNSYNC, so it replaces only a pending down-sync alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(java.util.Calendar.MINUTE, minutesFromNow);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}	

	private boolean isUpsyncAlarmRegistered(Context context) {
		Intent intent = new Intent(ScreenOnOffReceiver.ALARM_UPSYNC);
		// FLAG_NO_CREATE returns null instead of creating one, so non-null means a matching
		// ALARM_UPSYNC PendingIntent exists.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		return (pi != null);
	}
}
