/*
 * Handles the three downsync alarm actions and ignores any other action. If auto-refresh is
 * allowed on the current connection, it zeroes the stored downsync timeout; otherwise it registers
 * the alarm again.
 */
package de.sydevia.smartdrive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

public class DownSyncAlarmReceiver extends BroadcastReceiver {
	
	private static final String LOGTAG = DownSyncAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("de.sydevia.smartdrive.ALARM_DOWNSYNC") ||
                intent.getAction().equals("de.sydevia.smartdrive.ALARM_DOWNSYNC_REPEATING") ||
                intent.getAction().equals("de.sydevia.smartdrive.ALARM_DOWNSYNC_REPEATING_APPACTIVE")) {
			Log.d(LOGTAG, "Alarm received for downsync.");
			if(SmartDriveUtils.isNetworkConnectionAutoRefreshAllowed()){
                Log.d(LOGTAG, "Starting downsync thread now");
                // Despite the log text, no thread is started here; only the stored downsync
                // timeout is set to zero.
                PreferenceUtils.setDownSyncTimeoutToZero();
			} else {
                Log.d(LOGTAG, "Connection not allowed, setting alarm to another 15 minutes");
                // The alarm is registered again with 15, the delay the log message calls minutes.
                ScreenAlarmReceiver.registerDownSyncAlarm(context, 15);
			}
		}
	}

}
