/*
 * Lists the entries of one remote folder and runs the file actions offered on them: offline
 * availability, sharing, folder creation, opening and context menus. Opening a folder goes through
 * loadFiles, which stores the path in mCurrentPath, starts an asynchronous server refresh through
 * triggerSync and restarts a CursorLoader. onCreateLoader queries the content provider for that
 * path, and onLoadFinished hands the cursor to the adapter. mIsLoadingFolder is set when a refresh
 * starts and cleared only when a cursor arrives, and while it is set further refresh requests are
 * dropped. mSelectedItems holds the selected entry paths and feeds the offline, share and menu
 * logic; dialog results come back through onDialogPositiveButton and onDialogNegativeButton. The
 * current path is saved to preferences in onPause and reloaded in onStart, and a broadcast
 * registered in onCreate can trigger a refresh of any folder.
 */
package de.sydevia.smartdrive.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.RemoteFileViewHolder;
import de.sydevia.smartdrive.task.command.CreateFolder;
import de.sydevia.smartdrive.task.command.RefreshFolder;
import de.sydevia.smartdrive.task.command.Share;
import de.sydevia.smartdrive.task.command.Unshare;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.ui.iconcontextmenu.FileActionContextMenu;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.List;

/**
 * Shows the remote content (root, folder) of the users cloud in a list.
 */
public class RemoteExplorerFragment extends BaseExplorerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		FileActionContextMenu.FileActionContextItemSelectedListener {

	private final static String LOGTAG = RemoteExplorerFragment.class.getSimpleName();
	/**
	 * Identifier of the single loader this fragment restarts whenever the shown folder changes.
	 */
	private final static int LOADER_ID = 1;
	protected static final int MESSAGE_SYNCED = 1;
	/**
	 * Action the refresh receiver listens for; a matching intent is ignored unless it also carries
	 * EXTRA_REFRESH_FOLDER with the folder path to refresh.
	 */
	public static final String ACTION_REFRESH_LIST = "refreshList";
	public static final String EXTRA_REFRESH_FOLDER = "broadcastRefreshFolder";

	/**
	 * Host activity, cast in onAttach; it is told to show an image or open a file when a row is
	 * tapped outside selection mode.
	 */
	private OnListItemSelectionListener mListItemSelectionListener;

	/**
	 * Set to true by triggerSync and reset only in onLoadFinished, not in the refresh callback;
	 * while it is true, triggerSync and reloadSavedPath do nothing.
	 */
	private boolean mIsLoadingFolder = false;
	private SelectableEntryCursorAdapter mAdapter;
	/** selected remote file stuff for context menu */
	private RemoteFile mSelectedRemoteFile;
	/**
	 * Recorded by shareSelection from the first selected entry before the share dialog opens.
	 */
	private boolean isSelectedFolderShared;

	private View mView;

	/**
	 * The refresh receiver is registered on the activity here and removed in onDestroy, so it
	 * stays live for the fragment's whole lifetime, even while the fragment is paused.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// register Broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REFRESH_LIST);
		mActivity.registerReceiver(refreshListBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister Broadcast receiver
		try {
			// unregisterReceiver throws if the receiver is not registered; the catch lets
			// onDestroy go on and still release the adapter's receivers.
			mActivity.unregisterReceiver(refreshListBroadcastReceiver);
		} catch (Exception e) {
			// do nothing
		}
		// and those of the rows' transfer progress
		if (mAdapter != null) {
			// mAdapter is created in onCreateView, so it is null if no view was ever built.
			mAdapter.unregisterReceivers();
		}
	}

	/**
	 * Check if the RemoteFile is already OfflineAvailable, if so, unmark it
	 * OfflineAvailable. If a download for it was started, cancel it. Otherwise
	 * mark it as OfflineAvailable.
	 * 
	 * @param rf
	 *            The remote file to make OfflineAvailable
	 */
	@Override
	public void handleOfflineAvailableClick(final RemoteFile rf) {
		// The branches are checked in order: already offline, then loading, then started; a file
		// in none of these states gets a new offline request.
		RemoteFileHelper.assertValidRemoteFile(rf);

		if (rf.isOfflineAvailable()) {
			RemoteFileHelper.removeOfflineAvailable(rf);
		} else if (rf.isOfflineAvailableStateLoading()) {
			cancelJsonDownload(rf);
			RemoteFileHelper.removeOfflineAvailable(rf);
		} else if (rf.isOfflineAvailableStarted()) {
			// Only the first queued offline download whose source equals this file's URI is
			// removed; if no job matches, the file's state is left unchanged.
			List<Job> jobs = JobManager.getJobListForOperation(Operation.DOWNLOAD_OFFLINE_AVAILABLE);
			for (Job job : jobs) {
				if (job.getSource().equals(rf.getUri())) {
					// cancel
					JobManager.removeJob(job);

					// The reset state is written back so the row stops showing a pending download.
					rf.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE);
					RemoteFileHelper.updateRemoteFile(rf);
					return;
				}
			}
		} else {
			makeOfflineAvailableWithDialog(rf);
		}
	}

	/**
	 * Part files are refused with a toast. The hint dialog appears only when network use is
	 * allowed on the current connection and the hint preference is on, but the offline request
	 * itself is issued whatever the network state. The callback is empty, so the request's result
	 * is not acted on here.
	 */
	private void makeOfflineAvailableWithDialog(final RemoteFile rf) {
		// error checks
		if (rf.isPartFile()) {
			Toast.makeText(getSherlockActivity(), R.string.error_part_file_no_offline_available, Toast.LENGTH_LONG).show();
		} else {
			if (SmartDriveUtils.isNetworkConnectionAllowed() && SmartDriveUtils.isNetworkConnectionAllowedOnCurrentConnection()) {
				if (PreferenceUtils.isShowOfflineAvailHintDialog()) {
					FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(), getSherlockActivity(), null);
					fdm.showOfflineAvailableHintDialog();
				}
			}
			RemoteFile[] remoteFiles = new RemoteFile[] { rf };
			BooleanAsyncCallback callback = new BooleanAsyncCallback() {

				@Override
				public void onSuccess(Boolean result) {
				}
			};
			RemoteFileHelper.makeOfflineAvailable(mActivity, remoteFiles, getFragmentManager(), callback);
		}
	}

	/**
	 * Cancels the download of a json file.
	 */
	private void cancelJsonDownload(RemoteFile rf) {
		// Sends the file URI as a broadcast extra, through the application context rather than the
		// activity; whichever receiver handles this action decides which download to stop.
		Intent intent = new Intent("broadcast_cancel_download");
		intent.putExtra("bc_download_cancel_path", rf.getUri());
		SmartDriveApplication.getContext().sendBroadcast(intent);
	}


	/**
	 * Toggle offline available status.
	 */
	@Override
	public void handleOfflineAvailableClickForSelection() {
		// Each selected path is re-read from the provider to find out whether any entry is offline
		// available and whether any is not. With three entries, two offline and one not, both
		// flags end up true and the mixed dialog opens. If any lookup returns nothing, the method
		// logs and returns with the selection untouched. With an empty selection both flags stay
		// false, which also reaches the mixed branch.
		boolean foundOfflineAvailable = false;
		boolean foundNonOfflineAvailable = false;
		for (String itemPath : mSelectedItems) {
			// The path is encoded and appended as one segment of the single-entry URI, the same
			// lookup used throughout this class.
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, SmartDriveUtils.encodeNoPercentReplacement(itemPath));
			RemoteFile[] remoteFiles = RemoteFileHelper.loadFiles(uri);

			if (remoteFiles == null || remoteFiles.length < 1) {
				Log.e(LOGTAG, "remoteFiles is invalid");
				return;
			}

			if (remoteFiles[0].isOfflineAvailable()) {
				foundOfflineAvailable = true;
			} else {
				foundNonOfflineAvailable = true;
			}
		}

		// All selected entries offline available: remove them all. None offline available: add
		// them all. A mix of both asks the user through a dialog whose buttons lead to
		// DIALOG_OFFLINE_AVAILABLE_MIXED.
		if (foundOfflineAvailable && !foundNonOfflineAvailable) {
			removeOfflineAvailableFromSelection();
			clearSelection();
		} else if (!foundOfflineAvailable && foundNonOfflineAvailable) {
			makeSelectionOfflineAvailable();
			clearSelection();
		} else {
			// mixed
			FragmentDialogManager fdm = getFragmentDialogManager();
			fdm.showOfflineAvailableStatusMixedDialog();
		}
	}

	/**
	 * Used when every selected entry is offline available, and by the negative button of the mixed
	 * dialog; each path is re-read and its first record is passed on.
	 */
	private void removeOfflineAvailableFromSelection() {
		for (String itemPath : mSelectedItems) {
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, SmartDriveUtils.encodeNoPercentReplacement(itemPath));
			RemoteFile[] remoteFiles = RemoteFileHelper.loadFiles(uri);
			RemoteFileHelper.removeOfflineAvailable(mContext, uri, remoteFiles[0]);
		}
	}

	/**
	 * The hint dialog is shown once before the loop, then one offline request is issued per
	 * selected path with that entry's records; the callbacks ignore the result.
	 */
	private void makeSelectionOfflineAvailable() {

		if (PreferenceUtils.isShowOfflineAvailHintDialog()) {
			FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(), getSherlockActivity(), null);
			fdm.showOfflineAvailableHintDialog();
		}

		for (String itemPath : mSelectedItems) {
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, SmartDriveUtils.encodeNoPercentReplacement(itemPath));
			RemoteFile[] remoteFiles = RemoteFileHelper.loadFiles(uri);
			BooleanAsyncCallback callback = new BooleanAsyncCallback() {

				@Override
				public void onSuccess(Boolean result) {
				}
			};
			RemoteFileHelper.makeOfflineAvailable(mActivity, remoteFiles, getFragmentManager(), callback);
		}
	}

	/**
	 * Fails fast with a ClassCastException naming the activity if the host does not implement
	 * OnListItemSelectionListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// ensure that host activity implements interfaces
		try {
			mListItemSelectionListener = (OnListItemSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnListItemSelectionListener.class.getSimpleName());
		}
	}

	@Override
	public void onStart() {

		// Reloads the stored folder each time the fragment starts, unless a refresh is already
		// running.
		reloadSavedPath();
		super.onStart();
	}

	@Override
	public void onPause() {
		// Stored under the same key that reloadSavedPath reads, so the user comes back to the last
		// folder.
		PreferenceUtils.saveString("last_remote", mCurrentPath);
		super.onPause();
	}


	/**
	 * Refreshes only the folder named in the extra; it neither changes mCurrentPath nor restarts
	 * the loader, and it is dropped while another refresh is running.
	 */
	private final BroadcastReceiver refreshListBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(EXTRA_REFRESH_FOLDER)) {
				triggerSync(intent.getStringExtra(EXTRA_REFRESH_FOLDER));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// expand view
		View v = inflater.inflate(R.layout.explorer, container, false);
		// Keeps the inflated root; initList then creates the adapter with no cursor, so rows
		// appear only after the first loader result.
		mView = v;

		// init UI
		initUi(v);
		// init list
		initList(v);

		return v;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Sort order dependent on selected preferences
		String sortorder = SmartDriveUtils.generateSortOrder(PreferenceUtils.getString("sortorder", "name"));

		// Encode current path for avoiding "/" problem
		String path = mCurrentPath;
		path = SmartDriveUtils.encodeNoPercentReplacement(path);
		Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, path);
		CursorLoader curLoader = new CursorLoader(mContext, uri, null, null, null, sortorder);
		return curLoader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		mAdapter.swapCursor(cursor);
		// no entries? show loading message!
		if (cursor.getCount() == 0) {
			mTextListEmpty.setText(R.string.common_list_is_loading_msg);
		}
		// The refresh guard is released here, when the cursor arrives, so a new triggerSync can
		// start even if the previous refresh callback has not come back.
		mIsLoadingFolder = false;
		mFolderChangeListener.onFolderChanged(mCurrentPath);
		// handle fast scrolling thumb
		setupFastScrolling();

		// set focus
		if (mFocusItem != null) {
			focusItem(mFocusItem);
			mFocusItem = null;
		}
	}


	/**
	 * Looks up the tapped row by its id in the provider. Outside selection mode a directory opens
	 * in place, an image goes to onShowImage and anything else to onShowRemoteFile. In selection
	 * mode nothing opens; the row's checked state flips instead.
	 */
	public void onItemClick(int position, long rowId) {

		Cursor c = null;
		String remoteFileUri = null;

		try {
			String remoteFileId = String.valueOf(rowId);


			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, remoteFileId);


			c = mActivity.getContentResolver().query(uri, null, null, null, null);

			if (c.moveToNext()) {

				// creating remote file model from cursor
				RemoteFile rf = new RemoteFile(c);
				remoteFileUri = rf.getUri();
				String type = rf.getMimeType();

				if ("application/directory".equals(type) && !mActionModeSelection) {
					loadFiles(remoteFileUri);
				} else {
					if (SmartDriveUtils.isFilenameSuggestsImageFile(remoteFileUri)) {

						// is imageFile
						if (!mActionModeSelection) {
							// tell host activity
							mListItemSelectionListener.onShowImage(rf);
						}

					} else {
						if (!mActionModeSelection) {
							// tell host activity
							mListItemSelectionListener.onShowRemoteFile(rf);
						}
					}

				}
			}

		} finally {
			// The cursor is closed in finally, so it is released even if building the RemoteFile
			// throws.
			if ((c != null) && (!c.isClosed())) {
				c.close();
			}
		}

		// In selection mode the tap toggles the row: its URI is added to or removed from
		// mSelectedItems and the action bar title shows the new count.
		if (mActionModeSelection) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// remove from selection
			if (mListView.isItemChecked(position)) {
				mListView.setItemChecked(position, false);
				mSelectedItems.remove(remoteFileUri);
				mActionbarControlListener.setActionBarTitle(mSelectedItems.size());
			} else {
				// add to selection
				mListView.setItemChecked(position, true);
				mSelectedItems.add(remoteFileUri);
				mActionbarControlListener.setActionBarTitle(mSelectedItems.size());
			}
		} else {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}


	@Override
	public void onSelectAll() {
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (mSelectAll) {
			SelectableEntryCursorAdapter adapter = (SelectableEntryCursorAdapter) mListView.getAdapter();
			adapter.selectAll();
			// The loop bound comes from getTotalItemCount, the size of the adapter's full entry
			// list.
			for (int i = 0; i < getTotalItemCount(); i++) {
				if (!mListView.isItemChecked(i)) {
					mListView.setItemChecked(i, true);
				}
			}
			mActionbarControlListener.setActionBarTitle(mSelectedItems.size());
			mSelectAll = false;
		} else {
			SelectableEntryCursorAdapter adapter = (SelectableEntryCursorAdapter) mListView.getAdapter();
			adapter.deselectAll();
			for (int i = 0; i < getTotalItemCount(); i++) {
				if (mListView.isItemChecked(i)) {
					mListView.setItemChecked(i, false);
				}
			}
			mActionbarControlListener.setActionBarTitle(mSelectedItems.size());
			mSelectAll = true;
		}

	}

	/** {@inheritDoc} */
	@Override
	public void openPreparedFile(String uri) {

		// The file is taken from the temporary location unless sync-on-open is enabled or the file
		// is offline available, in which case the synced location is used.
		RemoteFile remoteFile = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(uri);
		String filename;

		// check if file is already synced
		if (!PreferenceUtils.isSyncOnOpen() && !remoteFile.isOfflineAvailable()) {
			filename = RemoteFileHelper.getLocalPathForTempRemoteFile(remoteFile);
		} else {
			filename = RemoteFileHelper.getLocalPathForSynchedRemoteFile(remoteFile);
		}

		// tell media scanner to add this file
		Uri fileUri = Uri.parse("file://" + filename);
		// Asks the media scanner to index the local copy before it is opened.
		mActivity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));

		Intent handlerIntent = SmartDriveUtils.buildStartIntent(filename);
		List<ResolveInfo> handlerActivities = mActivity.getPackageManager().queryIntentActivities(handlerIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// When no activity resolves the intent with MATCH_DEFAULT_ONLY, the intent is wrapped in a
		// chooser with an empty title instead of being started directly.
		if ((handlerActivities == null) || (handlerActivities.isEmpty())) {
			Intent chooser = Intent.createChooser(handlerIntent, "");
			startActivity(chooser);
		} else {
			startActivity(handlerIntent);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void reloadFilesAndClearSelection() {

		// "." is the root path, used when no folder has been opened yet; the selection is cleared
		// inside loadFiles unless action mode is on.
		if (mCurrentPath == null) {
			loadFiles(".");
		} else {
			loadFiles(mCurrentPath);
		}
	}


	/**
	 * init cursor adapter
	 */
	private void initList(View v) {
		// The fragment is registered as the adapter's context menu, selection and scroll listener;
		// the cursor starts as null and is set in onLoadFinished.
		mAdapter = new SelectableEntryCursorAdapter(mContext, null, 0);
		mAdapter.setContextMenuListener(this);

		mAdapter.setSelectionChangedListener(this);


		// helper for select all etc.
		mSelectableAdapter = mAdapter;

		mListView = (ListView) v.findViewById(R.id.file_list);
		mListView.setClickable(true);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(v.findViewById(R.id.empty_list_view));
		mListView.setOnScrollListener(mAdapter);
		mAdapter.setListView(mListView);
	}

	/**
	 * loads the files from the last path (if any) out of the SharedPreferences
	 */
	public void reloadSavedPath() {

		// A missing or empty stored path falls back to the root "."; nothing happens while a
		// refresh is running.
		if (!mIsLoadingFolder) {
			String lastPath = PreferenceUtils.getString("last_remote", "");
			if (!"".equals(lastPath)) {
				loadFiles(lastPath);
			} else {
				loadFiles(".");
			}
		}
	}

	/**
	 * loads files into the list
	 */
	@Override
	protected void loadFiles(final String path) {
		loadFiles(path, null);
	}



	/**
	 * loads files into the list
	 */
	@Override
	protected void loadFiles(final String path, final String focusedItem) {

		// The order matters. The path is stored before triggerSync and restartLoader, because
		// onCreateLoader reads mCurrentPath. Only after a successful restart are the loading
		// indicator, the loading text and the focus item set. If restartLoader throws, the method
		// logs and returns with the new path already stored and the refresh already started.
		if (!mActionModeSelection) {
			mSelectedItems.clear();
		}


		mCurrentPath = path;

		triggerSync(mCurrentPath);

		try {
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		} catch (Exception e) {
			Log.w(LOGTAG, "Could not restart Loader!", e);
			return;
		}

		// show loading icon in actionbar
		mFolderChangeListener.onLoadingFolderStarted();
		// show loading message while the list is empty
		mTextListEmpty.setText(R.string.common_list_is_loading_msg);
		mFocusItem = focusedItem;
	}

	/**
	 * Null or empty paths are ignored, and so is every call while mIsLoadingFolder is set. For
	 * example, two refresh broadcasts arriving before the cursor is delivered start only one
	 * refresh. The callback switches the empty text to the empty-list message and stops the action
	 * bar indicator, but it does not clear the guard.
	 */
	private void triggerSync(final String path) {
		// only start if not already loading
		if ((path != null) && (path.length() != 0) && !mIsLoadingFolder) {
			mIsLoadingFolder = true;
			PathHolder pathHolder = new PathHolder(path, PathHolder.PathType.FOLDER);
			RefreshFolder refreshTask = new RefreshFolder(mContext);

			BooleanAsyncCallback callback = new BooleanAsyncCallback() {

				@Override
				public void onSuccess(Boolean result) {
					mTextListEmpty.setText(R.string.common_list_is_empty_msg);
					mFolderChangeListener.onLoadingFolderStopped();
				}
			};

			refreshTask.refreshRemoteDirectoryAsync(pathHolder, false, callback);
		}
	}



	/** {@inheritDoc} */
	@Override
	public void focusItem(String itemUri) {
		if (itemUri != null) {
			// getItemPosition returns -1 for an unknown URI, in which case the list does not
			// scroll.
			int pos = mAdapter.getItemPosition(itemUri);
			if (pos != -1) {
				mListView.setSelection(pos);
			}
		}
	}

	@Override
	public void onCreateFolder() {
		Log.d(LOGTAG, "create folder");

		// Read-only backup folders get a toast; otherwise the dialog's result arrives in
		// onDialogPositiveButton as DIALOG_MKDIR.
		if (SmartDriveUtils.isBackupFolderReadOnly(mCurrentPath)) {
			Toast.makeText(mContext, R.string.toast_error_cant_create_folder_msg, Toast.LENGTH_SHORT).show();
		} else {

			FragmentDialogManager dialogFragment = new FragmentDialogManager(getFragmentManager(), getSherlockActivity(), this);
			dialogFragment.showCreateFolderDialog();
		}
	}

	@Override
	public boolean onDialogPositiveButton(int dialogId, Bundle bundle) {
		// The base class handles the dialogs it knows first; any id that neither it nor this
		// switch handles throws IllegalArgumentException.
		if (super.onDialogPositiveButton(dialogId, bundle)) {
			return true;
		}

		switch (dialogId) {

		case FragmentDialogManager.DIALOG_MKDIR:
			// create folder
			final String newFolderName = bundle.getString("mMkdirName").trim();

			// The name is trimmed first, so input of only spaces counts as empty, and " Photos "
			// becomes "Photos".
			if ("".equals(newFolderName)) {
				getFragmentDialogManager().showErrorDialog(R.string.newFolder_enterName);
			} else {
				if (SmartDriveUtils.validateFolderName(newFolderName)) {
					CreateFolder task = new CreateFolder(getSherlockActivity());
					// The new path is the current path, a slash and the name: "./Docs" with
					// "Photos" gives "./Docs/Photos", and the root "." gives "./Photos".
					PathHolder pathHolder = new PathHolder(mCurrentPath + "/" + newFolderName, PathHolder.PathType.FOLDER);
					BooleanAsyncCallback callback = new BooleanAsyncCallback() {

						@Override
						public void onSuccess(Boolean result) {
							// On success the folder is reloaded with the new folder as the focus
							// item; a false result is reported as the folder already existing.
							if (result) {
								loadFiles(mCurrentPath, newFolderName);
							} else {
								getFragmentDialogManager().showErrorDialog(R.string.newFolder_alreadyExists_msg);
							}
						}
					};
					task.createDirectoryAsync(pathHolder, false, callback);
				} else {
					getFragmentDialogManager().showErrorFolderNameDialog();
				}
			}
			break;
		case FragmentDialogManager.DIALOG_CONFIRM_DELETE:
			SmartDriveUtils.throwRefactoredError();
			break;
		case FragmentDialogManager.DIALOG_OFFLINE_AVAILABLE_MIXED:
			// The positive button of the mixed dialog makes the whole selection offline; the
			// negative button removes it, in onDialogNegativeButton.
			makeSelectionOfflineAvailable();
			deselectAllAdapterItems();
			break;
		case FragmentDialogManager.DIALOG_SHARE_INFO:
			executeShare(bundle);
			break;
		case FragmentDialogManager.DIALOG_SHARE_MODE:
			executeUnshare(bundle);

			break;
		default:
			throw new IllegalArgumentException("no such dialog");
		}

		return true;
	}

	/**
	 * Reads the share parameters the dialog put into the bundle. The callback checks the conflict
	 * flag first, so a conflict shows the conflict dialog whatever success reports. Otherwise a
	 * failure shows a toast, and a success marks the local record as a shared folder. In all three
	 * cases the detail listener is confirmed and the list reloaded.
	 */
	private void executeShare(final Bundle bundle) {
		final String shareEmailAddresses = bundle.getString("mShareEmailAddresses");
		final String sharePath = bundle.getString("mSharePath");
		final String sharePin = bundle.getString("mSharePin");
		final String shareName = bundle.getString("mShareName");

		Share share = new Share();
		PathHolder pathHolder = new PathHolder(sharePath, PathHolder.PathType.FOLDER);
		BooleanAsyncCallback shareCallback = new BooleanAsyncCallback() {

			@Override
			public void onSuccess(Boolean success) {
				if (returnInfo.conflict) {
					Log.d(LOGTAG, "Share conflict!");
					getFragmentDialogManager().showShareConflictDialog();
				} else if (!success) {
					// could not share
					Toast.makeText(mContext, R.string.common_notification_error_ticker, Toast.LENGTH_LONG).show();
				} else {
					RemoteFile rf = RemoteFileHelper.getRemoteFileFromPath(sharePath);
					rf.setSharedFolder(true);
					RemoteFileHelper.updateRemoteFile(rf);
				}
				mDetailFragmentListener.onActionConfirm();
				reloadFiles();
			}
		};

		share.shareAsync(pathHolder, shareEmailAddresses, sharePin, shareName, shareCallback);
	}

	private void executeUnshare(final Bundle bundle) {
		// A null bundle or path throws before any request is sent.
		if (bundle == null) {
			throw new IllegalArgumentException("remove share: bundle cannot be null");
		}

		final String sharePath = bundle.getString("mSharePath");
		if (sharePath == null) {
			throw new IllegalArgumentException("remove share: path cannot be null");
		}

		Unshare unshare = new Unshare();

		BooleanAsyncCallback callback = new BooleanAsyncCallback() {

			@Override
			public void onSuccess(Boolean result) {
				// a removed share leaves the folder unshared; a failed removal keeps it shared
				RemoteFile rf = RemoteFileHelper.getRemoteFileFromPath(sharePath);
				rf.setSharedFolder(!result);
				RemoteFileHelper.updateRemoteFile(rf);
				reloadFiles();
			}
		};

		PathHolder pathHolder = new PathHolder(sharePath, PathHolder.PathType.FOLDER);
		unshare.unshareAsync(pathHolder, callback);
	}

	@Override
	public boolean onDialogNegativeButton(int dialog, Bundle bundle) {
		
		Log.d(LOGTAG, "callback negative button");
		boolean handled;
		switch (dialog) {
		
		case FragmentDialogManager.DIALOG_OFFLINE_AVAILABLE_MIXED:
			removeOfflineAvailableFromSelection();
			deselectAllAdapterItems();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public int getTotalItemCount() {
		// Counts the adapter's full entry list, not the rows the ListView currently shows.
		return mAdapter.getAll().size();
	}

	@Override
	public void selectAllListItems() {
		mAdapter.selectAll();
	}

	@Override
	public void deselectAllAdapterItems() {
		// Also tells the detail listener that the action is finished.
		mAdapter.deselectAll();
		// from detail fragment manager
		mDetailFragmentListener.onActionConfirm();
	}
	


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// No per-row menu in action mode. The long-pressed file comes from the row's view holder
		// URI. The mount folder is the preference value with "." in front, so "/Mounts" gives
		// "./Mounts". It counts as the parent when getParent equals it exactly, and as containing
		// the entry when the URI starts with it, which includes the mount folder itself.
		if (!mActionModeSelection) {
			super.onCreateContextMenu(menu, view, menuInfo);
			RemoteFileViewHolder holder = (RemoteFileViewHolder) view.getTag();
			mSelectedRemoteFile = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(holder.uri.toString());


			FileActionContextMenu mIconContextMenu = new FileActionContextMenu(getSherlockActivity(), R.menu.menu_file_action);
			mIconContextMenu.disableSelectAll();
			boolean isParentMountFolder = false;
			// An empty mount preference turns every mount rule off.
			if (!PreferenceUtils.getUserInfoMountFolder().equals("")) {
				if (SmartDriveUtils.getParent(mSelectedRemoteFile.getUri()).equals("." + PreferenceUtils.getUserInfoMountFolder())) {
					isParentMountFolder = true;
				}
			}

			boolean isInsideMountFolder = false;

			if (!PreferenceUtils.getUserInfoMountFolder().equals("")) {
				if (mSelectedRemoteFile.getUri().startsWith("." + PreferenceUtils.getUserInfoMountFolder())) {
					isInsideMountFolder = true;
				}
			}

			if (holder.isFolder) {
				boolean isTrashFolder = RemoteFileHelper.isTrashFolder(mSelectedRemoteFile.getUri());
				// no shares / offline available for mount folders
				boolean isMountFolder = false;
				if (!PreferenceUtils.getUserInfoMountFolder().equals("")) {
					if (mSelectedRemoteFile.getUri().equals("." + PreferenceUtils.getUserInfoMountFolder())) {
						isMountFolder = true;
					}
				}
				// Trash, the mount folder and its direct children lose share, offline, move,
				// delete and rename.
				if (isTrashFolder || isMountFolder || isParentMountFolder) {
					mIconContextMenu.disableShare();
					mIconContextMenu.disableOffAvailable();
					mIconContextMenu.disableMove();
					mIconContextMenu.disableDelete();
					mIconContextMenu.disableRename();
				} else {
					// Other folders lose share when they are read-only backup, in the trash or not
					// a directory according to the stored record.
					if (SmartDriveUtils.isBackupFolderReadOnly(mSelectedRemoteFile.getUri())
							|| RemoteFileHelper.isRemoteFileInTrash(getResources(), mSelectedRemoteFile)
							|| ((mSelectedRemoteFile.isDirectory()) == false)
							|| (SmartDriveUtils.isFileInSharedFolder(mSelectedRemoteFile) && (mSelectedRemoteFile.isDirectory() == false))) {
						mIconContextMenu.disableShare();
					}
				}

				if (isInsideMountFolder) {
					mIconContextMenu.disableShare();
				}

				// no share in backup folder, also offline avail in backup folder
				if (mSelectedRemoteFile.getUri().startsWith("./Backup")) {
					disableOptionsForBackupFolder(mIconContextMenu);
				}
			} else {
				// file is selected
				// no shares for files
				mIconContextMenu.disableShare();

			}
			if (isInsideMountFolder) {
				mIconContextMenu.disableOffAvailable();
			}
			// Entries in the trash lose offline, share and rename, whether they are files or
			// folders.
			if (RemoteFileHelper.isRemoteFileInTrash(getResources(), mSelectedRemoteFile)) {
				// remove off available, share, rename
				mIconContextMenu.disableOffAvailable();
				mIconContextMenu.disableShare();
				mIconContextMenu.disableRename();
			}

			// no share in backup folder, also offline avail in backup folder
			if (mSelectedRemoteFile.getUri().startsWith("./Backup")) {
				// Applies the backup restrictions to files and folders alike under "./Backup".
				disableOptionsForBackupFolder(mIconContextMenu);
			}

			if (RemoteFileHelper.isAnyParentOffAvailable(mSelectedRemoteFile)) {
				// if one of the parents is offline available, the file gets written two times locally and the content provider mixes this up
				mIconContextMenu.disableOffAvailable();
			}

			mIconContextMenu.setOnIconContextItemSelectedListener(this);

			// save path so that we know what was selected
			mSelectedItems.clear();
			mSelectedItems.add(holder.uri.toString());
			mSelectedFilePath = holder.uri.toString();
			mIconContextMenu.show();

		}
	}

	/**
	 * Disables offline, rename, delete and move; createActionMenu also uses it for folders inside
	 * the trash.
	 */
	private void disableOptionsForBackupFolder(FileActionContextMenu mIconContextMenu) {
		mIconContextMenu.disableOffAvailable();
		// no rename for files in the backup folders, no file deletion
		mIconContextMenu.disableRename();
		mIconContextMenu.disableDelete();
		mIconContextMenu.disableMove();
	}

	@Override
	public void onContextItemSelected(MenuItem item, Object info) {
		// action menu handlers

		switch (item.getItemId()) {
		/** makes the selected items synced */
		case R.id.menu_off_avail:
			// Offline and share actions need isNetworkConnectionAllowed, otherwise a toast
			// appears. In action mode the offline action works on the whole selection, otherwise
			// on the file from the last context menu. Item ids not listed are ignored.
			if (SmartDriveUtils.isNetworkConnectionAllowed()) {

				if (mActionModeSelection) {
					handleOfflineAvailableClickForSelection();
				} else {
					handleOfflineAvailableClick(mSelectedRemoteFile);
				}

			} else {
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.explorer_dialog_offline_hint_title),
						Toast.LENGTH_LONG).show();
			}
			break;
		/** creates a copy of a remote file */
		case R.id.menu_copy:
			onCopy();
			break;
		/** removes the selected files */
		case R.id.menu_delete:
			onDeletion();
			break;
		/** moves the selected items */
		case R.id.menu_move:
			onMove();
			break;
		/** renames a remote file */
		case R.id.menu_rename:
			onRename();
			break;
		/** creates a share from selected items */
		case R.id.menu_share:
			if (SmartDriveUtils.isNetworkConnectionAllowed()) {
				shareSelection();
			} else {
				Toast.makeText(getSherlockActivity(), getResources().getString(R.string.explorer_dialog_offline_hint_title),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_select_all:
			onSelectAll();
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void shareSelection() {
		// isAlreadyShared is set if any selected entry is a shared directory, but the share path
		// comes from the first entry found. A directory shares itself and a file shares its
		// folder. The first character is cut and "." added back, so the URI "./Docs" becomes
		// "/Docs" and the dialog gets "./Docs".
		boolean isAlreadyShared = false;

		RemoteFile firstElement = null;
		boolean isFirstElement = true;

		if (!mSelectedItems.isEmpty()) {
			// we have a selection
			for (String itemPath : mSelectedItems) {
				RemoteFile[] files = RemoteFileHelper.loadFiles((Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, SmartDriveUtils
						.encodeNoPercentReplacement(itemPath))));

				if (files.length > 0) {
					if (files[0].isDirectory() && files[0].isSharedFolder()) {
						isAlreadyShared = true;
					}
					if (isFirstElement) {
						firstElement = files[0];
						isFirstElement = false;
					}
				}
			}
			if (firstElement != null) {

				String sharePath = "";

				if (firstElement.isDirectory()) {
					sharePath = firstElement.getUri().substring(1);
				} else {
					sharePath = firstElement.getFolder().substring(1);
				}

				isSelectedFolderShared = firstElement.isSharedFolder();
				// An existing share opens the share mode dialog, whose positive button leads to
				// executeUnshare; otherwise a new share dialog opens.
				if (isAlreadyShared) {
					// edit existing share
					Bundle b = new Bundle();
					b.putString("mSharePath", "." + sharePath);
					getFragmentDialogManager().showShareModeDialog(b);

				} else {
					getFragmentDialogManager().showShareDialog("." + sharePath);
				}
			}
		} else {
			// we have no selection, check if folder view is inside shared folder
			RemoteFile rf = RemoteFileHelper.getRemoteFileFromPath(mCurrentPath);

			if (!rf.isSharedFolder()) {
				getFragmentDialogManager().showShareDialog(mCurrentPath);
			} else {
				// edit share of current folder

				Bundle b = new Bundle();
				b.putString("mSharePath", mCurrentPath);
				getFragmentDialogManager().showShareModeDialog(b);

			}
		}
	}



	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
		// Only moves the adapter's selection; taps are handled in onItemClick(int, long).
		adapter.setSelection(position);
	}

	@Override
	public void notifierAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void openContextMenu() {
		// With nothing selected, only folder-level actions stay enabled: move, offline, copy,
		// delete, rename and share are all disabled.
		if (mSelectedItems.isEmpty()) {
			// no selected items, empty context menu

			FileActionContextMenu mIconContextMenu = new FileActionContextMenu(getActivity(), R.menu.menu_file_action);
			mIconContextMenu.setOnIconContextItemSelectedListener(this);

			mIconContextMenu.disableMove();
			mIconContextMenu.disableOffAvailable();
			mIconContextMenu.disableCopy();
			mIconContextMenu.disableDelete();
			mIconContextMenu.disableRename();
			mIconContextMenu.disableShare();
			mIconContextMenu.show();
		} else {

			RemoteFile rf = null;

			boolean containsTrash = false;
			boolean containsBackup = false;
			boolean containsSynchedParent = false;

			for (String path : mSelectedItems) {
				// A null path throws before any menu is built.
				if (path == null) {
					throw new IllegalArgumentException("path cannot be null");
				}
				rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(path);
				// The trash check is given the URI without its first character, unlike the backup
				// check below.
				if (RemoteFileHelper.isTrashFolder(rf.getUri().substring(1))) {
					containsTrash = true;
				}
				if (RemoteFileHelper.isBackupFolder(rf.getUri())) {
					containsBackup = true;
				}

				if (RemoteFileHelper.isAnyParentOffAvailable(rf)) {
					containsSynchedParent = true;
				}

			}

			FileActionContextMenu mIconContextMenu = new FileActionContextMenu(getActivity(), R.menu.menu_file_action);
			mIconContextMenu.setOnIconContextItemSelectedListener(this);
			mIconContextMenu.setInfo(mSelectedItems);

			// The trash and backup flags are set if any one selected entry matches, and the
			// restrictions then apply to the whole selection.
			if (containsTrash) {
				mIconContextMenu.disableMove();
				mIconContextMenu.disableDelete();
				mIconContextMenu.disableRename();
				mIconContextMenu.disableOffAvailable();
				mIconContextMenu.disableShare();
			}
			if (containsBackup) {
				mIconContextMenu.disableNewFolder();
				mIconContextMenu.disableShare();
				mIconContextMenu.disableOffAvailable();
				mIconContextMenu.disableImport();
				mIconContextMenu.disableMove();
				mIconContextMenu.disableDelete();
				mIconContextMenu.disableRename();
			}

			if (RemoteFileHelper.isTrashFolder(mCurrentPath) || RemoteFileHelper.isInTrashFolder(mCurrentPath)) {
				mIconContextMenu.disableRename();
				mIconContextMenu.disableOffAvailable();
				mIconContextMenu.disableShare();
			}

			if (containsSynchedParent) {
				// if one of the parents is offline available, the file gets written two times locally and the content provider mixes this up
				mIconContextMenu.disableOffAvailable();
			}

			boolean isInsideMountFolder = false;

			if (!PreferenceUtils.getUserInfoMountFolder().equals("")) {
				if (mCurrentPath.startsWith("." + PreferenceUtils.getUserInfoMountFolder())) {
					isInsideMountFolder = true;
				}
			}

			if (isInsideMountFolder) {
				mIconContextMenu.disableOffAvailable();
			}
			// Several entries cannot be shared or renamed together; a single entry can be shared
			// only if its record is a directory.
			if (mSelectedItems.size() > 1) {
				mIconContextMenu.disableShare();
				mIconContextMenu.disableRename();
			} else {
				String[] paths = mSelectedItems.toArray(new String[mSelectedItems.size()]);
				rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(paths[0]);
				if (!rf.isDirectory()) {
					mIconContextMenu.disableShare();
				}
			}

			mIconContextMenu.show();
		}
	}

	@Override
	public FileActionContextMenu createActionMenu() {
		// build action menu
		FileActionContextMenu mIconContextMenu = new FileActionContextMenu(getActivity(), R.menu.menu_actionbar);

		mIconContextMenu.disableSelectAll();

		boolean isMountFolder = false;
		if (!PreferenceUtils.getUserInfoMountFolder().equals("")) {
			if (mCurrentPath.equals("." + PreferenceUtils.getUserInfoMountFolder())) {
				isMountFolder = true;
			}
		}
		boolean isInsideMountFolder = false;
		if (!PreferenceUtils.getUserInfoMountFolder().equals("")) {
			if (mCurrentPath.startsWith("." + PreferenceUtils.getUserInfoMountFolder())) {
				isInsideMountFolder = true;
			}
		}

		if (mCurrentPath.startsWith("./Backup") || RemoteFileHelper.isInTrashFolder(mCurrentPath)) {
			disableOptionsForBackupFolder(mIconContextMenu);
		}

		if (isMountFolder) {
			mIconContextMenu.disableNewFolder();
			mIconContextMenu.disableUpload();
			mIconContextMenu.disableImport();
			mIconContextMenu.disableMultiselect();
		}
		if (isInsideMountFolder) {
			mIconContextMenu.disableShare();
		}
		if (mCurrentPath.equals(".")) {
			// no shares for /
			mIconContextMenu.disableShare();
		}
		if (RemoteFileHelper.isTrashFolder(mCurrentPath) || RemoteFileHelper.isInTrashFolder(mCurrentPath)) {
			mIconContextMenu.disableRename();
			mIconContextMenu.disableOffAvailable();
			mIconContextMenu.disableShare();
		}
		return mIconContextMenu;
	}

	public void showCannotUnsyncDialog() {
		getFragmentDialogManager().showCannotUnsyncDialog();
	}
}
