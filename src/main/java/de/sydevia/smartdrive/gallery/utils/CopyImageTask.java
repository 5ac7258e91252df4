/*
 * Builds a share or view intent for a remote image off the main thread, then launches it or shows
 * a toast. A synced original file is used directly when one exists. Otherwise the task derives a
 * temp file path from a briefly renamed copy of the file's name, and for the medium size it
 * downloads the viewer thumbnail if it is missing. The result is wrapped in a chooser when
 * sharing, and a media scan broadcast is sent for the file involved.
 */
package de.sydevia.smartdrive.gallery.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

public class CopyImageTask extends AsyncTask<RemoteFile, Void, Intent> {

	private final boolean isShare;
	private final Context ctx;
	private final boolean useOriginalPicture;

	public CopyImageTask(Context ctx, boolean isShare, boolean useOriginalPicture) {
		super();
		this.ctx = ctx;
		this.isShare = isShare;
		this.useOriginalPicture = useOriginalPicture;
	}

	@Override
	protected Intent doInBackground(RemoteFile... params) {
		if(params != null && params.length > 0) {
			RemoteFile rf = params[0];
			RemoteFileHelper.assertValidRemoteFile(rf);
			final String name = rf.getName();
			
			Intent intent;
			// The local synced file is used only if all three conditions hold. A current local
			// path of "-" sends the request down the temp-file branch instead.
			if(rf.isOfflineAvailable() && useOriginalPicture && !"-".equals(rf.getCurrentLocalPath())) {
				intent = useSynchedOriginalFile(rf);
			} else {
				String thumbPath;
				File destinationFile;
				
				if(useOriginalPicture) {
					// Renames rf in place; the new name feeds the temp file path generated next,
					// and the caller's object gets its own name back below.
					rf.setName(getNewFilename("", rf.getName()));
					destinationFile = RemoteFileHelper.generateTempShareFile(rf);
					thumbPath = destinationFile.getAbsolutePath();
				} else {
					// The medium variant takes the suffix before the extension. The intent points
					// at the viewer thumbnail path, while destinationFile is only used for the
					// media scan.
					rf.setName(getNewFilename("_medium", rf.getName()));
					destinationFile = RemoteFileHelper.generateTempShareThumbFile(rf);
					
					thumbPath = RemoteFileHelper.generateViewerThumbPath(rf);
					File thumb = SmartDriveUtils.fileFromPath(thumbPath);
					long lastModified = rf.getLastModified(); 
					// The thumbnail is fetched only when it is missing, using the file's
					// last-modified time.
					if(!thumb.exists()) {
						JsonAccessStrategy jsonStrategy = new JsonAccessStrategy();
						boolean result = jsonStrategy.downloadThumb(rf.getViewerThumbnailUrl(), thumb.getAbsolutePath(), lastModified);
						if(result && thumb.exists()) {
						}
					}
				}
				// This restores the caller's name. An exception thrown before this line leaves rf
				// renamed.
				rf.setName(name);
				
				
				if(isShare) {
					intent = SmartDriveUtils.buildShareIntentForImage(ctx, thumbPath);
				} else {
					intent = SmartDriveUtils.buildStartIntent(thumbPath);
				}
										
				ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + destinationFile.getAbsolutePath())));
			}
			
			// Both branches share this wrapping, so a null intent from a builder becomes the toast
			// in onPostExecute.
			return intent == null ? null : (isShare ? Intent.createChooser(intent, ctx.getString(R.string.imageview_share_menu_title)) : intent);
		} else {
			return null;
		}
	}

	/**
	 * Shares or opens the synced file in place without copying it, and asks the media scanner to
	 * index that path.
	 */
	public Intent useSynchedOriginalFile(RemoteFile rf) {
		Intent intent;
		if(isShare) {
			intent = SmartDriveUtils.buildShareIntentForImage(ctx, rf.getCurrentLocalPath());
		} else {
			intent = SmartDriveUtils.buildStartIntent(rf.getCurrentLocalPath());
		}
								
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + rf.getCurrentLocalPath())));
		return intent;
	}

	@Override
	protected void onPostExecute(Intent result) {
		if(result != null) {
            // NEW_TASK is needed because ctx may not be an Activity.
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(result);
		} else {
			Toast.makeText(ctx, "Can't share image!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Inserts the suffix before the last dot. For example, "photo.jpg" with "_medium" gives
	 * "photo_medium.jpg", and "a.tar.gz" gives "a.tar_medium.gz". An empty suffix returns the name
	 * unchanged.
	 */
	private String getNewFilename(String suffix, String name) {
		if(name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		
		int lastDot = name.lastIndexOf('.');
		if(lastDot < 0) {
			// no extension: append the suffix at the end
			return name + suffix;
		}
		String first = name.substring(0, lastDot);
		String last = name.substring(lastDot);
		
		return first + suffix + last;
	}

}
