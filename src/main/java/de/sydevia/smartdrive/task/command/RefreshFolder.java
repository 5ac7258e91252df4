/*
 * Brings the locally cached database rows of a remote folder in line with the server. syncFolder
 * compares the folder's stored etag with the server's. When they match and no recursion is asked,
 * only the shared-folder flags are refreshed. Otherwise it lists the folder, diffs the listing
 * against the cached rows under an application-wide lock, and applies adds, updates and removals.
 * New children of an offline available parent are queued in listRfToSync and downloaded after the
 * lock is released. It then stores the server etag, notifies observers if anything changed and,
 * when recursive, descends into subfolders; the async variants run this on an AsyncTask.
 */
package de.sydevia.smartdrive.task.command;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RefreshFolder extends BaseTask {
	
	private static final String LOGTAG = RefreshFolder.class.getSimpleName();
	
	/**
	 * Paths of newly inserted files whose parent folder is offline available; filled by
	 * handleFilesToAdd and drained and cleared in syncFolder before it recurses, so each folder
	 * level starts with an empty list.
	 */
	private final ArrayList<String> listRfToSync = new ArrayList<String>();
	
	public RefreshFolder(Context context) {
		super(context);
	}
	
	/**
	 * Same as the three-argument form with shared-folder flags refreshed.
	 */
	public Boolean refreshRemoteDirectory(final PathHolder holder, final boolean isRecursive) throws SmartDriveException {
		return refreshRemoteDirectory(holder, isRecursive, true);
	}
	
	/**
	 * A SmartDriveException from syncFolder is swallowed only while the stored username is empty,
	 * so a logged-out refresh still reports true; with a username it is rethrown. Every call that
	 * returns yields true.
	 */
	public Boolean refreshRemoteDirectory(final PathHolder holder, final boolean isRecursive, final boolean updateSharedFolder) throws SmartDriveException {
		if (holder == null || holder.getPath() == null) {
			throw new IllegalArgumentException("Path must not be null or empty!");
		}
		
		try {
			syncFolder(holder.getPath(), isRecursive, updateSharedFolder);
		} catch (final SmartDriveException e) {
			if (!PreferenceUtils.getUsername().equals("")) {
				throw e;
			}
		}
		
		return true;
	}

	private void syncFolder(final String folderPath, final boolean isRecursive, final boolean updateSharedFolder) throws SmartDriveException {
		// Checked before any preference, server or database access, so a logged-out call fails
		// fast with BAD_CREDENTIALS.
		if (!SmartDriveUtils.isUserLoggedIn()) {
			throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
		}

		if (mContext == null) {
			throw new RuntimeException("context cannot be null now");
		}
		
		// retrieve current local etag
		String localFolderEtag = null;
		RemoteFile rfItself = null;
		// The root "." keeps its etag in preferences. Every other folder reads it from its own
		// RemoteFile row, which is dereferenced at once and later rewritten by updateVisited.
		if (folderPath.equals(".")) {
			localFolderEtag = PreferenceUtils.getRemoteRootEtag();
		} else {
			rfItself = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(folderPath);
			localFolderEtag = rfItself.getEtag();
		}

		// fetch the folder's etag from the server
		final JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
		final String serverFolderEtag = jsonAccessStrategy.getEtagFromProp(folderPath);
		
		// check if we really need to get down
		final String encodedPathForRemoteFileEntriesOfFolderUri = SmartDriveUtils.encodeNoPercentReplacement(folderPath);
		final Uri remoteFileEntriesOfFolderUri = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, encodedPathForRemoteFileEntriesOfFolderUri);
		
		boolean needSync = false;
		// A null local etag (folder never visited) or any difference forces a listing; for
		// example, local "a1" against server "b2" gives needSync true.
		if (localFolderEtag == null || !localFolderEtag.equals(serverFolderEtag)) {
			needSync = true;
		}
			
		// Fast path: an unchanged folder in a non-recursive call only re-reads its cached rows for
		// shared flags. A recursive call lists even unchanged folders so their children are still
		// visited.
		if (needSync == false && isRecursive == false) {
			if (updateSharedFolder) {
				refreshSharedFolders(remoteFileEntriesOfFolderUri);
			}
			return;
		}

		RemoteFile[] serverFiles;
		if (updateSharedFolder) {
			serverFiles = jsonAccessStrategy.lsAndRefreshSharedFolders(folderPath);
		} else {
			serverFiles = jsonAccessStrategy.ls(folderPath);
		}
		
		// A null listing leaves the stored etag untouched, so the next call compares against the
		// old value and tries again.
		if (serverFiles == null) {
			return;
		}

		RemoteFile[] cachedFiles;
		
		// lock the folders synchronization code to prevent multiple sync operations to run at same time
		final Object lock = SmartDriveApplication.getLockForFolderSync();
		
		// let's get down to business now
		boolean hasUpdate = false;
		// Holding the shared lock from reading the cached rows to writing the changes keeps two
		// syncs from diffing against half-applied rows. Downloads, etag storage and recursion run
		// after it is released.
		synchronized (lock) {
			// get remote file entries for folder from database
			cachedFiles = RemoteFileHelper.loadFiles(remoteFileEntriesOfFolderUri);
			if (cachedFiles == null) {
				throw new IllegalStateException("cachedFiles cannot be null");
			}
			
			// syncCachedRemoteFilesWithServer fills these three lists from the server listing and
			// the cached rows; each handler then reports whether it changed anything.
			final List<RemoteFile> filesToUpdate = new ArrayList<RemoteFile>();
			final List<RemoteFile> filesToRemove = new ArrayList<RemoteFile>();
			final List<RemoteFile> filesToAdd = new ArrayList<RemoteFile>();

			// synchronize remote files
			RemoteFileHelper.syncCachedRemoteFilesWithServer(serverFiles, cachedFiles, filesToUpdate, filesToRemove, filesToAdd);

			// handle new files
			hasUpdate = handleFilesToAdd(folderPath, remoteFileEntriesOfFolderUri, hasUpdate, filesToAdd);
			// handle updated files
			hasUpdate = handleFilesToUpdate(hasUpdate, filesToUpdate);
			// handle deleted files
			hasUpdate = handleFilesToRemove(hasUpdate, filesToRemove);
		}
		
		// cachedFiles holds the rows as read before this pass, so files inserted just now are not
		// in it; those are reached through listRfToSync instead.
		if (isRecursive) {
			addSyncToNewChildrenMaybe(cachedFiles);
		}
		
		// Each queued path is reloaded from the database so the download works on the freshly
		// inserted row.
		for (String uridata : listRfToSync) {		
				RemoteFile rfToSync = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(uridata);
				RemoteFileHelper.makeOfflineAvailable(null, new RemoteFile[] { rfToSync }, null, null);
		}
		// Cleared before the recursive calls below reuse this instance's list.
		listRfToSync.clear();

		// store new etag
		if (folderPath.equals(".")) {
			PreferenceUtils.setRemoteRootEtag(serverFolderEtag);
		} else {
			if (rfItself == null) {
				throw new IllegalStateException("remote file cannot be null here");
			}
			
			// The row is rewritten only when its etag actually differs from the server's.
			if (rfItself.getEtag() == null || !rfItself.getEtag().equals(serverFolderEtag)) {
				updateVisited(rfItself, serverFolderEtag);
			}
		}
		
		// One change notification for the whole folder, sent after all adds, updates and removals.
		if (hasUpdate) {
			mContext.getContentResolver().notifyChange(remoteFileEntriesOfFolderUri, null);
		}
		
		if (isRecursive) {
			// Recursion walks the server listing, so folders added in this pass are descended into
			// too. Folders in the backup area or the trash folder are skipped.
			for (RemoteFile sf : serverFiles) {
				if (sf.isDirectory()) {
					String sfPath = sf.getFolder() + "/" + sf.getName();
	
					// continue recursion if the directory has no folder,
					// or is neither in backup nor the trash folder
					if (sf.isDirectory() && (sf.getFolder() == null
							|| !RemoteFileHelper.isRemoteFileInBackup(sf)
							&& !RemoteFileHelper.isTrashFolder(sfPath))) {
						syncFolder(sfPath, isRecursive, updateSharedFolder);
					}
				}
			}
		}
	}

	/**
	 * Deletes the cached row of every vanished entry; any removal sets hasUpdate.
	 */
	private boolean handleFilesToRemove(boolean hasUpdate, final List<RemoteFile> filesToRemove) {
		for (RemoteFile rmFile : filesToRemove) {
			hasUpdate = true;
			RemoteFileHelper.deleteRemoteFile(rmFile);
		}
		return hasUpdate;
	}

	/**
	 * An entry counts as changed only when its server lastModified exceeds that of the local
	 * synched file; File.lastModified gives 0 for a missing file, so any positive server time wins
	 * then. The etag is dropped from the values so the stored etag column keeps its value.
	 */
	private boolean handleFilesToUpdate(boolean hasUpdate, final List<RemoteFile> filesToUpdate) throws SmartDriveException {
		for (RemoteFile updateFile : filesToUpdate) {
			String localPath = RemoteFileHelper.getLocalPathForSynchedRemoteFile(updateFile);
			File localFile = new File(localPath);
			if (updateFile.getLastModified() > localFile.lastModified()) {
				hasUpdate = true;
				ContentValues updateFileContentValues = updateFile.asContentValues();
				updateFileContentValues.remove("etag");

				final String uriString = "" + updateFile.getId();
				final Uri updateFileUri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, uriString);
				mContext.getContentResolver().update(updateFileUri, updateFileContentValues, null, null);

				// Directories get only the row update; files go on to the thumbnail, local copy
				// and offline-state handling.
				if (updateFile.isDirectory()) {
					// updating directories in database
					// nothing todo here
					if (updateFile.isOfflineAvailable()) {
						Log.w(LOGTAG, "anything needed here? " + updateFile.getUri());
					}
				} else {
					updateRemotelyChangedRemoteFile(updateFile, updateFileUri);
				}
			}
		}
		return hasUpdate;
	}

	/**
	 * Builds one ContentValues per new entry and inserts them all with a single bulkInsert into
	 * the folder URI. A regular file already present at the expected local path is recycled: its
	 * md5 is recorded and it is marked offline available; otherwise it is marked not offline
	 * available.
	 */
	private boolean handleFilesToAdd(final String folderPath, final Uri remoteFileEntriesOfFolderUri, boolean hasUpdate, final List<RemoteFile> filesToAdd) {
		ContentValues[] insertValues = new ContentValues[filesToAdd.size()];
		
		//get state of parent
		final RemoteFile parentRF = RemoteFileHelper.getRemoteFileFromPath(folderPath);
		boolean parentInSync = parentRF.isOfflineAvailable();
		
		int pos = 0;
		for (RemoteFile newFile : filesToAdd) {
			// check first if there is a local file we can recycle to avoid downloading again
			File checkForLocalFile = new File(SmartDriveUtils.getExpectedLocalPath(newFile.getUri()));
			if (checkForLocalFile.exists() && checkForLocalFile.isFile()) {
				String md5 = SmartDriveUtils.getMd5Checksum(checkForLocalFile);
				newFile.setMd5sum(md5);
				newFile.setOfflineAvailable(OfflineAvailableState.OFFLINE_AVAILABLE.getType());
			} else {
				newFile.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType());
			}

			hasUpdate = true;
			ContentValues newFileContentValues = newFile.asContentValues();
			// the etag is not inserted
			newFileContentValues.remove("etag");
			insertValues[pos++] = newFileContentValues;

			if (parentInSync) {
				listRfToSync.add(newFile.getUri());
			}
		}

		// bulkInsert is skipped when nothing is new.
		if (insertValues.length > 0) {
			mContext.getContentResolver().bulkInsert(remoteFileEntriesOfFolderUri, insertValues);
		}
		return hasUpdate;
	}
	
	/**
	 * Walks the cached rows and starts a download in two cases. One is an offline available file
	 * whose synched local copy is missing. The other is any non-".part" entry of a non-root folder
	 * whose parent row is offline available and whose expected local file is missing. The folder
	 * path is taken from the first entry's uri, and the parent row is loaded once, lazily; an
	 * empty array does nothing.
	 */
	private void addSyncToNewChildrenMaybe(RemoteFile[] files) {
		String folderpath = null; RemoteFile parentRF = null;
		for (RemoteFile rf : files) {
			if (folderpath == null) {
				String urix = rf.getUri(); 
				folderpath = SmartDriveUtils.getParent(urix);
			}
			
			//we already might have the first version!
			if (rf.isOfflineAvailable() && !rf.isDirectory()) {
				File mayExist  = rf.getLocalSynchedFile();
				if (!mayExist.exists())  {
					RemoteFileHelper.makeOfflineAvailable(null, new RemoteFile[] { rf }, null, null);
				}
			} 

			// download missing children of an offline available parent, skipping partial files
			if (!folderpath.equals(".") && !rf.getName().endsWith(".part")) {
				if (parentRF == null) 
					parentRF = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(folderpath);
				
				// A null name is taken as no row for the parent, so nothing is downloaded through
				// it.
				if ((parentRF.getName() != null) && parentRF.isOfflineAvailable()) {
					String localPath = SmartDriveUtils.getExpectedLocalPath(rf.getUri());
					File localFile = new File(localPath);
					if (!localFile.exists()) {
						RemoteFileHelper.makeOfflineAvailable(null, new RemoteFile[] { rf }, null, null);						
					}
				}
			}
		}
	}

	/**
	 * Re-reads the folder's cached rows and the server's shared-folder map. If the map can't be
	 * fetched, the error is logged and all flags stay as they are. Otherwise each row is reloaded
	 * by its uri, flagged shared exactly when its path is a key of the map, and written back.
	 */
	private void refreshSharedFolders(final Uri remoteFileEntriesOfFolderUri) {
		final RemoteFile[] files = RemoteFileHelper.loadFiles(remoteFileEntriesOfFolderUri);
		
		final JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
		Map<String, String> sharedFolders = null;
		try {
			sharedFolders = jsonAccessStrategy.getSharedFolders();
		} catch (final SmartDriveException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "could not load shared folders");
		}
		
		if (sharedFolders == null) {
			Log.e(LOGTAG, "could not load shared folders");
			return;
		}

		for (final RemoteFile remoteFile : files) {
			String path = remoteFile.getUri();
			if (path.startsWith(".")) {
				// replaceFirst takes a regex, hence the escaped dot; for example "./Photos"
				// becomes "/Photos" for the map lookup.
				path = path.replaceFirst("\\.", "");
			}
			
			final RemoteFile rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(remoteFile.getUri());
			if (sharedFolders.containsKey(path)) {
				rf.setSharedFolder(true);
			} else {
				rf.setSharedFolder(false);
			}
			
			RemoteFileHelper.updateRemoteFile(rf);
		}
	}

	/**
	 * Drops the cached thumbnail and compares the md5 of the local file at the expected path with
	 * the remote one. For an offline available file with a differing md5, the synched copy is
	 * deleted, the offline state cleared and a fresh download started. For any other file the temp
	 * file is removed; on equal md5 it is flagged offline available, written back with its etag
	 * kept, and observers of the file and its parent folder are notified.
	 */
	private void updateRemotelyChangedRemoteFile(final RemoteFile updateFile, final Uri updateFileUri) throws SmartDriveException {
		// remove thumb from cache
		RemoteFileHelper.removeThumb(updateFile);

		String localFilePath = SmartDriveUtils.getExpectedLocalPath(updateFile.getAbsolutePath());
		boolean resultEqualMd5 = RemoteFileHelper.isLocalAndRemoteFilesHaveSameMd5(localFilePath, false);

		// file updated on server and offline available, we need to sync the latest version
		if (updateFile.isOfflineAvailable()) {
			if (!resultEqualMd5) {

				File localSynchedFile = new File(RemoteFileHelper.getLocalPathForSynchedRemoteFile(updateFile));
				if (localSynchedFile.exists()) {
					localSynchedFile.delete();
				}

				RemoteFileHelper.removeOfflineAvailable(mContext, updateFileUri, updateFile);
				RemoteFileHelper.makeOfflineAvailable(null, new RemoteFile[] { updateFile }, null, null);
			}
		} else {
			// remove temp file
			RemoteFileHelper.removeTempFile(updateFile);

			if (resultEqualMd5) {
				// we flag the remotefile as offline available when they have the same md5 
				updateFile.setOfflineAvailable(OfflineAvailableState.OFFLINE_AVAILABLE.getType());
				ContentValues updateFileContentValues = updateFile.asContentValues();
				updateFileContentValues.remove("etag");
				mContext.getContentResolver().update(updateFileUri, updateFileContentValues, null, null);

				SmartDriveUtils.notifyObserver(updateFile.getAbsolutePath());
				String encodedParentPath = SmartDriveUtils.encodeWithPercentReplacement(updateFile.getFolder());
				Uri u =  Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, encodedParentPath);
				mContext.getContentResolver().notifyChange(u, null);
			}
		}
	}

	/**
	 * Writes the whole row with the server etag, marking the folder as visited at that version;
	 * syncFolder calls it only after the listing was applied.
	 */
	private void updateVisited(RemoteFile rf, String serverFolderEtag) {
		if (rf == null) {
			throw new IllegalArgumentException("remoteFile cannot be null");
		}
		
		if (serverFolderEtag == null) {
			throw new IllegalArgumentException("etag cannot be null");
		}
		
		ContentValues values = rf.asContentValues();
		values.put("etag", serverFolderEtag);

		final String uriString = "" + rf.getId();
		final Uri updateFileUri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, uriString);
		mContext.getContentResolver().update(updateFileUri, values, null, null);
	}
	
	public void refreshRemoteDirectoryAsync(final PathHolder holder, final boolean isRecursive, final BooleanAsyncCallback callback) {
		refreshRemoteDirectoryAsync(holder, isRecursive, true, callback);
	}
	
	/**
	 * Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on, execute is
	 * serial, so the thread-pool executor keeps a refresh from queuing behind other AsyncTasks.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void refreshRemoteDirectoryAsync(final PathHolder holder, final boolean isRecursive, final boolean updateSharedFolder, final BooleanAsyncCallback callback) {
		RefreshDirectoryTask task = new RefreshDirectoryTask(callback, isRecursive, updateSharedFolder);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(holder);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
		}
	}
	
	/**
	 * Runs refreshRemoteDirectory on a worker thread and hands the outcome to the callback on the
	 * UI thread.
	 */
	private class RefreshDirectoryTask extends AsyncTask<PathHolder, Void, Boolean> {
		
		private final BooleanAsyncCallback mCallback;
		private final boolean mIsRecursive;
		private final boolean mUpdateSharedFolders;
		
		public RefreshDirectoryTask(final BooleanAsyncCallback callback, boolean isRecursive, boolean updateSharedFolders) {
			this.mCallback = callback;
			this.mIsRecursive = isRecursive;
			this.mUpdateSharedFolders = updateSharedFolders;
		}
		
		@Override
		protected Boolean doInBackground(PathHolder... params) {
			// Lowers the worker thread below the default priority.
			android.os.Process.setThreadPriority(9);
			
			// Exactly one non-null holder is accepted.
			if (params.length != 1 || params[0] == null) {
				throw new IllegalArgumentException("Parameter must not be null or empty!");
			}
			
			Boolean result = true;
			final PathHolder holder = params[0];
			try {
				result = refreshRemoteDirectory(holder, mIsRecursive, mUpdateSharedFolders);
			} catch (final SmartDriveException e) {
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (this.mCallback != null) {
				// A null result is reported as failure.
				if (result == null) {
					this.mCallback.onSuccess(false);
				} else {
					this.mCallback.onSuccess(result);
				}
			}
		}
		
	}
}
