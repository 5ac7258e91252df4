/*
 * Clears the offline-available state of every entry below a remote folder, whose path is the first
 * task parameter; without parameters nothing runs. Each entry's row is updated through the content
 * resolver. Files are moved from the synced location to temp. For subfolders, the matching local
 * folder is deleted if it is empty, and so are its empty parents up to the user-specific sync
 * folder.
 */
package de.sydevia.smartdrive.task.asynctask;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.AsyncTask;

import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

public class RemoveOfflineAvailableTask extends AsyncTask<String, Void, Void> {

	private static final String LOGTAG = RemoveOfflineAvailableTask.class.getSimpleName();

	private final ContentResolver contentResolver;

	public RemoveOfflineAvailableTask(ContentResolver resolver) {
		this.contentResolver = resolver;
	}

	@Override
	protected Void doInBackground(String... params) {
		if (params != null && params.length > 0) {
			removeOfflineAvailableStateFromFolder(params[0]);
		}
		return null;
	}

	/**
	 * Depth first: the recursion into a subfolder comes before its local removal, so its files
	 * have already been moved away when its emptiness is checked.
	 */
	private void removeOfflineAvailableStateFromFolder(String path) {
		final RemoteFile[] files = RemoteFileHelper.loadFiles(Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, SmartDriveUtils.encodeWithPercentReplacement(path)));
		for (RemoteFile rf : files) {

			final Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, rf.getId());
			// The flag is set on the loaded object first so that asContentValues carries the new
			// state into the update.
			rf.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType());
			contentResolver.update(uri, rf.asContentValues(), null, null);

			if (rf.isDirectory()) {
				removeOfflineAvailableStateFromFolder(rf.getUri());
				String expectedLocalPath = SmartDriveUtils.getExpectedLocalPath(rf.getUri());

				removeLocalSynchedFolderAndParentsIfEmpty(expectedLocalPath);
			} else {
				RemoteFileHelper.moveSyncedFileToTemp(rf);
			}
		}
	}

	/**
	 * A missing path ends the walk; an existing path that is not a directory throws
	 * IllegalArgumentException. For example, if sync/a/b is empty it is deleted, then sync/a is
	 * checked; the walk stops when the parent equals the user-specific sync folder, so this walk
	 * does not delete that folder.
	 */
	public void removeLocalSynchedFolderAndParentsIfEmpty(String expectedLocalPath) {
		final File f = new File(expectedLocalPath);
		if (f.exists()) {
			if (!f.isDirectory()) {
				throw new IllegalArgumentException("must be a folder");
			}
			if (f.list().length == 0) {
				f.delete();
				final String parent = SmartDriveUtils.getParent(expectedLocalPath);
				if (!parent.equals(SmartDriveUtils.getUserSpecificSyncFolder())) {
					removeLocalSynchedFolderAndParentsIfEmpty(parent);
				}
			}
		}
	}
}
