/*
 * Lists the entries of a folder, either from the device file system or from the remote share, as a
 * List<T>. The list holds File objects for local paths and RemoteFile objects for remote ones,
 * through unchecked casts, so T must match the kind of path passed in. Local listings hide hidden
 * files unless the "showhiddenfiles" preference is set, and are sorted by the "sortorder"
 * preference using one of the static comparators. Remote errors are turned into a user
 * notification and a null result, which the asynchronous task reports to its callback as
 * onFailure.
 */
package de.sydevia.smartdrive.task.command;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.NewAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists contents of remote or local files/folders
 * 
 * @param <T>
 */
public class ListFolder<T> extends BaseTask {

	/**
	 * Drops entries that File.isHidden reports as hidden; it is used only when the
	 * "showhiddenfiles" preference is false.
	 */
	private final static FileFilter FILE_FILTER_HIDDEN = new FileFilter() {

		@Override
		public boolean accept(File file) {
			return !file.isHidden();
		}
	};
	/**
	 * Ascending by last-modified time, so the oldest entry comes first.
	 */
	private final static Comparator<File> DATECOMPARATOR = new Comparator<File>() {

		@Override
		public int compare(File file1, File file2) {
			return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
		}
	};
	/**
	 * Directories sort before files, and otherwise entries go by ascending length. A directory
	 * next to a file gives -1, and files of 10 and 200 bytes give the 10-byte one first.
	 */
	private final static Comparator<File> SIZECOMPARATOR = new Comparator<File>() {

		@Override
		public int compare(File file1, File file2) {
			if (file1.isDirectory() && !file2.isDirectory()) {
				return -1;
			} else if (!file1.isDirectory() && file2.isDirectory()) {
				return 1;
			}
			return Long.valueOf(file1.length()).compareTo(file2.length());

		}
	};
	/**
	 * Case-insensitive by name, so "A.txt" sorts before "b.txt" although 'b' < 'A' is false only
	 * ignoring case.
	 */
	private final static Comparator<File> NAMECOMPARATOR = new Comparator<File>() {

		@Override
		public int compare(File file1, File file2) {
			return file1.getName().compareToIgnoreCase(file2.getName());
		}
	};

	/**
	 * Lists contents of remote or local files/folders.
	 * 
	 * @param path
	 * @return List of files/folders found at path.
	 */
	public List<T> listDirectory(PathHolder path) {
		List<T> files;

		if (path == null || path.getPath() == null) {
			throw new IllegalArgumentException("Path must not be null or empty!");
		}

		// Every path that is not local goes to the remote listing, including a holder whose remote
		// flag is also unset.
		if (path.isLocal()) {
			files = lsLocal(path);
		} else {
			files = lsRemote(path);
		}

		return files;
	}

	/**
	 * Lists the directory contents specified at path on remote share.
	 * 
	 * @param path
	 * @return List of files/folders found at path. Will also return null on
	 *         error.
	 */
	private List<T> lsRemote(PathHolder path) {
		List<T> files;
		try {
			JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
			
			// The server call also refreshes shared-folder data; any SmartDriveException it throws
			// ends in the catch below.
			RemoteFile[] remoteFiles = jsonAccessStrategy.lsAndRefreshSharedFolders(path.getPath());
			
			// Arrays.asList gives a fixed-size list backed by the array, so callers can replace
			// elements but cannot add or remove them.
			files = (List<T>) Arrays.asList(remoteFiles);
		} catch (SmartDriveException e) {
			// The error is shown to the user here. The null return is the only failure signal, and
			// it is what ListDirectoryTask maps to onFailure.
			SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.LS, e);
			files = null;
		}
		return files;
	}

	/**
	 * Lists the folder contents specified at path on local device. Will always
	 * return a list of files/folders. (List might be empty.)
	 * 
	 * @param path
	 * @return files List of files/folders found at path.
	 */
	private List<T> lsLocal(PathHolder path) {
		// The immutable empty list is returned when the folder is missing, is not a directory, or
		// listFiles returns null on an I/O error, so local listing never returns null.
		List<T> files = Collections.emptyList();
		File[] fileArray;
		File folder = fileFromPath(path.getPath());

		if (folder.exists() && folder.isDirectory()) {
			boolean showHiddenFiles = PreferenceUtils.getBoolean("showhiddenfiles", false);

			if (showHiddenFiles) {
				fileArray = folder.listFiles();
			} else {
				fileArray = folder.listFiles(FILE_FILTER_HIDDEN);
			}
			// Any value other than "date" or "size", including the default "name", gives the
			// case-insensitive name order.
			final String sOrder = PreferenceUtils.getString("sortorder", "name");

			if (fileArray != null) {
				if ("date".equals(sOrder)) {
					Arrays.sort(fileArray, DATECOMPARATOR);
				} else if ("size".equals(sOrder)) {
					Arrays.sort(fileArray, SIZECOMPARATOR);
				} else {
					Arrays.sort(fileArray, NAMECOMPARATOR);
				}
				files = (List<T>) Arrays.asList(fileArray);
			}
		}
		return files;
	}

	/**
	 * The path goes through a URI before becoming a File; new File(URI) throws
	 * IllegalArgumentException unless the URI is an absolute, hierarchical file URI.
	 */
	private static File fileFromPath(String folder) {
		URI location = SmartDriveUtils.createURIfromPath(folder);
		return new File(location);
	}

	private class ListDirectoryTask extends AsyncTask<PathHolder, Void, List<T>> {
		private final NewAsyncCallback<List<T>> mCallback;

		public ListDirectoryTask(NewAsyncCallback<List<T>> callback) {
			mCallback = callback;
		}

		@Override
		protected List<T> doInBackground(PathHolder... params) {
			List<T> result = null;
			// Exactly one non-null holder is required; otherwise the exception is thrown on the
			// worker thread and no callback runs.
			if (params.length == 1 && params[0] != null) {
				PathHolder folder = params[0];
				result = listDirectory(folder);
			} else {
				throw new IllegalArgumentException("Parameter must not be null or empty!");
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<T> result) {
			// Only a remote error produces null, because local listing returns an empty list
			// instead, so onFailure means the server listing failed.
			if (mCallback != null) {
				if (result == null)
					mCallback.onFailure();
				else
					mCallback.onSuccess(result);
			}
		}

	}

	/**
	 * Lists folder contents asynchronously
	 * 
	 * @param folder
	 * @param callback
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void listDirectoryAsync(PathHolder folder, NewAsyncCallback<List<T>> callback) {
		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
		// executor lets a listing run without waiting behind other queued tasks.
		ListDirectoryTask task = new ListDirectoryTask(callback);
		// run on the thread pool executor where the API supports it
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(folder);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder);
		}
	}

	/**
	 * Neither listing path reads the context, so the no-argument constructor is enough for
	 * listing.
	 */
	public ListFolder() {
		super();
	}

	public ListFolder(Context context) {
		super(context);
	}
}
