/*
 * Refreshes the default folders off the UI thread; any exception is dropped, so the caller gets
 * neither a result nor a failure signal.
 */
package de.sydevia.smartdrive.task.asynctask;

import android.os.AsyncTask;

import de.sydevia.smartdrive.data.json.JsonAccessStrategy;

public class UpdateDefaultFoldersTask extends AsyncTask<Void, Void, Void> {
	
	@Override
	protected Void doInBackground(Void... args) {
		JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
		try {
			jsonAccessStrategy.updateDefaultFolders();
		} catch (Exception e) {
			// do nothing
		}
		return null;
	}

}
