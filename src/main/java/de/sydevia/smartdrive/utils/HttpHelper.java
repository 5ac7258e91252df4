package de.sydevia.smartdrive.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import de.sydevia.smartdrive.SmartDriveApplication;

/**
 * Network checks that decide whether mobile data may be used.
 */
public class HttpHelper {

	private static final String SELECTION_ROAMING = "name='data_roaming'";

	/**
	 * This method check the current roaming state
	 * @return true if there is no active network, if the network is connected and not roaming,
	 * or if data roaming is allowed; false otherwise.
	 */
	public static boolean checkRoamingState() {
		Context ctx = SmartDriveApplication.getContext();
		ConnectivityManager conMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		boolean result = true;
		// A missing or disconnected network gives true, since the roaming setting is only read
		// when a network object exists and it is either not connected or roaming.
		if(netInfo==null || !netInfo.isConnected() || netInfo.isRoaming()){
			if(netInfo != null){
				// The setting is read as a row of the secure settings table by name.
				Cursor cr = ctx.getContentResolver().query(Settings.Secure.CONTENT_URI, null, SELECTION_ROAMING, null, "");
				// count will be zero if the setting does not exist
				if(cr.getCount() == 1){
					cr.moveToNext();
					int dataOnRoaming = cr.getInt(cr.getColumnIndex(Settings.Secure.VALUE)); 
					cr.close();
					// Only a stored value of exactly 1 allows roaming.
					result = dataOnRoaming == 1;
				}
				else{
					cr.close();
					// A missing setting is treated as roaming not allowed.
					result = false;
				}
			}
		}
		else{
			result = true;
		}

		return result;
	}

}
