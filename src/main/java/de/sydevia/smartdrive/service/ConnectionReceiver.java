/*
 * Reacts to any received broadcast by handing work to a background AsyncTask. That task reads the
 * configured offline-availability connection type and starts DownloadUploadService with the
 * connection-changed operation and that type.
 */
package de.sydevia.smartdrive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.utils.PreferenceUtils;

public class ConnectionReceiver extends BroadcastReceiver {
	
	private static final boolean DEBUG = false;
	private static final String LOGTAG = ConnectionReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		new CallServiceTask().execute(context);
	}
	
	/**
	 * Being a static nested class, the task keeps no reference to the receiver instance.
	 */
	private static class CallServiceTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... params) {
			// When the preference is unset, "WLAN" is passed on.
			String configConnectionType = PreferenceUtils.getString("offAvailConnectionType", "WLAN");
	
			Intent service = new Intent(params[0], DownloadUploadService.class);
			service.putExtra("DownloadUploadService.Operation", Operation.CONNCETION_CHANGED.getType());
			service.putExtra("DownloadUploadService.Configuration", configConnectionType);		
			params[0].startService(service);
			return null;
		}
		
	}

}
