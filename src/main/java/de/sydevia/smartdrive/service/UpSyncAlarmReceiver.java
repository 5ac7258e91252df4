/*
 * Reacts to any of the three up-sync alarm actions. When network auto-refresh is allowed it only
 * resets the up-sync timeout through PreferenceUtils; otherwise it reschedules the one-shot
 * ALARM_UPSYNC alarm 15 minutes ahead.
 */
package de.sydevia.smartdrive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

public class UpSyncAlarmReceiver extends BroadcastReceiver {
	private static final String LOGTAG = UpSyncAlarmReceiver.class.getSimpleName();

	public UpSyncAlarmReceiver() {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ScreenOnOffReceiver.ALARM_UPSYNC)
				|| intent.getAction().equals(ScreenOnOffReceiver.ALARM_UPSYNC_REPEATING_BACKGROUND) 
				|| intent.getAction().equals(ScreenOnOffReceiver.ALARM_UPSYNC_REPEATING_APPACTIVE)) {
			Log.d(LOGTAG, "Alarm received for upsync.");
			if (SmartDriveUtils.isNetworkConnectionAutoRefreshAllowed()) {
				Log.d(LOGTAG, "Starting upsync thread now");
				PreferenceUtils.setUpSyncTimeoutToZero();
			} else {
				Log.d(LOGTAG, "Connection not allowed, setting alarm to another 15 minutes");
				// Replaces any pending one-shot up-sync alarm, so retries move forward in
				// 15-minute steps until the connection is allowed.
				ScreenAlarmReceiver.registerUpSyncAlarm(context, ScreenOnOffReceiver.ALARM_SHORT_IN_MIN);
			}
		}
	}

}
