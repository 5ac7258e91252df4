/*
 * Shows the device's local folders as a list and keeps it in step with the file system. onResume
 * reopens the folder saved under "last_local", or the SD card root if none is saved, and onPause
 * saves the folder being shown. loadFiles lists a folder through an async ListFolder call, then
 * refills the shared adapter and tells the folder-change listener when loading starts and stops. A
 * receiver registered in onCreate adds or removes single rows when a broadcast names a path in the
 * current folder. Menus built here turn off editing actions for paths under SD_FOLDER_PATH.
 */
package de.sydevia.smartdrive.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.FileListViewHolder;
import de.sydevia.smartdrive.data.SelectableFileArrayAdapter;
import de.sydevia.smartdrive.task.command.CreateFolder;
import de.sydevia.smartdrive.task.command.Delete;
import de.sydevia.smartdrive.task.command.ListFolder;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.NewAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.ui.iconcontextmenu.FileActionContextMenu;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalExplorerFragment extends BaseExplorerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        FileActionContextMenu.FileActionContextItemSelectedListener {

    private static final String LOGTAG = LocalExplorerFragment.class.getSimpleName();
    private SelectableFileArrayAdapter mAdapter;
    private OnListItemSelectionListener mListItemSelectionListener;
    /**
     * Extra holding the full path of a file or folder that now exists; the receiver adds it to the
     * list if it lies in the current folder.
     */
    public final static String EXTRA_NEW_FILE_DESTINATION = "filedestination";
    /**
     * Extra holding the full path of a file or folder to drop from the list. It is only checked
     * when EXTRA_NEW_FILE_DESTINATION is absent.
     */
    public final static String EXTRA_RM_FILE_DESTINATION = "rmfile";
    /**
     * The only action the receiver is registered for in onCreate. Broadcasts must use it and carry
     * one of the two extras above.
     */
    public final static String ACTION_NEW_LOCAL_FILES = "newfiles";
    private View mView;

    /**
     * Updates one row at a time instead of reloading the whole folder. Nothing happens before
     * initList has created the adapter or before a first successful load has set mCurrentPath.
     */
    private final BroadcastReceiver fileBroadCastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(EXTRA_NEW_FILE_DESTINATION)) {
                if (mAdapter != null && mCurrentPath != null) {
                    File file = new File(intent.getStringExtra(EXTRA_NEW_FILE_DESTINATION));
                    // A path that no longer exists is neither a directory nor a file, so it is
                    // ignored. The parent must match mCurrentPath exactly: "/sdcard/Music/a.mp3"
                    // has parent "/sdcard/Music", and a stored path with a trailing slash would
                    // not match.
                    if (file.isDirectory() && mCurrentPath.equals(file.getParent())
                            || file.isFile() && mCurrentPath.equals(file.getParent())) {
                        // Removing before adding keeps a path that is already listed from
                        // appearing twice.
                        mAdapter.remove(file);
                        mAdapter.add(file);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (intent.hasExtra(EXTRA_RM_FILE_DESTINATION)) {
                if (mAdapter != null && mCurrentPath != null) {
                    File file = new File(intent.getStringExtra(EXTRA_RM_FILE_DESTINATION));
                    // Unlike the add branch, this does not check whether the path still exists on
                    // disk.
                    if (mCurrentPath.equals(file.getParent())) {
                        mAdapter.remove(file);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The helper already catches errors. This outer catch also means a failed unregister, for
        // example when the receiver was never registered, cannot break destruction.
        try {
            unregisterReceiver(fileBroadCastReceiver);
        }
        catch (Exception e) {

        }

    }
    
    /*
     * Life Cycle -------------------------------------------------------------
     * -----------------------------------------------------------------------
     * ------------------------------------------------------------------------
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_LOCAL_FILES);
        // The receiver is registered on the activity, not the fragment, so mActivity must already
        // be set by the base class here. onDestroy removes it again.
        mActivity.registerReceiver(fileBroadCastReceiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        if (mActivity != null) {
            try {
                mActivity.unregisterReceiver(receiver);
            }
            catch (Exception e) {

            }
        }
    }
    
    @Override
    public void onPause() {
        // Runs before super.onPause so the folder being shown is stored under the key onResume
        // reads.
        PreferenceUtils.saveString("last_local", mCurrentPath);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // An empty string is the "nothing saved" case and falls back to the SD card root.
        String lastPath = PreferenceUtils.getString("last_local", "");
        if(!"".equals(lastPath)) {
            loadFiles(lastPath);
        } else {
            loadFiles(SmartDriveConstants.SDCARD_ROOT);
        }
    }
    
    /*
     * UI Methods -------------------------------------------------------------
     * -----------------------------------------------------------------------
     * ------------------------------------------------------------------------
     */

    protected void initUi() {
        // Passes mView, so this is only useful after onCreateView has inflated it. onCreateView
        // itself calls the base one-argument version directly.
        super.initUi(mView);
    }

    private void initList(View view) {
        mListView = (ListView) view.findViewById(R.id.file_list);
        mListView.setClickable(true);

        // The adapter starts empty and not selectable. loadFiles fills it. It is also shared with
        // the base class as mSelectableAdapter and serves as the list's scroll listener.
        mAdapter = new SelectableFileArrayAdapter(mContext, R.layout.entry, new ArrayList<File>());
        mAdapter.setSelectable(false);
        mAdapter.setSelectionChangedListener(this);
        mAdapter.setFragment(this);

        mListView.setOnScrollListener(mAdapter);

        mListView.setAdapter(mAdapter);
        mSelectableAdapter = mAdapter;

        // The empty view appears whenever the adapter has no rows. Load callbacks change its text
        // to an error or an empty-folder message.
        mListView.setEmptyView(view.findViewById(R.id.empty_list_view));

        mAdapter.setListView(mListView);
    }

    /*
     * Loading -------------------------------------------------------------------------------
     * -----------------------------------------------------------------------
     * -----------------------------------------------------------------------
     */
    
    @Override
    protected void loadFiles(String path) {
        loadFiles(path, null);
    }

    @Override
    protected void loadFiles(final String path, final String focusedItem) {
        // A null path does nothing at all: no listing, and no started or stopped notification.
        if (path != null) {
            // While in action mode the selection survives, so checked paths stay in mSelectedItems
            // when the list reloads.
            if (!mActionModeSelection) {
                mSelectedItems.clear();
            }

            ListFolder<File> task = new ListFolder<File>();
            
            // onFailure leaves mCurrentPath and the adapter contents untouched, so the previous
            // folder stays current. Only its text and a toast show the error.
            NewAsyncCallback<List<File>> callback = new NewAsyncCallback<List<File>>() {

                @Override
                public void onFailure() {
                    mTextListEmpty.setText(R.string.common_notification_error_ticker);
                    mFolderChangeListener.onLoadingFolderStopped();
                    if (getSherlockActivity() != null) {
                        Toast.makeText(getSherlockActivity(), "Error loading files", Toast.LENGTH_LONG).show();
                    }
                    
                }


                @Override
                public void onSuccess(List<File> result) {
                    // mCurrentPath changes only here, after a successful listing. The receiver,
                    // menus and onPause therefore always see the folder whose rows are on screen.
                    mCurrentPath = path;
                    if (mAdapter != null) {
                        mAdapter.clear();
                        // Rows are added in the order the listing returns them.
                        for (File file : result) {
                            mAdapter.add(file);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    setupFastScrolling();

                    if (result.isEmpty()) {
                        mTextListEmpty.setText(R.string.common_list_is_empty_msg);
                    }

                    mFolderChangeListener.onLoadingFolderStopped();
                    mFolderChangeListener.onFolderChanged(mCurrentPath);
                    // Selects focusedItem by name if given. A null name, as from the one-argument
                    // loadFiles, does nothing.
                    focusItem(focusedItem);
                    
                }
                
            };
            PathHolder pathHolder = new PathHolder(path, PathHolder.PathType.FOLDER);
            task.listDirectoryAsync(pathHolder, callback);

            // The started notification is sent after the async call is issued. Both onSuccess and
            // onFailure report stopped.
            mFolderChangeListener.onLoadingFolderStarted();
        }
    }

    /*
     * List selection --------------------------------------------------------
     * -----------------------------------------------------------------------
     * -----------------------------------------------------------------------
     */

    public void onItemClick(File file, int position) {
        // In action mode, a click toggles the row's checked state and keeps mSelectedItems in step
        // with it by path, and the title shows the count. Otherwise a folder is opened, an
        // image-like name goes to onShowImage, and any other file goes to onShowLocalFile. The
        // listener is guaranteed by onAttach.
        String path = file.getPath();
        if (mActionModeSelection) {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            if (mListView.isItemChecked(position)) {
                mListView.setItemChecked(position, false);
                mSelectedItems.remove(path);
                mActionbarControlListener.setActionBarTitle(mSelectedItems.size());
            } else {
                mListView.setItemChecked(position, true);
                mSelectedItems.add(path);
                mActionbarControlListener.setActionBarTitle(mSelectedItems.size());
            }
        } else {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            if (file.isDirectory()) {
                SmartDriveApplication sda = SmartDriveUtils.getSmartDriveApplication(mActivity);
                // A non-empty clipboard means a copy or move is waiting for a destination, so the
                // selection must survive the folder change.
                if (sda.getClipboard().size() > 0) {
                    // file copy or move in progress, keep selection
                } else {
                    clearSelection();
                }
                loadFiles(path);
            } else if (SmartDriveUtils.isFilenameSuggestsImageFile(path)) {
                mListItemSelectionListener.onShowImage(path);
            } else {
                mListItemSelectionListener.onShowLocalFile(path);
            }
        }
    }

    @Override
    public void reloadFilesAndClearSelection() {
        // Before any successful load mCurrentPath is null, and "." is listed instead.
        if (mCurrentPath == null) {
            loadFiles(".");
        } else {
            loadFiles(mCurrentPath);
        }
        clearSelection();
    }
    
    @Override
    public void focusItem(String name) {
        // The name is kept in mFocusItem, then consumed by the no-argument version.
        mFocusItem = name;
        focusItem();
    }

    private void focusItem() {
        if (mFocusItem != null) {
            // If no row has that name, position -1 leaves the list as it is. The field is cleared
            // either way, so a focus request applies only once.
            int pos = mAdapter.getItemPosition(mFocusItem);
            if (pos != -1) {
                mListView.setSelection(pos);
            }
            mFocusItem = null;
        }
    }

    /*
     * Intents Methods --------------------------------------------------------
     * ------------------------------------------------------------------------
     * ------------------------------------------------------------------------
     */

    protected void onNewIntent(Intent intent) {
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        // The path is only stored, not loaded. It takes effect at the next onResume, which reads
        // "last_local".
        if (intent != null && intent.getStringExtra("localUri") != null) {
            String localUri = intent.getStringExtra("localUri");

            PreferenceUtils.saveString("last_local", localUri);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation must come before initUi and initList, because both look up views inside the
        // inflated layout.
        mView = inflater.inflate(R.layout.explorer, container, false);

        initUi(mView);
        initList(mView);

        return mView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader is created here. Folder contents come from loadFiles instead.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mFolderChangeListener.onFolderChanged(mCurrentPath);

        if (mFocusItem != null) {
            focusItem(mFocusItem);
            mFocusItem = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    
    @Override
    public void onCreateFolder() {
        Log.d(LOGTAG, "create folder");
        // A folder reported read-only by isBackupFolderReadOnly gets a toast instead of the create
        // dialog.
        if (SmartDriveUtils.isBackupFolderReadOnly(mCurrentPath)) {
            Toast.makeText(mContext, R.string.toast_error_cant_create_folder_msg,
                    Toast.LENGTH_SHORT).show();
        } else {
            FragmentDialogManager dialogFragment = new FragmentDialogManager(getFragmentManager(),
                    getSherlockActivity(), this);
            dialogFragment.showCreateFolderDialog();
        }
    }

    @Override
    public boolean onDialogPositiveButton(int dialog, Bundle b) {
        // The base class handles dialogs first. Only when it returns false are the two dialogs
        // here handled, and any other id throws. The method returns true in every case where it
        // does not throw.
        if (!super.onDialogPositiveButton(dialog, b)) {
            switch (dialog) {
            case FragmentDialogManager.DIALOG_MKDIR:
                // Trimming turns a name of only spaces into "" so it gets the enter-name error. "
                // Photos " becomes "Photos", giving the path mCurrentPath + "/Photos".
                final String newFolderName = b.getString("mMkdirName").trim();
                if (newFolderName.equals("")) {
                    getFragmentDialogManager().showErrorDialog(R.string.newFolder_enterName);
                } else if (SmartDriveUtils.validateFolderName(newFolderName)) {
                    CreateFolder task = new CreateFolder(getSherlockActivity());
                    PathHolder pathHolder = new PathHolder(mCurrentPath + "/" + newFolderName,
                            PathHolder.PathType.FOLDER); 
                    BooleanAsyncCallback callback = new BooleanAsyncCallback() {

                        @Override
                        public void onSuccess(Boolean result) {
                            // A true result reloads the current folder with the new folder
                            // focused. False means the folder could not be created and is shown as
                            // already existing.
                            mFocusItem = null;
                            if (result) {
                                mFocusItem = newFolderName;
                                loadFiles(mCurrentPath, mFocusItem);
                            } else {
                                getFragmentDialogManager().showErrorDialog(R.string.newFolder_alreadyExists_msg);
                            }
                        }
                        
                    };
                    task.createDirectoryAsync(pathHolder, false, callback);
                } else {
                    getFragmentDialogManager().showErrorFolderNameDialog();
                }
                break;
            case FragmentDialogManager.DIALOG_CONFIRM_DELETE:
                Delete delete = new Delete(mContext);
                // filesToDelete holds the paths collected when the confirm dialog was opened. It
                // is cleared after the delete is issued so a later confirm cannot reuse it. The
                // list is not reloaded here.
                PathHolder[] srcs = PathHolder.stringArrayToPathHolderArray(filesToDelete);
                delete.deleteFile(srcs);

                filesToDelete = null;

                break;
            default:
                throw new IllegalArgumentException("no such dialog");
            }
        }
        return true;
    }

    @Override
    public boolean onDialogNegativeButton(int dialog, Bundle b) {
        Log.d(LOGTAG, "callback negative button");
        // Cancelling any dialog only logs and reports it as handled.
        return true;
    }

    @Override
    public void handleOfflineAvailableClickForSelection() {

    }

    @Override
    public void handleOfflineAvailableClick(RemoteFile rf) {

    }

    @Override
    public int getTotalItemCount() {
        // Counts every row the adapter holds. onSelectAll uses this as its loop bound.
        int count = mAdapter.getAll().size();
        return count;
    }

    @Override
    public void selectAllListItems() {
        mAdapter.selectAll();
    }

    
    @Override
    public void deselectAllAdapterItems() {
        mAdapter.deselectAll();
        // After clearing the adapter's selection, the detail listener is told the action finished.
        mDetailFragmentListener.onActionConfirm();
    }

    public void reloadLastPath() {
        
        // Reads the "last_remote" key, not the "last_local" key that onPause writes, and falls
        // back to "." when it is empty.
        String lastPath = PreferenceUtils.getString("last_remote", "");
        if(!"".equals(lastPath)) {
            loadFiles(lastPath);
        } else {
            loadFiles(".");
        }
        
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Failing early here means onItemClick can call the listener without a null check.
        if(!(activity instanceof OnListItemSelectionListener)) {
            throw new ClassCastException(activity.toString() + " must implement " + 
                    OnListItemSelectionListener.class.getSimpleName());
        }
        mListItemSelectionListener = (OnListItemSelectionListener) activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // No long-press menu while in action mode, so the multi-selection is not replaced.
        if (!mActionModeSelection) {
            super.onCreateContextMenu(menu, view, info);
            // Each row view must carry a FileListViewHolder as its tag. Its uri string is used as
            // the path.
            FileListViewHolder holder = (FileListViewHolder) view.getTag();
            
            FileActionContextMenu iconContextMenu = new FileActionContextMenu(getSherlockActivity(), R.menu.menu_file_action);
            iconContextMenu.disableSelectAll();
            iconContextMenu.disableShare();
            iconContextMenu.disableOffAvailable();
            iconContextMenu.disableUpload();
            iconContextMenu.setOnIconContextItemSelectedListener(this);
            iconContextMenu.setInfo(holder.uri.toString());
            // A long-pressed entry becomes the selection so the chosen menu action applies to it
            // alone.
            mSelectedItems.clear();
            mSelectedItems.add(holder.uri.toString());
            mSelectedFilePath = holder.uri.toString();
            // Entries under SD_FOLDER_PATH can be copied but not deleted, moved or renamed from
            // this menu.
            if(mSelectedFilePath.startsWith(SmartDriveConstants.SD_FOLDER_PATH)) {
                iconContextMenu.disableDelete();
                iconContextMenu.disableMove();
                iconContextMenu.disableRename();
            }
            iconContextMenu.show();
        }
    }

    @Override
    public void openPreparedFile(String path) {
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                + path)));

        Intent openIntent = SmartDriveUtils.buildStartIntent(path);
        startActivity(openIntent);
    }

    @Override
    public void onContextItemSelected(MenuItem item, Object info) {
        if(info instanceof String) {
            String s = (String) info;
        }
        
        // Actions apply to mSelectedItems as set by the long press or by selection. Other ids are
        // ignored.
        switch (item.getItemId()) {

            case R.id.menu_select_all:
                onSelectAll();
                break;
            case R.id.menu_copy:
                onCopy();
                break;
            case R.id.menu_move:
                onMove();
                break;
            case R.id.menu_delete:
                onDeletion();
                break;
            case R.id.menu_rename:
                onRename();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
        // Row clicks from the AdapterView are only logged. Selection and navigation go through the
        // File overload.
        Log.v(LOGTAG, "onItemClick");
    }

    @Override
    public void notifierAdapter() {
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void openContextMenu() {
        // Built from the current selection. With none, copy, move, delete and rename are off. With
        // two or more, rename is off. If any selected path lies under SD_FOLDER_PATH, new folder,
        // delete, move and rename are off as well.
        FileActionContextMenu iconContextMenu = new FileActionContextMenu(getActivity(), R.menu.menu_file_action);
        iconContextMenu.setOnIconContextItemSelectedListener(this);
        iconContextMenu.disableOffAvailable();
        iconContextMenu.disableShare();
        if (mSelectedItems.isEmpty()) {
            iconContextMenu.disableCopy();
            iconContextMenu.disableMove();
            iconContextMenu.disableDelete();
            iconContextMenu.disableRename();
        }
        if(mSelectedItems.size() > 1) {
            iconContextMenu.disableRename();
        }
        boolean anyFolderIsSmartdriveFolder = false;
        for (String item : mSelectedItems) {
            if (item.startsWith(SmartDriveConstants.SD_FOLDER_PATH)) {
                anyFolderIsSmartdriveFolder = true;
                break;
            }
        }
        if (anyFolderIsSmartdriveFolder) {
            iconContextMenu.disableNewFolder();
            iconContextMenu.disableDelete();
            iconContextMenu.disableMove();
            iconContextMenu.disableRename();
        }
        iconContextMenu.show();
    }
    
    @Override
    public void onSelectAll() {
        // Each row is toggled through onItemClick, which only checks rows when
        // mActionModeSelection is set. Outside action mode the same calls would open folders or
        // files instead.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);   
        if (mSelectAll) {
            // With 5 rows, 2 of them checked, and mSelectAll true, the 3 unchecked rows are
            // clicked, all 5 end up checked, and the flag flips so the next call unchecks them.
            for (int i = 0; i < getTotalItemCount(); i++) {
                if (!mListView.isItemChecked(i)) {
                    File file = (File) mListView.getItemAtPosition(i);
                    onItemClick(file, i);
                }
            }
            mSelectAll = false;
        } else {
            for (int i = 0; i < getTotalItemCount(); i++) {
                if (mListView.isItemChecked(i)) {
                    File file = (File) mListView.getItemAtPosition(i);
                    onItemClick(file, i);
                }
            }
            mSelectAll = true;
        }
    }

    @Override
    public FileActionContextMenu createActionMenu() {
        // The action bar menu depends on the folder being shown, not on the selection. Inside
        // SD_FOLDER_PATH, new folder, delete, move and rename are off.
        FileActionContextMenu iconContextMenu = new FileActionContextMenu(getActivity(), R.menu.menu_actionbar);
        iconContextMenu.disableImport();
        iconContextMenu.disableShare();
        iconContextMenu.disableSelectAll();
        iconContextMenu.disableUpload();
        if(mCurrentPath != null && mCurrentPath.startsWith(SmartDriveConstants.SD_FOLDER_PATH)) {
            iconContextMenu.disableNewFolder();
            iconContextMenu.disableDelete();
            iconContextMenu.disableMove();
            iconContextMenu.disableRename();
        }
        return iconContextMenu;
    }

    @Override
    public void shareSelection() {
        
    }

}
