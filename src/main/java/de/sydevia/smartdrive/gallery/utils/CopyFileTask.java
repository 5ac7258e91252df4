package de.sydevia.smartdrive.gallery.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.IOException;

public class CopyFileTask extends AsyncTask<RemoteFile, Void, Intent> {

	private final Context ctx;
	private final boolean isShare;

	public CopyFileTask(Context ctx, boolean isShare) {
		super();
		this.ctx = ctx;
		this.isShare = isShare;
	}

	/**
	 * Only params[0] is used; the result is null unless the file is marked offline available and
	 * its synced copy exists on disk.
	 */
	@Override
	protected Intent doInBackground(RemoteFile... params) {
		if(params != null && params.length > 0) {

			if(params[0] == null) {
				throw new IllegalArgumentException("remote file cannot be null");
			}
			RemoteFile rf = params[0];
			
			String filePath = RemoteFileHelper.getLocalPathForSynchedRemoteFile(rf);
			File file = new File(filePath);
			
			if(rf.isOfflineAvailable() && file.exists()) {
				return createIntent(rf, file);
			} else {
				return null;
			}
		}
		
		return null;
	}

	private Intent createIntent(RemoteFile rf, File file) {
		// change filename
		Intent intent = null;
		
		// The copy is shared under a separate temp share file; a failed copy gives no intent, so
		// the user is told the file can't be shared.
		File originalFilename = RemoteFileHelper.generateTempShareFile(rf);
		try {
			SmartDriveUtils.copyFile(file, originalFilename);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		if(isShare) {
			intent = SmartDriveUtils.buildShareIntentForAll(ctx, originalFilename.getAbsolutePath());
		} else {
			intent = SmartDriveUtils.buildStartIntent(originalFilename.getAbsolutePath());
		}
								
		// Asks the media scanner to index the copied file so other apps can see it.
		Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + originalFilename.getAbsolutePath()));
		ctx.sendBroadcast(i);
		
		// Shares go through a chooser; a plain view intent is returned as is.
		return intent == null ? null : (isShare ? Intent.createChooser(intent, ctx.getString(R.string.imageview_share_menu_title)) : intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity context.
	 */
	@Override
	protected void onPostExecute(Intent result) {
		if(result != null) {
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(result);
		} else {
			Toast.makeText(ctx, "Can't share file!", Toast.LENGTH_SHORT).show();
		}
	}
	
	

}
