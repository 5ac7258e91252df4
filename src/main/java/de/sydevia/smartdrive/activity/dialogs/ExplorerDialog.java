/*
 * Lets the user pick a target folder, or in multi-select mode a set of local files, and hands the
 * choice to an ExplorerDialogCallback. The setters act only if called before createDialog, which
 * builds the list dialog and shows the first folder. Each showFolder call sets mCurrentPath and
 * swaps in either a cursor adapter over remote rows or an array adapter over local files. Taps,
 * the back key and the neutral button all move between folders through showFolder. OK runs
 * confirm, which may first check the server quota before finishing.
 */
package de.sydevia.smartdrive.activity.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.SelectableFileArrayAdapter;
import de.sydevia.smartdrive.data.json.Userinfo;
import de.sydevia.smartdrive.fragment.SelectableEntryCursorAdapter;
import de.sydevia.smartdrive.task.asynctask.UserinfoUtil;
import de.sydevia.smartdrive.task.command.ListFolder;
import de.sydevia.smartdrive.task.command.RefreshFolder;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.NewAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

/**
 * Folder picker for copy, move and import, and file picker for the backup selection. Remote folders
 * ("." paths) come from the RemoteFileContentProvider, refreshed from the server; local folders from
 * the file system. A tap on a folder goes into it, back goes up, OK hands back the current folder (or,
 * in multi-select mode, the checked files).
 */
public class ExplorerDialog implements AdapterView.OnItemClickListener
{
	public static interface ExplorerDialogCallback
	{
		/**
		 * Receives the current folder's path as its single element, or the checked local files in
		 * multi-select mode; it is called after the dialog is dismissed.
		 */
		void onSelectionMade(Set<String> selectedItems);

		/**
		 * Called instead of onSelectionMade when the server's free quota is smaller than
		 * mTotalFreeSpaceRequired.
		 */
		void onInsufficientFreeSpace();
	}

	/**
	 * Remote paths are told apart by this prefix alone, so local paths must be absolute, starting
	 * with "/".
	 */
	private static final String REMOTE_ROOT = ".";

	private final Activity mActivity;
	private final ExplorerDialogCallback mCallback;
	private int mTitleId = R.string.explorer_dialog_target_title;
	private boolean mMultiSelect = false;
	private boolean mLocalBrowsingEnabled = true;
	private String mStartFolder;
	/**
	 * Bytes the target must be able to take; zero or less skips the quota check in confirm.
	 */
	private long mTotalFreeSpaceRequired = 0;

	private String mCurrentPath;
	private ListView mListView;
	private AlertDialog mDialog;
	/**
	 * After the first showFolder exactly one of the two adapters is non-null, and which one it is
	 * tells taps and confirm whether a remote or a local folder is shown.
	 */
	private SelectableEntryCursorAdapter mRemoteAdapter;
	private SelectableFileArrayAdapter mLocalAdapter;

	public ExplorerDialog(Activity activity, ExplorerDialogCallback callback)
	{
		mActivity = activity;
		mCallback = callback;
	}

	public void setDialogTitleForBackup()
	{
		mTitleId = R.string.settings_backup_files_title;
	}

	public void setDialogTitleForFileAction()
	{
		mTitleId = R.string.explorer_dialog_target_title;
	}

	public void setMultiSelect(boolean multiSelect)
	{
		mMultiSelect = multiSelect;
	}

	public void setLocalBrowsingEnabled(boolean enabled)
	{
		mLocalBrowsingEnabled = enabled;
	}

	public void setStartInFolder(String path)
	{
		mStartFolder = path;
	}

	public void setTotalFreeSpaceRequired(long bytes)
	{
		mTotalFreeSpaceRequired = bytes;
	}

	public Dialog createDialog()
	{
		mListView = new ListView(mActivity);
		mListView.setOnItemClickListener(this);
		// The positive listener is null here and set in onShow instead, so a click does not
		// dismiss the dialog at once; confirm dismisses it itself, possibly after an asynchronous
		// quota check.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(mTitleId).setView(mListView)
				.setPositiveButton(R.string.common_button_ok, null)
				.setNegativeButton(R.string.common_button_cancel, null);
		// The backup selection picks local files only; the target picker may switch to the SD card.
		if (mLocalBrowsingEnabled && !mMultiSelect) {
			builder.setNeutralButton(R.string.common_tab_title_local, null);
		}
		mDialog = builder.create();
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						confirm();
					}
				});
				View neutral = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				neutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Switches between the two trees, always to a root: from any remote folder
						// to the SD card root, from any local folder to the remote root.
						showFolder(isRemote(mCurrentPath) ? SmartDriveConstants.SDCARD_ROOT : REMOTE_ROOT);
					}
				});
			}
		});
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only the key-up of back is handled, so one press moves up one level; at a root
				// the event is left unhandled and the dialog's default back handling applies.
				if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || isRoot(mCurrentPath)) {
					return false;
				}
				showFolder(SmartDriveUtils.getParent(mCurrentPath));
				return true;
			}
		});
		if (mStartFolder != null) {
			showFolder(mStartFolder);
		} else {
			// Without a start folder, the multi-select file picker opens on the SD card and the
			// folder picker on the remote root.
			showFolder(mMultiSelect ? SmartDriveConstants.SDCARD_ROOT : REMOTE_ROOT);
		}
		return mDialog;
	}

	private static boolean isRemote(String path)
	{
		return path.startsWith(REMOTE_ROOT);
	}

	private static boolean isRoot(String path)
	{
		return REMOTE_ROOT.equals(path) || SmartDriveConstants.SDCARD_ROOT.equals(path) || "/".equals(path);
	}

	private void showFolder(final String path)
	{
		mCurrentPath = path;
		if (isRemote(path)) {
			mLocalAdapter = null;
			// Shows the rows already stored for the folder at once, then asks the server for a
			// fresh listing.
			mRemoteAdapter = new SelectableEntryCursorAdapter(mActivity, queryRemoteFolder(path), 0);
			mRemoteAdapter.setExplorerDialog(this);
			mListView.setAdapter(mRemoteAdapter);
			new RefreshFolder(mActivity).refreshRemoteDirectoryAsync(new PathHolder(path, PathHolder.PathType.FOLDER),
					false, new BooleanAsyncCallback() {
						@Override
						public void onSuccess(Boolean result)
						{
							// The refresh can finish after the user has moved on; re-querying only
							// when the path is still current keeps a late result from replacing
							// another folder's list.
							if (path.equals(mCurrentPath) && mRemoteAdapter != null) {
								mRemoteAdapter.changeCursor(queryRemoteFolder(path));
							}
						}
					});
		} else {
			mRemoteAdapter = null;
			// listed as the local explorer lists it
			List<File> files = new ListFolder<File>().listDirectory(new PathHolder(path, PathHolder.PathType.FOLDER));
			mLocalAdapter = new SelectableFileArrayAdapter(mActivity, R.layout.entry, new ArrayList<File>(files));
			mLocalAdapter.setSelectable(mMultiSelect);
			mListView.setAdapter(mLocalAdapter);
		}
	}

	private Cursor queryRemoteFolder(String path)
	{
		Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER,
				SmartDriveUtils.encodeNoPercentReplacement(path));
		return mActivity.getContentResolver().query(uri, null, null, null, "name");
	}

	/**
	 * A tap on a row; remote rows call this with the provider's row id and no views.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps on local files do nothing; only folders are opened.
		if (mLocalAdapter != null) {
			File file = mLocalAdapter.getItem(position);
			if (file.isDirectory()) {
				showFolder(file.getAbsolutePath());
			}
			return;
		}
		// Remote rows are looked up again by their provider id to learn whether the row is a
		// folder and what its path is.
		Cursor c = mActivity.getContentResolver().query(
				Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, String.valueOf(id)), null, null, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				RemoteFile rf = new RemoteFile(c);
				if (rf.isDirectory()) {
					showFolder(rf.getUri());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void confirm()
	{
		final Set<String> selection = new HashSet<String>();
		// In multi-select mode on a local folder the checked files are returned; in every other
		// case the current folder is the selection.
		if (mMultiSelect && mLocalAdapter != null) {
			selection.addAll(mLocalAdapter.getSelected());
		} else {
			selection.add(mCurrentPath);
		}
		// The quota is checked only for a remote target and only when a size was set.
		if (mTotalFreeSpaceRequired <= 0 || !isRemote(mCurrentPath)) {
			finish(selection);
			return;
		}
		new UserinfoUtil().startAsync(new NewAsyncCallback<Userinfo>() {
			@Override
			public void onSuccess(Userinfo info)
			{
				// Free space is quota minus used: with a quota of 5000 MB, 4500 MB used and 1000
				// MB required, 500 is less than 1000, so the dialog closes and
				// onInsufficientFreeSpace is called instead of onSelectionMade.
				if (info.getMaxStorageQuota() - info.getUsedStorageQuota() < mTotalFreeSpaceRequired) {
					mDialog.dismiss();
					mCallback.onInsufficientFreeSpace();
				} else {
					finish(selection);
				}
			}

			@Override
			public void onFailure()
			{
				// When the quota cannot be fetched, the selection is accepted anyway.
				finish(selection);
			}
		});
	}

	private void finish(Set<String> selection)
	{
		mDialog.dismiss();
		mCallback.onSelectionMade(selection);
	}
}
