package de.sydevia.smartdrive.task.command;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.sydevia.smartdrive.business.AsyncCallback;
import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Search class which can be called for example from the UI
 */
public class Search<T> extends BaseTask {

	private static final String LOGTAG = Search.class.getSimpleName();
	private ArrayList<File> resultArrayList;

	/**
	 * The type argument only fixes the cast of the result; remote searches yield RemoteFile[] and
	 * local ones ArrayList<File>.
	 */
	public static Search<ArrayList<File>> createForLocal(final Context context){
		return new Search<ArrayList<File>>(context);
	}

	public static Search<RemoteFile[]> createForRemote(final Context context){
		return new Search<RemoteFile[]>(context);
	}
	
	private Search(final Context context) {
		super(context);
	}

	/**
	 * Search command - returns the search result (RemoteFile[] for remote folders, ArrayList<File> for local ones).
	 * 
	 * @param searchInFolder
	 * @param query
	 * @return the search result
	 */
	public T search(final PathHolder searchInFolder, final String query){
		if(searchInFolder == null || searchInFolder.getPath() == null) {
			throw new IllegalArgumentException("searchInFolder must not be null");
		}

		T fileSearchResult;
		
		// A path starting with "." counts as remote and is checked first, so it wins even if it
		// would also count as local.
		if(searchInFolder.isRemote()) {
			//search remote
			fileSearchResult = startSearchRemote(searchInFolder, query);
		} else if(searchInFolder.isLocal()) {
			//search local
			fileSearchResult = startSearchLocal(searchInFolder, query);
		} else {
			throw new IllegalArgumentException("Something went wrong: folder is neither local nor remote.");
		}

		return fileSearchResult;
	}

	@SuppressWarnings("unchecked")
	private T startSearchRemote(final PathHolder searchInFolder, final String query) {
		RemoteFile[] result = null;
		// A new JsonAccessStrategy is created for each call; none is kept on the instance.
		JsonAccessStrategy mJsonAccessStrategy = new JsonAccessStrategy();
		try {
			final RemoteFile[] searchResult = mJsonAccessStrategy.search(searchInFolder.getPath(), query);
			if(searchResult != null) {
				// The result array keeps the server's order and length, one entry per hit.
				result = new RemoteFile[searchResult.length];
				for(int i = 0; i < searchResult.length; i++) {
					final RemoteFile tmp = RemoteFileHelper.getRemoteFileFromPath(searchResult[i].getUri());
					// An id above zero means the file is known in the local cache, so that record
					// is used instead of the server's.
					if(tmp != null && tmp.getId() > 0) {
						//result from our own local cache
						result[i] = tmp;
					} else {
						//result is online only
						//set folder, set name
						int cutUntil = searchResult[i].getName().lastIndexOf("/") + 1;
						if(cutUntil < searchResult[i].getName().length()) {
							final String newName = searchResult[i].getName().substring(cutUntil);
							searchResult[i].setName(newName);
						}
						searchResult[i].setFolder(SmartDriveUtils.getParent(searchResult[i].getUri()));
						result[i] = searchResult[i];
					}
				}
			}
		} catch (final SmartDriveException e) {
			// A SmartDriveException is logged and reported, and the caller gets null, the same as
			// when the server returns no array.
			Log.e(LOGTAG, e.getMessage(), e);
			SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.SEARCH, e);
		}

		return (T) result;
	}

	@SuppressWarnings("unchecked")
	private T startSearchLocal(final PathHolder searchInFolder, final String query) {
		// Both mounted and read-only states allow the search, since it only reads.
		final String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}

		// When storage is unavailable, nothing is assigned, and the list from an earlier local
		// search on this instance (or null) is returned.
		if(mExternalStorageAvailable) {
			final File rootFolder = new File(searchInFolder.getPath());
			final FilenameFilter filterFilename = new FilenameFilter() {

				public boolean accept(final File dir, final String filename) {
					// The match is a case-insensitive substring test in the default locale; a null
					// query throws here.
					return filename.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
				}
			};
			resultArrayList = new ArrayList<File>();
			searchRecursive(resultArrayList, rootFolder, filterFilename);
			
			// This array copy is built and then dropped; the list itself is returned.
			File[] result = new File[resultArrayList.size()];
			int i = 0;
			for(File f : resultArrayList){
				result[i] = f;
				i++;
			}
		}
		
		return (T)resultArrayList;
	}

	/**
	 * Since folders can be like an onion, we must search recursive.
	 * 
	 * @param results
	 * @param folder
	 * @param filter
	 */
	private void searchRecursive(final ArrayList<File> results, final File folder, final FilenameFilter filter) {
		File[] filesAndFolders;
		if(folder.isDirectory()) {

			// filter this level
			filesAndFolders = folder.listFiles(filter);
			// listFiles returns null for unreadable folders, and such a folder and everything
			// under it is skipped.
			if(filesAndFolders != null) {
				for(final File file : filesAndFolders)
					results.add(file);

				// get another level
				filesAndFolders = folder.listFiles();
				for(final File file : filesAndFolders) {
					if(file.isDirectory())
						searchRecursive(results, file, filter);
				}
			}
		}
	}

	/****************************************************************************************************************
	 * Async Wrappers
	 ****************************************************************************************************************/

	public void searchAsync(final PathHolder searchInFolder, final String query, final AsyncCallback callback) {
		final SearchAvailableAsyncTask searchAsyncTask = new SearchAvailableAsyncTask(searchInFolder, callback);
		searchAsyncTask.execute(query);
	}
	
	/**
	 * AsyncTask which calls the search
	 * 
	 */
	private class SearchAvailableAsyncTask extends AsyncTask<String, Void, T> {

		final private AsyncCallback mCallback;
		final private PathHolder mSearchInFolder;

		public SearchAvailableAsyncTask(final PathHolder searchInFolder, AsyncCallback callback) {
			if(searchInFolder == null) {
				throw new IllegalArgumentException("searchInFolder must not be null!");
			}
			mCallback = callback;
			mSearchInFolder = searchInFolder;
		}

		@Override
		protected T doInBackground(final String... query) {
			// Exactly one query string is expected per execute call.
			if(query == null || query.length != 1) {
				throw new IllegalArgumentException("query must not be null and must be a single entry");
			}

			// Queries shorter than two characters are rejected in the background thread, before
			// any search runs.
			if(query[0].length() < 2) {
				throw new IllegalArgumentException("query is too short");
			} else {
				return search(mSearchInFolder, query[0]);
			}
		}

		@Override
		protected void onPostExecute(final T result) {
			if(mCallback != null) {
				// A null result, which a failed remote search produces, is logged and reaches the
				// callback as a command without results.
				final FileCommand fileCommand = new FileCommand(FileCommand.CommandType.SEARCH);
				if(result == null) {
					Log.e(LOGTAG, "result is null");
				} else if(result instanceof RemoteFile[]) {
					fileCommand.setResultRemoteFiles((RemoteFile[])result);
				} else {
					fileCommand.setResultFileArrayList((ArrayList<File>)result);
				}
				mCallback.onPostExecute(fileCommand);
			}
		}
	}	
}
