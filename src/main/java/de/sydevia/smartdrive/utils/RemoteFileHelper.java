/*
 * Keeps the app's local rows for remote files in step with the device file system and the server.
 * Rows are read, inserted, updated and deleted through RemoteFileContentProvider URIs on the
 * application context's ContentResolver. Each row's thumbnail, temp and synced copies live at
 * paths derived from its id, uri, folder and name. A server listing is diffed against cached rows
 * into update, remove and add lists that the caller applies. Offline availability is turned on by
 * starting an OfflineAvailable task, and turned off by clearing the row's flag, sending
 * notifications and then moving the local copy or starting a RemoveOfflineAvailableTask. Cursor
 * predicates sort folder rows into trash, music, picture, movie and document folders using the
 * dirtype column and preference defaults.
 */
package de.sydevia.smartdrive.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.asynctask.RemoveOfflineAvailableTask;
import de.sydevia.smartdrive.task.command.OfflineAvailable;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helper for RemoteFiles.
 */
public final class RemoteFileHelper {

	/**
	 * Freshness window used by isUpToDate: a cached row whose lastSync is older than now minus
	 * this value counts as stale even when every other compared field matches.
	 */
	private static final long EIGHTHOURS_IN_MS = SmartDriveConstants.HOUR_IN_MS * 8L;

	/**
	 * Each of these sets holds only the single preference default for its category, and is rebuilt
	 * by initArrayValues on every cursor predicate call. It stays null until the first such call.
	 */
	private static Set<String> musicFolderSet = null;
	private static Set<String> movieFolderSet = null;
	private static Set<String> pictureFolderSet = null;
	private static Set<String> documentFolderSet = null;
	private static Set<String> trashFolderSet = null;

	private static final String LOGTAG = "RemoteFileHelper";

	/**
	 * Rebuilds all five sets from the current preferences on every call, so a changed default
	 * folder takes effect on the very next predicate check. It is synchronized on the class so
	 * that two threads never build the sets at the same time.
	 */
	private static synchronized void initArrayValues() {
		pictureFolderSet = new HashSet<String>();
		pictureFolderSet.add(PreferenceUtils.getDefaultPictureFolder());
		movieFolderSet = new HashSet<String>();
		movieFolderSet.add(PreferenceUtils.getDefaultVideoFolder());
		musicFolderSet = new HashSet<String>();
		musicFolderSet.add(PreferenceUtils.getDefaultMusicFolder());
		documentFolderSet = new HashSet<String>();
		documentFolderSet.add(PreferenceUtils.getDefaultDocumentsFolder());
		trashFolderSet = new HashSet<String>();
		trashFolderSet.add(PreferenceUtils.getDefaultTrashFolder());
	}

	private RemoteFileHelper() {

	}

	/**
	 * Directories are skipped entirely. For a file, the list thumbnail and the viewer thumbnail
	 * are each removed only when the matching URL is non-empty and the file exists on disk; a
	 * failed delete is logged and not thrown.
	 */
	public static void removeThumb(RemoteFile file) {
		if (!file.isDirectory()) {
			if (!"".equals(file.getThumbnailUrl())) {
				File f = new File(generateThumbPath(file));
				if (f.exists()) {
					final boolean ret = f.delete();
					if (!ret) {
						Log.w(LOGTAG, "Removal of Thumbnail failed!");
					}
				}
			}

			if (!"".equals(file.getViewerThumbnailUrl())) {
				File f = new File(generateViewerThumbPath(file));
				if (f.exists()) {
					final boolean ret = f.delete();
					if (!ret) {
						Log.w(LOGTAG, "Removal of Thumbnail failed!");
					}
				}
			}
		}
	}

	/**
	 * Uses the same path that generateTempFilePath builds. A missing file is a no-op, and a failed
	 * delete is only logged.
	 */
	public static void removeTempFile(RemoteFile updateFile) {
		File f = new File(generateTempFilePath(updateFile));
		if (f.exists()) {
			final boolean ret = f.delete();
			if (!ret) {
				Log.w(LOGTAG, "Removal of Temp File failed!");
			}
		}
	}

	/**
	 * Thumbnails are keyed by row id, so id 42 becomes thumbFolder + "42.png" here and thumbFolder
	 * + "42.2.png" for the viewer version. The folder string is concatenated directly, so any
	 * separator has to come from it.
	 */
	public static String generateThumbPath(RemoteFile file) {
		return SmartDriveUtils.getUserSpecificThumbFolder() + file.getId() + ".png";
	}

	public static String generateViewerThumbPath(RemoteFile file) {
		return SmartDriveUtils.getUserSpecificThumbFolder() + file.getId() + ".2.png";
	}

	/**
	 * Mirrors the remote folder under the temp folder: folder F and name N give tempFolder + F +
	 * "/" + N. This is built from getFolder, unlike getLocalPathForTempRemoteFile, which derives
	 * the folder from the uri.
	 */
	public static String generateTempFilePath(RemoteFile remoteFile) {
		return SmartDriveUtils.getUserSpecificTempFolder() + remoteFile.getFolder() + "/" + remoteFile.getName();
	}

	/**
	 * Builds the same path as generateTempFilePath and wraps it in a File. Nothing is created on
	 * disk.
	 */
	public static File generateTempShareFile(RemoteFile file) {
		String path = SmartDriveUtils.getUserSpecificTempFolder() + file.getFolder() + "/" + file.getName();
		File newFile = new File(path);
		return newFile;
	}

	/**
	 * Keyed by the file name rather than the row id, unlike generateThumbPath, and placed directly
	 * in the thumb folder.
	 */
	public static File generateTempShareThumbFile(RemoteFile file) {
		String path = SmartDriveUtils.getUserSpecificThumbFolder() + file.getName();
		File newFile = new File(path);
		return newFile;
	}

	/**
	 * Removes given RemoteFile entry from local DB and removes any locally
	 * available files and thumbnails as well.
	 * 
	 * @param file
	 *            RemoteFile to remove
	 * @return always true
	 */
	public static boolean deleteRemoteFile(RemoteFile file) {
		// Local artifacts are cleared first, while the RemoteFile still holds the id, uri, folder
		// and name that the path helpers read. Thumbnails and the temp copy go first, then the
		// folder tree or the synced copy.
		removeThumb(file);
		removeTempFile(file);
		if (file.isDirectory()) {
			final String expectedLocalPath = SmartDriveUtils.getExpectedLocalPath(file.getUri());
			SmartDriveUtils.deleteFileOrFolder(expectedLocalPath);

		} else {
			moveSyncedFileToTemp(file);
		}
		Context context = SmartDriveApplication.getContext();
		// The row is addressed by its numeric id appended to the single-entry URI. The number of
		// deleted rows is ignored, which is why the method always returns true.
		Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, String.valueOf(file.getId()));
		context.getContentResolver().delete(uri, null, null);
		return true;
	}

	/**
	 * An offline state of 0 is treated as unset and replaced with NOT_OFFLINE_AVAILABLE before the
	 * content values are built. The row is addressed by its uri encoded with percent replacement,
	 * and success means the provider returned a non-null URI.
	 */
	public static boolean saveNewRemoteFile(RemoteFile rf) {
		if (rf.getOfflineAvailable() == 0) {
			rf.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE);
		}
		ContentValues values = rf.asContentValues();
		final String encodedPath = SmartDriveUtils.encodeWithPercentReplacement(rf.getUri());
		Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodedPath);
		ContentResolver cr = SmartDriveApplication.getContext().getContentResolver();
		Uri insertUri = cr.insert(uri, values);
		return insertUri != null;
	}

	/**
	 * Loads RemoteFiles from the local saved data for the given content uri.
	 * 
	 * @param uri
	 *            content uri to query
	 * @return array of RemoteFile (can be empty)
	 */
	public static RemoteFile[] loadFiles(Uri uri) {
		// The result array is sized from getCount and filled in cursor order. A null cursor yields
		// an empty array, and the finally block closes any cursor that was opened.
		Cursor cr = null;
		RemoteFile res[];
		try {
			ContentResolver cResolver = SmartDriveApplication.getContext().getContentResolver();
			cr = cResolver.query(uri, null, null, null, null);
			if (cr != null) {
				int count = cr.getCount();
				res = new RemoteFile[count];
				if (count > 0) {
					// The loop stops when moveToNext returns false, which happens after getCount
					// rows, so every slot is filled.
					for (int i = 0; cr.moveToNext(); i++) {
						res[i] = new RemoteFile(cr);
					}
				}
			} else {
				res = new RemoteFile[0];
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return res;
	}

	/**
	 * Gets the RemoteFile information for a file or folder from local DB
	 * 
	 * @param path
	 *            the path for the file or folder
	 * @return RemoteFile instance, empty if no entry was found
	 */
	public static RemoteFile getRemoteFileFromPath(String path) {
		// Never returns null: when no row matches, the result is a fresh RemoteFile whose fields
		// are unset, and callers check getName or getFolder to notice this. Only the first
		// matching row is read. The path is encoded with percent replacement, so the lookup
		// succeeds only for rows addressed the same way.
		Cursor cr = null;
		RemoteFile res;
		try {
			res = new RemoteFile();
			ContentResolver cResolver = SmartDriveApplication.getContext().getContentResolver();
			final String pathEnc = SmartDriveUtils.encodeWithPercentReplacement(path);
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, pathEnc);
			cr = cResolver.query(uri, RemoteFileContentProvider.ALL_COLUMNS, null, null, null);
			if (cr != null) {
				int count = cr.getCount();
				if (count > 0) {
					cr.moveToNext();
					res = new RemoteFile(cr);
				}
			}

		} finally {
			if (cr != null)
				cr.close();
		}
		return res;
	}

	/**
	 * Performs the same lookup as getRemoteFileFromPath but encodes without percent replacement,
	 * and rejects a null path. updateRemoteFileAfterUpload,
	 * updateOffAvailableStateAndMd5ForFilePath and isAnyParentOffAvailable use this variant, so
	 * the chosen encoding decides which rows they find.
	 */
	public static RemoteFile getRemoteFileFromPathNoPercentTrick(String path) {
		if (path == null) {
			throw new IllegalArgumentException("path cannot be null");
		}
		Cursor cr = null;
		RemoteFile res;
		try {
			res = new RemoteFile();
			ContentResolver cResolver = SmartDriveApplication.getContext().getContentResolver();
			final String pathEnc = SmartDriveUtils.encodeNoPercentReplacement(path);
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, pathEnc);
			cr = cResolver.query(uri, RemoteFileContentProvider.ALL_COLUMNS, null, null, null);
			if (cr != null) {
				int count = cr.getCount();
				if (count > 0) {
					cr.moveToNext();
					res = new RemoteFile(cr);
				}
			}

		} finally {
			if (cr != null)
				cr.close();
		}
		return res;
	}

	/**
	 * This method syncs the cached RemoteFiles in DB ('cachedFiles') with the
	 * provided RemoteFile info from the online service ('serverFiles').
	 * 
	 * RemoteFile's that are in both arrays, but are not consistent (e.g. size,
	 * last modified, type, ...) are added to the 'update' list. RemoteFile's
	 * that are only in cachedFiles are added to the 'remove' list, those only
	 * in serverFiles to the 'add' list.
	 * 
	 * @param serverFiles
	 *            RemoteFile info from the service
	 * @param cachedFiles
	 *            RemoteFile info arrays from DB
	 * @param update
	 *            List<RemoteFile> that are out of date
	 * @param remove
	 *            List<RemoteFile> that do not exist any more on server
	 * @param add
	 *            List<RemoteFile> that are new on server
	 */
	public static void syncCachedRemoteFilesWithServer(RemoteFile serverFiles[], RemoteFile cachedFiles[],
			List<RemoteFile> update, List<RemoteFile> remove, List<RemoteFile> add) {
		// All five arguments are checked up front. The output lists are only appended to and never
		// cleared, so anything they already hold is kept.
		if (serverFiles == null) {
			throw new IllegalArgumentException("serverFiles cannot be null");
		}
		if (cachedFiles == null) {
			throw new IllegalArgumentException("cachedFiles cannot be null");
		}
		if (update == null) {
			throw new RuntimeException("update file list cannot be null here");
		}
		if (remove == null) {
			throw new RuntimeException("remove file list cannot be null here");
		}
		if (add == null) {
			throw new RuntimeException("add file list cannot be null here");
		}

		// initialize last sync with current time
		long now = new Date().getTime();

		// find for each provided cached file a matching corresponding server
		// file
		for (RemoteFile cachedFile : cachedFiles) {
			if (cachedFile == null) {
				throw new IllegalArgumentException("a cachedFile is null, make sure not to provide such data");
			}
			boolean fileExists = false;
			// Every cached file is compared with every server file, so the cost grows with the
			// product of both lengths. A null server entry stops the whole sync with an exception.
			for (RemoteFile serverFile : serverFiles) {
				if (serverFile == null) {
					throw new IllegalArgumentException("a serverFile is null, make sure not to provide such data");
				}
				if (isRemoteFilesConsideredIdentical(cachedFile, serverFile)) {
					fileExists = true;
					if (!isUpToDate(cachedFile, serverFile)) {
						// current file is out of dated. needs to be updated
						serverFile.setId(cachedFile.getId());
						serverFile.setLastSync(now);
						serverFile.setOfflineAvailable(cachedFile.getOfflineAvailable());
						update.add(serverFile);
					}
				}
			}
			// A cached file with no identical server entry is marked for removal. Example: cached
			// {a, b} and server {b, c} put a in remove and c in add; b goes to update only when
			// isUpToDate fails.
			if (!fileExists) {
				remove.add(cachedFile);
			}
		}

		// add server files not cached yet
		for (RemoteFile serverFile : serverFiles) {
			if (serverFile == null) {
				throw new IllegalArgumentException(
						"add: a serverFile is null, make sure not to provide such data");
			}
			boolean fileExists = false;
			for (RemoteFile cachedFile : cachedFiles) {
				if (isRemoteFilesConsideredIdentical(cachedFile, serverFile)) {
					fileExists = true;
				}
			}
			if (!fileExists) {
				// current file doesn't exist yet. add it to cache
				serverFile.setLastSync(now);
				add.add(serverFile);
			}
		}
	}

	/**
	 * Checks if the cache in local DB is up to date. Therefore all relevant
	 * informations of the provided 'cachedFile' must match with the ones from
	 * 'serverFile'. If a single one doesn't match, then the provided
	 * 'cachedFile' is again out of date.
	 * 
	 * Checked fields are: Sync State, file size, last modified, directory type
	 * and whether the last sync lies within the last eight hours
	 * 
	 * @param cachedFile
	 *            the cached file info
	 * @param serverFile
	 *            the file info from the service
	 * @return true if up to date, false otherwise
	 */
	private static boolean isUpToDate(RemoteFile cachedFile, RemoteFile serverFile) {
		if (cachedFile == null) {
			throw new IllegalArgumentException("cachedFile cannot be null");
		}
		if (serverFile == null) {
			throw new IllegalArgumentException("serverFile cannot be null");
		}
		long now = new Date().getTime();

		// All five conditions must hold. The last one means that a row synced nine hours ago fails
		// even if nothing changed, so it lands in update and its lastSync is refreshed to now.
		return cachedFile.getSyncState() == serverFile.getSyncState()
				&& cachedFile.getFileSize() == serverFile.getFileSize()
				&& cachedFile.getLastModified() == serverFile.getLastModified()
				&& cachedFile.getDirType() == serverFile.getDirType()
				&& cachedFile.getLastSync() >= (now - EIGHTHOURS_IN_MS);
	}

	/**
	 * Checks if both file instances are considered equal. This is done by
	 * checking their uri, their mimetype and their shared folder status.
	 * 
	 * @param file1
	 *            file 1
	 * @param file2
	 *            file 2
	 * @return true if both file instances are considered equal, false otherwise
	 */
	public static boolean isRemoteFilesConsideredIdentical(RemoteFile file1, RemoteFile file2) {
		if (file1 == null) {
			throw new IllegalArgumentException("file 1 cannot be null");
		}
		if (file2 == null) {
			throw new IllegalArgumentException("file 2 cannot be null");
		}
		// Identity depends on uri, mime type and shared-folder flag, not on id. A file replaced by
		// a folder at the same uri therefore shows up as one remove and one add instead of an
		// update. Both getUri and getMimeType of file1 must be non-null.
		return file1.getUri().equals(file2.getUri()) && file1.getMimeType().equals(file2.getMimeType())
				&& file1.isSharedFolder() == file2.isSharedFolder();
	}

	/**
	 * Gets all RemoteFiles that are marked offline available
	 * 
	 * @return array of RemoteFile (can be empty)
	 */
	public static RemoteFile[] getAllOfflineAvailabe() {
		Cursor cr = null;
		RemoteFile res[];
		try {
			// The raw selection excludes only the NOT_OFFLINE_AVAILABLE type, so rows in any other
			// state, including started or preparing, are returned.
			final String sel = "offavailable!=" + OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType();
			ContentResolver resolver = SmartDriveApplication.getContext().getContentResolver();
			cr = resolver.query(RemoteFileContentProvider.URI_ENTRIES, null, sel, null, null);
			if (cr != null) {
				int count = cr.getCount();
				res = new RemoteFile[count];
				if (count > 0) {
					for (int i = 0; cr.moveToNext(); i++) {
						res[i] = new RemoteFile(cr);
					}
				}
			} else {
				res = new RemoteFile[0];
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return res;
	}
	
	
	/**
	 * Returns the count for all RemoteFiles that are set to offline available
	 * @return the count.
	 */
	public static long getTotalOfflineAvailabeCount() {
		// Uses the same selection as getAllOfflineAvailabe but reads only the row count; a null
		// cursor counts as 0.
		int result = 0;
		Cursor cr = null;
		try {
			final String sel = "offavailable!=" + OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType();
			final ContentResolver resolver = SmartDriveApplication.getContext().getContentResolver();
			cr = resolver.query(RemoteFileContentProvider.URI_ENTRIES, null, sel, null, null);
			if (cr != null) {
				result = cr.getCount();
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return result;
	}

	/**
	 * Each listed row is cleared through removeOfflineAvailable, which reads the parent rows'
	 * current state. Whether a child is skipped can therefore depend on whether its parent came
	 * earlier in the array.
	 */
	public static void removeAllOfflineAvailableFlags(Context context) {
		RemoteFile[] remoteFiles = getAllOfflineAvailabe();
		for (RemoteFile remoteFile : remoteFiles) {
			final Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, String.valueOf(remoteFile.getId()));
			removeOfflineAvailable(context, uri, remoteFile);
		}
	}

	public static void makeOfflineAvailable(SherlockFragmentActivity activity, RemoteFile[] remoteFiles, final FragmentManager fm, final BooleanAsyncCallback callback) {
		// Only the first element is used, so the array must be non-empty.
		RemoteFile rf = remoteFiles[0];
		// Paths inside the user's mount folder are ignored, and no callback fires for them.
		boolean inMountFolder = RemoteFileHelper.isInMountFolder(rf.getUri());
		if (!inMountFolder) {
			// A file that is already offline available and whose synced copy exists needs no work.
			// Directories, and files whose copy is missing, go on to a new sync.
			if (rf.isOfflineAvailable() && !rf.isDirectory()) {
				File f = rf.getLocalSynchedFile();
				if (f.exists()) {
					return;
				}
			}
			final String path = rf.getUri();
			
			// This must run before the destination is computed, because
			// getLocalPathForSynchedRemoteFile reads the name and the uri.
			assertValidRemoteFile(rf); // make sure remotefile is valid for
										// the following task
			String destination = getLocalPathForSynchedRemoteFile(rf);

			String connectionType = PreferenceUtils.getConnectionType();
			String currentConnectionType = SmartDriveUtils
					.getCurrentConnectionType(SmartDriveApplication.getContext());
			// When no current connection type is detected, nothing is started or shown, and the
			// callback is not called here.
			if (currentConnectionType != null) {
				// The preference is matched by substring containment of the current connection
				// type. On a match, the task gets one source path of unknown type and the synced
				// destination.
				if (connectionType.contains(currentConnectionType)) {
					OfflineAvailable task = new OfflineAvailable(SmartDriveApplication.getContext());
					PathHolder source = new PathHolder(path, PathHolder.PathType.UNKNOWN);
					PathHolder destinations[] = { source };
					PathHolder dest = new PathHolder(destination, PathHolder.PathType.FOLDER);
					task.makeOfflineAvailableAsync(destinations, dest, callback);
				} else {
					// On a connection mismatch, a dialog is shown only when both the
					// FragmentManager and the activity are supplied; the callback is not called.
					if (fm != null && activity != null) {
						FragmentDialogManager fdm = new FragmentDialogManager(fm, activity, null);
						fdm.showOfflineAvailableConnectionMisfit(path, destination);
					}
				}
			}
		}
	}

	/**
	 * Drops the first character of the parent and appends "/". A root-level uri whose parent is
	 * "." gives "/", which is replaced by "" so the result is syncFolder + "/" + name.
	 */
	public static String getLocalPathForSynchedRemoteFile(RemoteFile remoteFile) {
		String uri = remoteFile.getUri();
		String parent = SmartDriveUtils.getParent(uri);
		String remoteFolder = parent.substring(1) + "/";
		if (remoteFolder.equals("/")) {
			remoteFolder = "";
		}
		String destination = SmartDriveUtils.getUserSpecificSyncFolder() + "/" + remoteFolder
				+ remoteFile.getName();
		return destination;
	}

	/**
	 * Uses the same derivation as getLocalPathForSynchedRemoteFile but rooted at the temp folder.
	 * moveSyncedFileToTemp relies on the two paths mirroring each other.
	 */
	public static String getLocalPathForTempRemoteFile(RemoteFile remoteFile) {
		String uri = remoteFile.getUri();
		String parent = SmartDriveUtils.getParent(uri);
		String remoteFolder = parent.substring(1) + "/";
		if (remoteFolder.equals("/")) {
			remoteFolder = "";
		}
		String destination = SmartDriveUtils.getUserSpecificTempFolder() + "/" + remoteFolder
				+ remoteFile.getName();
		return destination;
	}

	/**
	 * All matching rows are collected first and deleted afterwards, so the queries never read a
	 * half-deleted table. Sources that match no row are skipped without error.
	 */
	public static void removeRemoteFilesFromLocalDb(final String... sources) {
		List<RemoteFile> remotefiles = new ArrayList<RemoteFile>();
		ContentResolver cr = SmartDriveApplication.getContext().getContentResolver();
		// collect all RemoteFiles
		for (String source : sources) {
			final String pathEncoded = SmartDriveUtils.encodeWithPercentReplacement(source);
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, pathEncoded);
			Cursor c = null;
			try {
				c = cr.query(uri, null, null, null, null);
				if (c.moveToNext()) {
					RemoteFile rf = new RemoteFile(c);
					// For a directory, every row below it is collected through a LIKE prefix on
					// "uri/". The prefix goes in as a parameter, with "\", "%" and "_" escaped so
					// that they match only themselves.
					if ("application/directory".equals(rf.getMimeType())) {
						final String selection = "uri LIKE ? ESCAPE '\\'";
						// Example: uri "./my_dir" becomes "./my\_dir", so the pattern
						// "./my\_dir/%" no longer lets "_" stand for any single character, as it
						// would in "./myXdir/".
						final String prefix = rf.getUri().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
						Cursor cursorFileEntries = null;
						try {
							cursorFileEntries = cr.query(RemoteFileContentProvider.URI_ENTRIES, null,
									selection, new String[] { prefix + "/%" }, null);
							while (cursorFileEntries.moveToNext()) {
								remotefiles.add(new RemoteFile(cursorFileEntries));
							}
						} finally {
							if (cursorFileEntries != null) {
								cursorFileEntries.close();
							}
						}
					}
					// The directory row is appended after its descendants, so they are deleted
					// before the folder itself. Deleting the folder then removes its local tree.
					remotefiles.add(rf);
				}

			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		// start to delete all files in remotefiles list
		for (RemoteFile file : remotefiles) {
			deleteRemoteFile(file);
		}

	}

	/**
	 * Returns null when the row is missing or its thumbnail URL is null or empty. The local file
	 * uses the same id-based path as generateThumbPath.
	 */
	public static Drawable getThumbnail(Context context, Long remotefileId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, "" + remotefileId),
					null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();

				String thumbnailUrl = cursor.getString(cursor
						.getColumnIndex("thumbnailurl"));
				long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
				if (thumbnailUrl != null && !thumbnailUrl.equals("")) {
					String localThumb = SmartDriveUtils.getUserSpecificThumbFolder() + remotefileId + ".png";
					File destination = SmartDriveUtils.fileFromPath(localThumb);
					// The cached PNG is reused only when its file modification time exactly equals
					// the row's lastmodified value. Otherwise it is downloaded again, with that
					// value passed along, before the drawable is loaded.
					if (destination.exists() && lastModified == destination.lastModified()) {
						return Drawable.createFromPath(localThumb);
					} else {
						JsonAccessStrategy jsonStrategy = new JsonAccessStrategy();
						jsonStrategy.downloadThumb(thumbnailUrl, localThumb, lastModified);
						return Drawable.createFromPath(localThumb);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * The resources argument is only checked for null.
	 */
	public static boolean isRemoteFileInTrash(Resources resources, RemoteFile remoteFile) {
		boolean result = false;
		if (resources == null) {
			throw new IllegalArgumentException("resources cannot be null");
		}
		if (remoteFile.getFolder() == null) {
			throw new IllegalArgumentException("parent folder is expected to be not null");
		}
		if (isTrashFolder(remoteFile.getFolder())) {
			result = true;
		} else {
			// check for second level within root
			int pos = remoteFile.getFolder().indexOf("/", 2);
			if (pos > 0) {
				String folderInRoot = remoteFile.getFolder().substring(0, pos);
				result = isTrashFolder(folderInRoot);
			}
		}
		return result;
	}

	/**
	 * Strips the first character of the uri column and compares the rest with the trash default.
	 */
	public static boolean isTrashFolder(Cursor cursor) {
		initArrayValues();
		String name = cursor.getString(cursor.getColumnIndex("uri"));
		return trashFolderSet.contains(name.substring(1));
	}

	/**
	 * True when the mimetype column equals application/directory, the same marker that
	 * removeRemoteFilesFromLocalDb checks.
	 */
	public static boolean isFolder(Cursor cursor) {
		initArrayValues();
		return "application/directory".equals(cursor.getString(cursor
				.getColumnIndex("mimetype")));
	}

	/**
	 * True when dirtype is 3, or when the uri without its first character equals the music
	 * default. The picture, movie and document checks follow the same pattern with values 1, 2 and
	 * 5.
	 */
	public static boolean isMusicFolder(Cursor cursor) {
		initArrayValues();

		String uri = cursor.getString(cursor.getColumnIndex("uri"));
		return RemoteFileHelper.getDirType(cursor) == 3
				|| musicFolderSet.contains(uri.substring(1));
	}

	public static boolean isPictureFolder(Cursor cursor) {
		initArrayValues();

		String uri = cursor.getString(cursor.getColumnIndex("uri"));
		int dirtype = RemoteFileHelper.getDirType(cursor);
		return dirtype == 1
				|| pictureFolderSet.contains(uri.substring(1));
	}

	public static boolean isMovieFolder(Cursor cursor) {
		initArrayValues();

		String uri = cursor.getString(cursor.getColumnIndex("uri"));
		return RemoteFileHelper.getDirType(cursor) == 2
				|| movieFolderSet.contains(uri.substring(1));
	}

	public static boolean isDocumentFolder(Cursor cursor) {
		initArrayValues();
		String uri = cursor.getString(cursor.getColumnIndex("uri"));
		return RemoteFileHelper.getDirType(cursor) == 5
				|| documentFolderSet.contains(uri.substring(1));
	}

	/**
	 * Returns -1 when the cursor has no dirtype column, and no category predicate tests for -1, so
	 * they then fall back to the folder-set test.
	 */
	public static int getDirType(Cursor cursor) {
		final int columnIndex = cursor.getColumnIndex("dirtype");
		int dirtype = -1;
		if (columnIndex != -1) {
			dirtype = cursor.getInt(columnIndex);
		}
		return dirtype;
	}

	/**
	 * Any non-zero value in the sharedfolder column counts as shared.
	 */
	public static boolean isSharedFolder(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("sharedfolder")) != 0;
	}

	/**
	 * When the lookup finds no row, the blank RemoteFile has a null name, so nothing is written.
	 * Otherwise the MD5 of the uploaded local file and the new etag are stored through
	 * updateRemoteFile, which also sends the notifications.
	 */
	public static void updateRemoteFileAfterUpload(String remotePath, File localFile, String newEtag) {
		if (localFile == null) {
			throw new IllegalArgumentException("localFile cannot be null");
		}
		if (newEtag == null) {
			throw new IllegalArgumentException("newEtag cannot be null");
		}
		RemoteFile rf = getRemoteFileFromPathNoPercentTrick(remotePath);
		if (rf.getName() != null && rf.getFolder() != null) {
			final String md5 = SmartDriveUtils.getMd5Checksum(localFile);
			rf.setMd5sum(md5);
			rf.setEtag(newEtag);
			updateRemoteFile(rf);
		}
	}

	/**
	 * Returns true only when the provider reports at least one changed row, and notifications are
	 * sent only in that case.
	 */
	public static boolean updateOffAvailableStateAndMd5ForFilePath(String remoteFilePath, OfflineAvailableState newState, boolean isUpdateMd5) {
		boolean result = false;
		RemoteFile remoteFile = getRemoteFileFromPathNoPercentTrick(remoteFilePath);
		if (remoteFile == null || remoteFile.getName() == null) {
			Log.w(LOGTAG, "Inconsistent state of remote file detected. RemoteFile.getName() is null. Returning safely...");
		} else {
			remoteFile.setOfflineAvailable(newState.getType());
			// The MD5 is recomputed from the synced copy only for files, only when requested, and
			// only when the new state counts as offline available. It is cleared whenever the new
			// state is not offline available.
			if (!remoteFile.isDirectory() && isUpdateMd5 && newState.isOfflineAvailable()) {
				String localPath = RemoteFileHelper.getLocalPathForSynchedRemoteFile(remoteFile);
				File f = new File(localPath);
				remoteFile.setMd5sum(SmartDriveUtils.getMd5Checksum(f));
			}
			if (newState.isNotOfflineAvailable()) {
				remoteFile.setMd5sum(null);
			}

			Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY,
					remoteFile.getId());
			ContentResolver cr = SmartDriveApplication.getContext().getContentResolver();
			int update = cr.update(uri, remoteFile.asContentValues(), null, null);
			if (update > 0) {
				RemoteFileHelper.notifyRemoteFileDirectly(remoteFilePath);
				RemoteFileHelper.notifyRemoteFilesParent(remoteFile);
				RemoteFileHelper.notifyRemoteFileViaBroadcast(remoteFilePath);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends the same action and filename extra that updateRemoteFile and removeOfflineAvailable
	 * send.
	 */
	public static void notifyRemoteFileViaBroadcast(String remoteFilePath) {
		final Intent intent = new Intent("offline_available_updated");
		intent.putExtra("filename", remoteFilePath);
		SmartDriveApplication.getContext().sendBroadcast(intent);

	}

	/**
	 * Notifies observers of the parent's folder-listing URI, encoded without percent replacement
	 * as in getUriForContentProviderLookup.
	 */
	public static void notifyRemoteFilesParent(RemoteFile remoteFile) {
		final String parent = SmartDriveUtils.encodeNoPercentReplacement(remoteFile.getFolder());
		final Uri uriParent = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, parent);
		SmartDriveApplication.getContext().getContentResolver().notifyChange(uriParent, null);

	}

	public static void notifyRemoteFileDirectly(String remoteFilePath) {
		SmartDriveUtils.notifyObserver(remoteFilePath);
	}

	/**
	 * Looks the row up with percent replacement and rewrites it by id. Unlike
	 * updateOffAvailableStateAndMd5ForFilePath, it sends no notifications; the result is true when
	 * a row changed.
	 */
	public static boolean upadteOffAvailableForRemoteFile(String remoteFilePath, OfflineAvailableState state) {
		RemoteFile file = getRemoteFileFromPath(remoteFilePath);
		Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, file.getId());
		file.setOfflineAvailable(state.getType());
		return SmartDriveApplication.getContext().getContentResolver()
				.update(uri, file.asContentValues(), null, null) > 0;
	}

	/**
	 * A row missing its name or folder is skipped and 0 is returned. Otherwise the row is updated
	 * by id, and the observer, parent and broadcast notifications are sent whatever the update
	 * count.
	 */
	public static int updateRemoteFile(RemoteFile rf) {
		int update = 0;
		if (rf.getName() != null && rf.getFolder() != null) {
			Uri uri = ContentUris.withAppendedId(RemoteFileContentProvider.URI_SINGLE_ENTRY, rf.getId());
			ContentResolver cr = SmartDriveApplication.getContext().getContentResolver();
			update = cr.update(uri, rf.asContentValues(), null, null);
			SmartDriveUtils.notifyObserver(rf.getUri());
			notifyRemoteFilesParent(rf);
			final Intent intent = new Intent("offline_available_updated");
			intent.putExtra("filename", rf.getUri());
			SmartDriveApplication.getContext().sendBroadcast(intent);
		}
		return update;
	}

	/**
	 * This check if calls the md5 webservice to find out if the given folder or
	 * file is present on the server, based on its md5 checksum.
	 * 
	 * @param localFilePath
	 *            folder of file or file to be checked
	 * @param checkPartialFileInstedOfOriginal
	 *            when checking for files it's sometimes the case, that e.g a phantom, (.part) is present instead.
	 *            Set to true if you want it to check for phantom files instead of original files.
	 * @return true if the file/folder is remotely available
	 * @throws SmartDriveException
	 */
	public static boolean isLocalAndRemoteFilesHaveSameMd5(String localFilePath,
			boolean checkPartialFileInstedOfOriginal)
			throws SmartDriveException {
		// Passing null makes the search folder and the expected path come from the local file's
		// location.
		return isLocalAndRemoteFilesHaveSameMd5(localFilePath, checkPartialFileInstedOfOriginal, null);
		
	}
	
	/**
	 * This check if calls the md5 webservice to find out if the given folder or
	 * file is present on the server, based on its md5 checksum.
	 * 
	 * @param localFilePath
	 *            folder of file or file to be checked
	 * @param checkPartialFileInstedOfOriginal
	 *            when checking for files it's sometimes the case, that e.g a phantom, (.part) is present instead.
	 *            Set to true if you want it to check for phantom files instead of original files.
	 * @param remotePath
	 *            optional remote folder to search in instead of the one derived from the local path
	 * @return true if the file/folder is remotely available or the md5 search failed
	 * @throws SmartDriveException
	 */
	public static boolean isLocalAndRemoteFilesHaveSameMd5(String localFilePath, boolean checkPartialFileInstedOfOriginal, String remotePath) throws SmartDriveException {
		// Returns false when the local file does not exist. The MD5 search is limited to the
		// expected parent folder and the file length.
		boolean result = false;
		File localfile = new File(localFilePath);
		if (localfile.exists()) {
			String md5Localfile = SmartDriveUtils.getMd5Checksum(localfile);
			JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
			
			final String parentAbsPath = localfile.getParentFile().getAbsolutePath();
			final String expectedParentRemotePath;
			if (remotePath != null) {
				expectedParentRemotePath = remotePath;
			} else {
				expectedParentRemotePath = SmartDriveUtils.getExpectedRemotePath(parentAbsPath);
			}
			RemoteFile[] md5SearchResult;
			try {
				md5SearchResult = jsonAccessStrategy.md5Search(expectedParentRemotePath, md5Localfile, localfile.length());
				
			} catch (SmartDriveException e) {
				Log.e(LOGTAG, " -> error in md5search");
				e.printStackTrace();
				// A failed search returns true, as the Javadoc states, so callers treat the file
				// as present remotely.
				return true;
			}
			if (md5SearchResult != null && md5SearchResult.length >= 1) {
				final String expectedRemotePath;
				if (remotePath != null) {
					expectedRemotePath = remotePath + "/" + SmartDriveUtils.getFileName(localFilePath);
				} else {
					expectedRemotePath = SmartDriveUtils.getExpectedRemotePath(localfile.getAbsolutePath());
				}
				final String path;
				// The match must be an exact absolute path. Example: remotePath "./Docs" and local
				// "a.txt" expect "./Docs/a.txt", or "./Docs/a.txt.part" when checking partial
				// files.
				if (checkPartialFileInstedOfOriginal) {
					path = expectedRemotePath + ".part";
				} else {
					path = expectedRemotePath;
				}
				for (RemoteFile remoteFile : md5SearchResult) {
					if (path.equals(remoteFile.getAbsolutePath())) {
						result = true;
						break;
					}
				}
				if (!result) {
					Log.d(LOGTAG, " -> File with given MD5 was not found remotely");
				}
			}
		}
		return result;
	}

	/**
	 * Precondition for building local paths: both name and folder must be set, as
	 * makeOfflineAvailable requires.
	 */
	public static void assertValidRemoteFile(RemoteFile rf) {
		if (rf == null) {
			throw new IllegalArgumentException("rf cannot be null");
		}
		if (rf.getName() == null || rf.getFolder() == null) {
			throw new IllegalArgumentException("rf is invalid: " + rf.toString());
		}
	}

	/**
	 * Strips one leading "." before comparing, so "./X" is tested as "/X" against the default
	 * trash folder.
	 */
	public static boolean isTrashFolder(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		final String s;
		if (name.startsWith(".")) {
			s = name.substring(1);
		} else {
			s = name;
		}
		final String trashFolder = PreferenceUtils.getDefaultTrashFolder();
		return s.equals(trashFolder);
	}

	/**
	 * A plain prefix test, so any path starting with "./Backup", such as "./Backup2", also
	 * matches.
	 */
	public static boolean isBackupFolder(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		return name.startsWith("./Backup");
	}

	/**
	 * Returns false when no mount folder is configured. Otherwise the remote path is tested for
	 * the prefix "." + mountFolder.
	 */
	public static boolean isInMountFolder(String remotePath) {
		boolean inMount = false;
		if (remotePath == null) {
			throw new IllegalArgumentException("remotePath cannot be null");
		}
		final String mountFolder = PreferenceUtils.getUserInfoMountFolder();
		if (mountFolder != null && !mountFolder.equals("")) {
			if (remotePath.startsWith("." + mountFolder)) {
				inMount = true;
			}
		}
		return inMount;
	}

	/**
	 * Builds "./" + top-level folder, and isTrashFolder then strips the "." to compare "/" +
	 * top-level folder.
	 */
	public static boolean isInTrashFolder(final String path) {
		String topLevelFolder = "./" + SmartDriveUtils.getTopLevelFolder(path);
		boolean isInTrash = RemoteFileHelper.isTrashFolder(topLevelFolder);
		return isInTrash;
	}

	/**
	 * Defaults to recursive removal.
	 */
	public static void removeOfflineAvailable(final Context ctx, final Uri uri, final RemoteFile remoteFile) {
		removeOfflineAvailable(ctx, uri, remoteFile, true);
	}

	/**
	 * Nothing happens while any ancestor is offline available, started or preparing, because the
	 * ancestor's sync still covers this entry.
	 */
	public static void removeOfflineAvailable(final Context ctx, final Uri uri, final RemoteFile remoteFile,final boolean isRecursive) {
		if (!isAnyParentOffAvailable(remoteFile)) {
			remoteFile.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType());
			updateRemoteFile(remoteFile);
			
			// prepare uri
			String parent = SmartDriveUtils.encodeNoPercentReplacement(remoteFile.getFolder());
			final Uri uriParent = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, parent);
			
			// notify
			ctx.getContentResolver().notifyChange(uriParent, null);
			// updateRemoteFile has already broadcast the uri, and this second broadcast carries
			// folder + "/" + name.
			final Intent intent = new Intent("offline_available_updated");

			intent.putExtra("filename", remoteFile.getFolder() + "/" + remoteFile.getName());
			ctx.sendBroadcast(intent);
			
			// A recursive directory is handed to a background task by its uri. A file, or a
			// directory with isRecursive false, has its synced copy moved into temp.
			if (isRecursive && remoteFile.isDirectory()) {
				final RemoveOfflineAvailableTask task = new RemoveOfflineAvailableTask(ctx.getContentResolver());
				task.execute(remoteFile.getUri());
			} else {
				moveSyncedFileToTemp(remoteFile);
			}
		}
	}

	/**
	 * Moves the synced copy into temp instead of deleting it; a missing copy is a no-op. Failures
	 * to create the temp parent or to rename are only logged.
	 */
	public static void moveSyncedFileToTemp(RemoteFile remoteFile) {
		String local = getLocalPathForSynchedRemoteFile(remoteFile);
		File localFile = new File(local);
		if (localFile.exists()) {
			String pathInTemp = getLocalPathForTempRemoteFile(remoteFile);
			File tempFile = new File(pathInTemp);
			if (!tempFile.getParentFile().exists()) {
				final boolean mkdirs = tempFile.getParentFile().mkdirs();
				if (!mkdirs) {
					Log.w(LOGTAG, "Could not create parent for: " + pathInTemp);
				}
			}
			boolean renameOk = localFile.renameTo(tempFile);
			if (renameOk) {
				// After a successful move, the old parent folder is deleted only if it is now
				// empty, and only that one level is checked.
				if (localFile.getParentFile().list().length == 0) {
					// remove parent if empty
					localFile.getParentFile().delete();
				}
			} else {
				Log.w(LOGTAG, "Could not rename to: " + pathInTemp);
			}
		}
	}

	/**
	 * Walks up one parent at a time until the parent is ".". Each ancestor is looked up with the
	 * no-percent encoding, and the recursion passes a fresh RemoteFile holding only that uri.
	 */
	public static boolean isAnyParentOffAvailable(RemoteFile rf) {
		if (rf == null) {
			throw new IllegalArgumentException("rf cannot be null");
		}
		String parent = SmartDriveUtils.getParent(rf.getUri());
		final boolean result;
		if (parent.equals(".")) {
			result = false;
		} else {
			RemoteFile parentRemoteFile = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(parent);
			if (parentRemoteFile.isOfflineAvailable() || parentRemoteFile.isOfflineAvailableStarted() || parentRemoteFile.isOfflineAvailableStatePrepare()) {
				result = true;
			} else {
				RemoteFile rf2 = new RemoteFile();
				rf2.setUri(parent);
				result = isAnyParentOffAvailable(rf2);
			}
		}
		return result;
	}
	
	/**
	 * Encodes the file's uri without percent replacement before the lookup.
	 */
	public static void removeOfflineAvailable(RemoteFile rf) {
		final String pathEncoded = rf.getUriEncodedNoPercentReplacement();
		removeOfflineAvailable(pathEncoded);
	}
	
	public static void removeOfflineAvailable(final String pathEncoded) {
		removeOfflineAvailable(pathEncoded, true);
	}

	/**
	 * Throws when no row matches the encoded path; otherwise only the first row is used.
	 */
	public static void removeOfflineAvailable(final String pathEncoded, final boolean isRecursive) {
		if (pathEncoded == null) {
			throw new IllegalArgumentException("pathEncoded cannot be null");
		}
		final Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, pathEncoded);

		RemoteFile remoteFiles[] = RemoteFileHelper.loadFiles(uri);
		
		if (remoteFiles == null || remoteFiles.length == 0) {
			throw new IllegalArgumentException("no remoteFile to work with");
		}

		RemoteFileHelper.removeOfflineAvailable(SmartDriveApplication.getContext(), uri, remoteFiles[0], isRecursive);
	}

	/**
	 * Uses the same "./Backup" prefix test as isBackupFolder, applied to the file's uri.
	 */
	public static boolean isRemoteFileInBackup(RemoteFile rf) {
		return rf.getUri().startsWith("./Backup");
	}

	/**
	 * Builds the folder-listing URI used to query the children of a path.
	 */
	public static Uri getUriForContentProviderLookup(final String path) {
		String encodedPath = SmartDriveUtils.encodeNoPercentReplacement(path);
		Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, encodedPath);
		return uri;
	}

	/**
	 * Inserts "-" and a seconds-resolution timestamp before the extension, so "report.pdf" becomes
	 * "report-" + yyyyMMdd_HHmmss + ".pdf". Locale.ENGLISH keeps the digits in ASCII, and two
	 * calls within the same second give the same name.
	 */
	public static String getNewNameForCollison(final RemoteFile rf) {
		final Date dateNow = new Date(System.currentTimeMillis());
		final String format = "yyyyMMdd_HHmmss";
		final String formattedDate = "-" + new SimpleDateFormat(format, Locale.ENGLISH).format(dateNow);
		final String base = SmartDriveUtils.getFileNameBase(rf.getName());
		final String ext = "." + SmartDriveUtils.getFileExtension(rf.getName());
		return base + formattedDate + ext;
	}

}
