/*
 * Base of a file-explorer list screen. It keeps the selection, the current folder and the pending
 * delete paths, and turns rename, delete, copy and move requests into dialogs and then
 * asynchronous commands. The adapter reports selections through onSelectionChanged, which updates
 * the select-all toggle and the action bar. The action callbacks read that selection. Rename and
 * delete answers come back through onDialogPositiveButton, while copy and move get their target
 * folder from a folder chooser. When a command finishes, its callback reloads the list through
 * loadFiles or reloadFilesAndClearSelection, which subclasses implement. The host activity must
 * implement four listener interfaces, and onAttach checks them before anything else runs.
 */
package de.sydevia.smartdrive.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.ExplorerDialog;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.DialogListener;
import de.sydevia.smartdrive.data.SelectableAdapter;
import de.sydevia.smartdrive.data.SelectionChangedListener;
import de.sydevia.smartdrive.data.SmartDriveListener;
import de.sydevia.smartdrive.task.command.Copy;
import de.sydevia.smartdrive.task.command.Delete;
import de.sydevia.smartdrive.task.command.Move;
import de.sydevia.smartdrive.task.command.Rename;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.ui.iconcontextmenu.FileActionContextMenu;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply the list itself through the abstract methods at the end: loading a folder,
 * counting items, selecting and deselecting them, and rebuilding after a copy or move. The
 * SmartDriveListener callbacks start rename, delete, copy and move. DialogListener receives the
 * confirmations, and SelectionChangedListener receives the adapter's selection.
 */
public abstract class BaseExplorerFragment extends SherlockFragment
		implements SmartDriveListener, DialogListener, SelectionChangedListener, AdapterView.OnItemClickListener {

    private static final String LOGTAG = BaseExplorerFragment.class
            .getSimpleName();

	/** The Constant ANIM_ROATION_FROM_DEGREES. */
	private static final float ANIM_ROATION_FROM_DEGREES = 0.0f;

	/** The Constant ANIM_ROATION_TO_DEGREES. */
	private static final float ANIM_ROATION_TO_DEGREES = 360.0f;

	/** The Constant ANIM_ON_ROTATION_DURATION_IN_MS. */
	private static final int ANIM_ON_ROTATION_DURATION_IN_MS = 600;

	/** The Constant ANIM_PIVOT. */
	private static final float ANIM_PIVOT = 0.5f;

    /** The list view. */
    protected ListView mListView;

    /** The text list empty. */
    protected TextView mTextListEmpty;

    /** The sherlock fragment activity. */
    protected SherlockFragmentActivity mSherlockFragmentActivity;

    /** The activity. */
    protected SherlockFragmentActivity mActivity;

    /** The rotate. */
    private RotateAnimation rotate;

    /** The context. */
    protected Context mContext;

    /** The m action mode selection active. */
    public boolean mActionModeSelection;

    /** A list that stores all selected items from the list. */
    protected Set<String> mSelectedItems = new HashSet<String>();

    /** The OnfolderChange listener. */
    protected OnFolderChangeListener mFolderChangeListener;

    /** The OnFragmentLoaded listener. */
    protected OnFragmentLoadedListener mFragmentLoadedListener;

    /**
     * The currently selected (main) list item.
     * This variable is set through single press on list entries
     * The detail fragment is initialized through this item.
     */
    protected String mSelectedFilePath;

    /**
     * The current path to be browsed in
     * the list fragment.
     */
    protected String mCurrentPath;

    /** The m select all flag. */
    protected boolean mToggleWillSelectAll = true;

    /**
     * The m select all. -> shows if select or deselect in action menu should be
     * shown
     */
    protected boolean mSelectAll = true;

    /** The name of the item to be focused after the list has been reloaded. */
    protected String mFocusItem = null;

    /** The filesystem path to be deleted. */
    protected String[] filesToDelete;

    /** The m selectable adapter. */
    protected SelectableAdapter mSelectableAdapter;

    /** Listener callback that control ActionMode Views. */
    protected ActionbarControlListener mActionbarControlListener;

    /** Interface that makes is possible to display a FileDetailFragment. */
    protected CommonDetailFragment.DetailFragmentListener mDetailFragmentListener;

    /**
     * Disable selectable mode.
     */
    public void disableSelectableMode() {
        // The adapter is assigned by subclasses; until then this call does nothing.
        if (mSelectableAdapter != null) {
            mSelectableAdapter.setSelectable(false);
        }
    }

    /**
     * Clear list of selected files.
     */
    public void clearSelectedFiles() {
        // Empties only the selection set; unlike clearSelection, the application clipboard is left
        // as it is.
        mSelectedItems.clear();
    }

    /**
     * Selects all list items or deselects them, depending on the current
     * toggle state.
     */
    public void toggleSelectAll() {
        // onSelectionChanged keeps mToggleWillSelectAll false only while every item is selected. A
        // toggle with everything selected therefore clears the selection, and any other state
        // selects all.
        if (mToggleWillSelectAll) {
            selectAllListItems();
        } else {
            deselectAllAdapterItems();
        }
    }

    public void copySelectedItemsToClipboard() {
        // Hands mSelectedItems to the application-wide clipboard; navigateUp later checks the
        // clipboard's size to decide whether the selection survives going up a level.
        SmartDriveApplication sda = SmartDriveUtils.getSmartDriveApplication(mActivity);
        sda.setClipboard(mSelectedItems);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity and mSherlockFragmentActivity hold the same instance. mContext is the
        // application context, and it is what the copy, move, rename and delete commands and the
        // delete toast receive.
        mActivity = getSherlockActivity();
        mSherlockFragmentActivity = mActivity;
        mContext = mActivity.getApplicationContext();
    }

    @Override
    public void onResume() {
        // mFragmentLoadedListener is assigned in onAttach, which runs before onResume, so it is
        // set here. The host is notified before the base onResume runs.
        mFragmentLoadedListener.onFragmentLoaded();
        super.onResume();
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each of the four checks fails fast with a ClassCastException naming the missing
		// interface. The host must implement OnFolderChangeListener, OnFragmentLoadedListener,
		// ActionbarControlListener and DetailFragmentListener, and the first one missing is the
		// one reported.
		if (!(activity instanceof OnFolderChangeListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnFolderChangeListener.class.getSimpleName());
		}
        mFolderChangeListener = (OnFolderChangeListener) activity;

        if (!(activity instanceof OnFragmentLoadedListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnFragmentLoadedListener.class.getSimpleName());
		}
        mFragmentLoadedListener = (OnFragmentLoadedListener) activity;

        if (!(activity instanceof ActionbarControlListener)) {
            throw new ClassCastException(activity.toString()
                + " must implement " + ActionbarControlListener.class.getSimpleName());
        }
        mActionbarControlListener = (ActionbarControlListener) activity;

        if (!(activity instanceof CommonDetailFragment.DetailFragmentListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + CommonDetailFragment.DetailFragmentListener.class.getSimpleName());
        }
        mDetailFragmentListener = (CommonDetailFragment.DetailFragmentListener) activity;
	}

    /**
     * A subclass must call this with its inflated layout before handleListLoadingError is used,
     * since this assigns mTextListEmpty. The layout needs the breadcrumb, and on single pane the
     * vertical gradient, or findViewById returns null and setVisibility throws.
     */
    protected void initUi(View v) {
        mTextListEmpty = (TextView) v
                .findViewById(R.id.empty_list_view);

        View oldBreadCrumb = v.findViewById(R.id.breadcrumb);
        oldBreadCrumb.setVisibility(View.GONE);

        // Builds a spinning animation: one full turn from 0 to 360 degrees around the view's own
        // centre (pivot at half its width and height), 600 ms per turn, restarting forever.
        rotate = new RotateAnimation(ANIM_ROATION_FROM_DEGREES,
                ANIM_ROATION_TO_DEGREES, Animation.RELATIVE_TO_SELF,
                ANIM_PIVOT, Animation.RELATIVE_TO_SELF, ANIM_PIVOT);
        rotate.setDuration(ANIM_ON_ROTATION_DURATION_IN_MS);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);

        // The vertical gradient is hidden when the screen is not dual pane.
        if (!SmartDriveUtils.isDualPane(mActivity)) {
            View grad = v.findViewById(R.id.explorer_vertical_gradient);
            grad.setVisibility(View.GONE);
        }
    }

    /**
     * the TextView text to be shown if the list of files cannot be loaded.
     */
    public void handleListLoadingError() {
        // Replaces the empty-list text with the loading error message; requires initUi to have
        // run.
        mTextListEmpty.setText(R.string.common_list_loading_error_msg);
    }

	/* (non-Javadoc)
     * @see de.sydevia.smartdrive.data.SelectionChangedListener#onSelectionChanged(java.util.Set)
	 */
	@Override
    public final void onSelectionChanged(Set<String> selectedItems) {
		// The adapter's set replaces the fragment's own. Later reads in onRename, onDeletion and
		// the copy or move snapshot therefore see exactly what the adapter reported.
		mSelectedItems = selectedItems;
		// Example: with getTotalItemCount() returning 8, a selection of 8 makes the next
		// toggleSelectAll deselect, while 7 or 0 makes it select all. An empty list with an empty
		// selection also counts as all selected.
		if (selectedItems.size() == getTotalItemCount()) {
            mToggleWillSelectAll = false;
		}
		else {
            mToggleWillSelectAll = true;
		}
        // The action bar receives the new selection count on every change.
        mActionbarControlListener.updateActionBarSelectionData(selectedItems.size());
	}

    protected void clearSelection() {
        // Clears both the application clipboard and the fragment's selection, so any pending
        // clipboard content is discarded as well.
        SmartDriveApplication sda = SmartDriveUtils.getSmartDriveApplication(mActivity);
        sda.getClipboard().clear();
		mSelectedItems.clear();
	}


    /* (non-Javadoc)
	 * @see de.sydevia.smartdrive.data.SmartDriveListener#onRename()
	 */
	@Override
	public void onRename() {
		// Only the first path in the array is renamed; with several items selected, which one
		// comes first depends on the set's iteration order. With none selected, nothing happens.
		String[] paths = mSelectedItems
				.toArray(new String[mSelectedItems.size()]);

		if (paths.length > 0) {
			String path = paths[0];

			// mSelectedFilePath is kept because the dialog answers later through
			// onDialogPositiveButton, which uses it as the rename source and compares it with the
			// new path. The dialog is pre-filled with only the file name.
			mSelectedFilePath = path;
			FragmentDialogManager dialogFragment = new FragmentDialogManager(
                    getFragmentManager(), mActivity, this);
			File selFile = new File(path);
			dialogFragment.showRenameDialog(selFile.getName());
		}
	}

	/* (non-Javadoc)
	 * @see de.sydevia.smartdrive.data.SmartDriveListener#onDeletion()
	 */
	@Override
    public void onDeletion() {
        // The confirm dialog opens even with nothing selected. That case is caught on
        // confirmation, where an empty filesToDelete only produces the error toast.
        String[] paths = mSelectedItems
                .toArray(new String[mSelectedItems.size()]);
        // Kept for the confirm callback (DIALOG_CONFIRM_DELETE), which runs after this method returns.
        filesToDelete = paths;
        FragmentDialogManager dialogFragment = new FragmentDialogManager(
                getFragmentManager(), getSherlockActivity(), this);
        dialogFragment.showConfirmDeleteDialog();
        dialogFragment.setDetailsFragmentListener(mDetailFragmentListener);
    }

	/* (non-Javadoc)
	 * @see de.sydevia.smartdrive.data.SmartDriveListener#onCopy()
	 */
	@Override
	public void onCopy() {
		// When the battery is too low, the user must answer yes before copyProcess runs; no
		// cancels the dialog and nothing is copied. Otherwise the copy starts at once.
		if (SmartDriveUtils.isBatteryLevelTooLow()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.dialog_battery_too_low_title)
					.setMessage(R.string.dialog_battery_too_low_msg)
					.setIcon(R.drawable.ic_error);
			builder = builder.setPositiveButton(R.string.common_button_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                            copyProcess();
						}
					});
			AlertDialog dialog = builder
					.setNegativeButton(R.string.common_button_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create();
			dialog.show();
		} else {
            copyProcess();
		}
	}

    private void copyProcess() {
        // The selection is copied into a new set because the chooser answers later, and by then
        // mSelectedItems may have been replaced by onSelectionChanged or cleared.
        final Set<String> tmpSelectedItems = new HashSet<String>(mSelectedItems);

        ExplorerDialog.ExplorerDialogCallback callback = new ExplorerDialog.ExplorerDialogCallback() {
            @Override
            public void onSelectionMade(Set<String> selectedItems) {
                // The chooser must deliver at least one folder; a null or empty result throws
                // instead of copying.
                if (selectedItems == null || selectedItems.isEmpty()) {
                    throw new IllegalArgumentException("list must contain exactly one item");
                }
                String targetFolder = null;
                // With several entries, the last one seen in iteration order becomes the target.
                // The null check below fires only if the set itself contains a null element.
                for (String item : selectedItems) {
                    targetFolder = item;
                }
                if (targetFolder == null) {
                    throw new IllegalStateException("target folder not set for copy!");
                }
                PathHolder dest = new PathHolder(targetFolder, PathHolder.PathType.FOLDER);
                // Each snapshot path becomes a source with type UNKNOWN, while the destination is
                // typed FOLDER.
                PathHolder[] srcs = new PathHolder[tmpSelectedItems.size()];
                String[] tmpPaths = tmpSelectedItems.toArray(new String[tmpSelectedItems.size()]);
                for (int i = 0; i < tmpSelectedItems.size(); i++) {
                    srcs[i] = new PathHolder(tmpPaths[i], PathHolder.PathType.UNKNOWN);
                }
                executeCopy(srcs, dest);
                // The detail host is told the action was confirmed right after the asynchronous
                // copy is started, not when it finishes.
                mDetailFragmentListener.onActionConfirm();
            }

            @Override
            public void onInsufficientFreeSpace() {
                getFragmentDialogManager().showInsufficientRemoteStorageDialog();
            }
        };

        // The space needed for the snapshot is handed to the chooser, which can answer through
        // onInsufficientFreeSpace and so show the remote storage warning.
        long totalFreeSpaceRequired = SmartDriveUtils.getTotalFreeSpaceUsed(tmpSelectedItems);

        ExplorerDialog explorerDialog = new ExplorerDialog(getSherlockActivity(), callback);
        explorerDialog.setDialogTitleForFileAction();
        explorerDialog.setTotalFreeSpaceRequired(totalFreeSpaceRequired);
        explorerDialog.createDialog().show();
    }

    private void executeCopy(final PathHolder[] srcs, final PathHolder dest) {
        final Copy copy = new Copy(mContext);
        BooleanAsyncCallback callback = new BooleanAsyncCallback() {
            // Captures the anonymous callback itself, because inside the OnClickListener below,
            // this would mean the listener. The overwrite retry thus reports to this same
            // onSuccess, and a second conflict raises the dialog again.
            BooleanAsyncCallback callbackThis = this;
            @Override
            public void onSuccess(Boolean result) {
                // returnInfo is inherited from BooleanAsyncCallback and is checked instead of
                // result. Outside the conflict-while-attached case, the list is reloaded and the
                // selection cleared, whatever result holds.
                if (returnInfo.conflict && getSherlockActivity() != null) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(BaseExplorerFragment.this.getSherlockActivity())
                        .setTitle(R.string.operation_files_conflict)
                        .setMessage(R.string.operation_files_conflict_copy);
                    // retry the copy, this time overwriting the conflicting files
                    bld.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copy.copyAsync(srcs, dest, true, callbackThis);
                        }
                    });
                    bld.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the conflicting files untouched and does not
                            // reload the list.
                            dialog.dismiss();
                        }
                    });
                    bld.create().show();
                } else {
                    reloadFilesAndClearSelection();
                }
            }
        };

        // The first attempt passes false for the overwrite flag; only the conflict dialog's OK
        // button repeats the call with true.
        copy.copyAsync(srcs, dest, false, callback);
    }

    /* (non-Javadoc)
	 * @see de.sydevia.smartdrive.data.SmartDriveListener#onMove()
	 */
	@Override
	public void onMove() {
		// Same battery gate as onCopy, leading to moveProcess instead.
		if (SmartDriveUtils.isBatteryLevelTooLow()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.dialog_battery_too_low_title)
					.setMessage(R.string.dialog_battery_too_low_msg)
					.setIcon(R.drawable.ic_error);
			builder = builder.setPositiveButton(R.string.common_button_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                            moveProcess();
						}
					});
			AlertDialog dialog = builder
					.setNegativeButton(R.string.common_button_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create();
			dialog.show();
		} else {
            moveProcess();
		}
	}

    private void moveProcess() {
        // Snapshot of the selection, taken for the same reason as in copyProcess.
        final Set<String> tmpSelectedItems = new HashSet<String>(mSelectedItems);

        ExplorerDialog.ExplorerDialogCallback callback = new ExplorerDialog.ExplorerDialogCallback() {
            // Held as a field of the callback instead of a local variable; each call overwrites it
            // from the non-empty selection before use.
            private String targetFolder = null;

            @Override
            public void onSelectionMade(Set<String> selectedItems) {
                // Same rules as the copy path: at least one entry, the last one iterated becomes
                // the destination, and every source is typed UNKNOWN.
                if (selectedItems == null || selectedItems.isEmpty()) {
                    throw new IllegalArgumentException("list must contain exactly one item");
                }
                for (String item : selectedItems) {
                    targetFolder = item;
                }
                if (targetFolder == null) {
                    throw new IllegalStateException("target folder not set for copy!");
                }
                PathHolder dest = new PathHolder(targetFolder, PathHolder.PathType.FOLDER);
                PathHolder[] srcs = new PathHolder[tmpSelectedItems.size()];
                String[] tmpPaths = tmpSelectedItems.toArray(new String[tmpSelectedItems.size()]);
                for (int i = 0; i < tmpSelectedItems.size(); i++) {
                    srcs[i] = new PathHolder(tmpPaths[i], PathHolder.PathType.UNKNOWN);
                }
                executeMove(srcs, dest);
                // As with copy, the confirmation is sent as soon as the move has been started.
                mDetailFragmentListener.onActionConfirm();
            }

            @Override
            public void onInsufficientFreeSpace() {
                getFragmentDialogManager().showInsufficientRemoteStorageDialog();
            }
        };

        long totalFreeSpaceRequired = SmartDriveUtils.getTotalFreeSpaceUsed(tmpSelectedItems);

        ExplorerDialog explorerDialog = new ExplorerDialog(getSherlockActivity(), callback);
        explorerDialog.setDialogTitleForFileAction();
        explorerDialog.setTotalFreeSpaceRequired(totalFreeSpaceRequired);
        explorerDialog.createDialog().show();
    }

    private void executeMove(final PathHolder[] srcs, final PathHolder dest) {
        final Move move = new Move(mContext);
        BooleanAsyncCallback callback = new BooleanAsyncCallback() {
            // Self reference so the overwrite retry reuses this callback, as in executeCopy.
            BooleanAsyncCallback callbackThis = this;
            @Override
            public void onSuccess(Boolean result) {
                // As in the copy path, the conflict dialog is only built while the fragment is
                // still attached; otherwise the outcome goes to reloadFilesAndClearSelection.
                if (returnInfo.conflict && getSherlockActivity() != null) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(BaseExplorerFragment.this.getSherlockActivity())
                        .setTitle(R.string.operation_files_conflict)
                        .setMessage(R.string.operation_files_conflict_copy);
                    // retry the move, this time overwriting the conflicting files
                    bld.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            move.moveAsync(srcs, dest, true, callbackThis);
                        }
                    });
                    bld.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    bld.create().show();
                } else {
                    reloadFilesAndClearSelection();
                }
            }
        };
        // Starts without overwriting; a conflict leads to the dialog above.
        move.moveAsync(srcs, dest, false, callback);
    }

    @Override
    public void reloadFiles() {
        // Reloads whatever folder mCurrentPath holds, through the subclass's loadFiles.
        loadFiles(mCurrentPath);
    }

	/* (non-Javadoc)
	 * @see de.sydevia.smartdrive.data.DialogListener#onDialogPositiveButton(int, android.os.Bundle)
	 */
	@Override
	public boolean onDialogPositiveButton(final int dialog, final Bundle args) {
        // Returns true for both dialog ids handled here, even when handling ends in an error
        // message; any other id returns false.
        boolean handled = false;

		switch (dialog) {
		// The new name of the rename dialog arrives under "mRenameNewname" in args.
		case FragmentDialogManager.DIALOG_RENAME: {
			// rename dialog
			String newAbsolutePath = args.getString("mRenameNewname").trim();
			// The name was trimmed first, so a name made only of spaces is rejected just like an
			// empty one.
			if ("".equals(newAbsolutePath)) {
                new FragmentDialogManager(getFragmentManager(), mActivity,
						this).showErrorDialog(R.string.newFolder_enterName);
                handled = true;
				break;
			}

			// Renaming requires a permitted network connection; otherwise only the offline dialog
			// is shown.
			if (!SmartDriveUtils.isNetworkConnectionAllowed()) {
                FragmentDialogManager fdm = new FragmentDialogManager(
                        getFragmentManager(), mActivity, this);
				fdm.showOfflineErrorDialog();
                handled = true;
				break;
			}

            final String name = newAbsolutePath;
			// The new path is built inside the current folder. For mCurrentPath /docs and name
			// b.txt, it is /docs, then FILESYSTEM_SEPARATOR, then b.txt.
			newAbsolutePath = mCurrentPath + SmartDriveConstants.FILESYSTEM_SEPARATOR
                    + newAbsolutePath;

            // When the built path equals the selected item's path, no rename runs. Instead a
            // broadcast with action newfolder carries that path in its newfolder extra.
            if (mSelectedFilePath.equals(newAbsolutePath)) {
                Intent iNewFolder = new Intent("newfolder");
                iNewFolder.putExtra("newfolder", newAbsolutePath.trim());

                mActivity.sendBroadcast(iNewFolder);
                handled = true;
                break;
            }

			BooleanAsyncCallback renameCallback = new BooleanAsyncCallback() {
				@Override
				public void onSuccess(Boolean result) {
					// On success, the old path is reported as removed and the new name is stored
					// in mFocusItem before reloading, so the item to focus is known once the list
					// is rebuilt.
					if (result) {
						SmartDriveUtils.notifyRemovedFile(mSelectedFilePath);
                        mFocusItem = name;
                        loadFiles(mCurrentPath);
					} else {
                        FragmentDialogManager fdm = new FragmentDialogManager(
                                getFragmentManager(), mActivity, BaseExplorerFragment.this);
						// On failure, the error shown depends on returnInfo: a request URI that is
						// too long gives the path-length message, and every other failure gives
						// the already-exists message.
						if (returnInfo.requestUriTooLong) {
							fdm.showErrorDialog(R.string.error_total_path_length_msg);
						} else {
							fdm.showErrorDialog(R.string.newFolder_alreadyExists_msg);
						}
					}
				}
			};

			PathHolder source = new PathHolder(mSelectedFilePath,
					PathHolder.PathType.UNKNOWN);
			PathHolder destination = new PathHolder(newAbsolutePath,
					PathHolder.PathType.UNKNOWN);
			Rename rename = new Rename(mContext);
			rename.renameFileAsync(source, destination, renameCallback);

			// The adapter selection is cleared right after the rename is started, before its
			// callback has run.
			deselectAllAdapterItems();
            handled = true;
            break;
		}
        // The delete confirmation is raised by onDeletion.
        case FragmentDialogManager.DIALOG_CONFIRM_DELETE: {
            // delete confirmation dialog
            if (filesToDelete != null && filesToDelete.length >= 1) {
                // filesToDelete was stored by onDeletion when the confirm dialog was opened.
                Delete delete = new Delete(mContext);
                final PathHolder[] srcs = PathHolder
                        .stringArrayToPathHolderArray(filesToDelete);

                BooleanAsyncCallback callbackDelete = new BooleanAsyncCallback() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // For each deleted path, a RemoteFile with just name and URI is built so
                        // RemoteFileHelper can move the synced local copy to temp; a failed delete
                        // keeps the copies.
                        if (result) {
                            for (PathHolder pathHolder : srcs) {
                                String path = pathHolder.getPath();
                                RemoteFile rf = new RemoteFile();
                                rf.setName(SmartDriveUtils.getFileName(path));
                                rf.setUri(path);

                                RemoteFileHelper.moveSyncedFileToTemp(rf);
                            }
                        }
                        // The list is reloaded whether or not the delete succeeded.
                        loadFiles(mCurrentPath);
                    }
                };
                // Deletion runs asynchronously; filesToDelete is reset right after it starts, so a
                // second confirmation without a new onDeletion reaches the toast branch.
                delete.deleteFileAsync(srcs, callbackDelete);

                filesToDelete = null;
                deselectAllAdapterItems();
                handled = true;
            } else {
                // A null or empty filesToDelete, for example from an empty selection, only shows a
                // short toast.
                Toast.makeText(mContext,
                        R.string.delete_dialog_error_msg,
                        Toast.LENGTH_SHORT).show();
                handled = true;
            }
            break;
        }
        }
        return handled;
	}

    /**
     * Interaction with the upNavigation button.
     */
    public void navigateUp() {
        // Nothing happens until a path has been loaded.
        if (mCurrentPath != null) {
            deselectAllAdapterItems();
            SmartDriveApplication sda = SmartDriveUtils.getSmartDriveApplication(mActivity);
            // The selection and clipboard are cleared only when the clipboard is empty; otherwise
            // both survive the move to the parent folder.
            if (sda.getClipboard().size() <= 0) {
                clearSelection();
            }

            // At the local root or the path ".", there is no parent to go to, so the quit dialog
            // is shown instead.
            if (!SmartDriveUtils.isLocalRoot(mCurrentPath)
                    && !".".equals(mCurrentPath)) {
                // The trailing separator is removed first, so the folder name and parent come from
                // the last real segment. The folder being left is passed along with its parent.
                mCurrentPath = SmartDriveUtils.removeTrailingSeparator(mCurrentPath);
                String currentFolder = SmartDriveUtils
                        .getFolderNameFromPath(mCurrentPath);

                String parent = SmartDriveUtils.getParent(mCurrentPath);
                loadFiles(parent, currentFolder);
            } else {
                FragmentDialogManager dialogFragment = new FragmentDialogManager(
                        getFragmentManager(), getSherlockActivity(), this);
                dialogFragment.showQuitAppDialog();
            }
        }
    }

    /**
     * Interaction with the navigation bar.
     *
     * @param path the new path to be viewed
     */
    public void navigateTo(String path) {
        // Loads the given path directly, without the selection clearing and root check that
        // navigateUp performs.
        loadFiles(path);
    }

	public String getCurrentPath() {
		return mCurrentPath;
	}

	public Set<String> getSelectedItems() {
		return mSelectedItems;
	}

	public void setActionModeSelection(boolean mActionModeSelection) {
		this.mActionModeSelection = mActionModeSelection;
	}

    /**
     * A fresh manager is built on each call, with this fragment as its third argument, like the
     * other dialog calls in this class.
     */
    protected FragmentDialogManager getFragmentDialogManager() {
        FragmentDialogManager dialogFragment = new FragmentDialogManager(
                getFragmentManager(), mActivity, this);
        return dialogFragment;
    }

    public void setListChooseModeSingle() {
        // Switches the list to single choice and drops any checked rows; mListView must already
        // have been assigned by the subclass.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.clearChoices();
    }

    public void resetSelectAll() {
        // Restores mSelectAll to its initial value of true.
        mSelectAll = true;
    }

    public void addToSelectedItems(String filename) {
        // Adds directly to the set without updating the action bar, unlike onSelectionChanged.
        mSelectedItems.add(filename);
    }

    /**
     * Fast scrolling is only enabled when the list is sorted by name.
     */
    public void setupFastScrolling() {
        // The sort order preference defaults to name, so fast scrolling is on when no sort order
        // has been saved.
        if (PreferenceUtils.getString("sortorder", "name").equals("name")) {
            mListView.setFastScrollEnabled(true);
        } else {
            mListView.setFastScrollEnabled(false);
        }
    }

    public abstract void notifierAdapter();

    /**
     * Called by the copy and move callbacks when there is no conflict dialog to show.
     */
    public abstract void reloadFilesAndClearSelection();

    public abstract FileActionContextMenu createActionMenu();

    /**
     * Loads a folder into the list; reloadFiles, navigateTo and the rename and delete callbacks
     * all go through it.
     */
    protected abstract void loadFiles(String path);

    /**
     * Used by navigateUp with the parent path and the name of the folder being left.
     */
    protected abstract void loadFiles(String parentPath, String folderName);

    /**
     * Compared with the selection size in onSelectionChanged to set the select-all toggle.
     */
    public abstract int getTotalItemCount();

    /**
     * Called by toggleSelectAll when not every item is selected.
     */
    public abstract void selectAllListItems();

    /**
     * Called after rename and delete are started, when navigating up, and by toggleSelectAll once
     * everything is selected.
     */
    public abstract void deselectAllAdapterItems();

    public abstract void focusItem(String mFocusItem);

    public abstract void handleOfflineAvailableClickForSelection();

    public abstract void handleOfflineAvailableClick(RemoteFile remoteFile);

    public abstract void onSelectAll();

    public abstract void shareSelection();

    public abstract void openPreparedFile(String filename);

    public abstract void openContextMenu();


	/**
     * Helper interface for ActionMode callbacks.
     */
    public interface ActionbarControlListener {
        /**
         * Implemented by the host activity; updateActionBarSelectionData receives the selection
         * count on every onSelectionChanged.
         */
        void activateActionBarForSelection();
        void activateActionBarNormalMode();
        void activateActionBarPasteMode();
        void setActionBarTitle(int newTitleId);
        void updateActionBarSelectionData(int size);
    }

    /**
     * The host must implement this; onAttach stores it in mFolderChangeListener.
     */
    public interface OnFolderChangeListener {
        public void onFolderChanged(String path);
        public void onLoadingFolderStarted();
        public void onLoadingFolderStopped();
    }

    /**
     * Listener callback that gets called if the Fragment's onResume is
     * finished.
     */
    public interface OnFragmentLoadedListener {
        /**
         * Called from onResume, before the base fragment's own onResume.
         */
        public void onFragmentLoaded();
    }


    /**
     * Callbacks for showing a chosen item, either as a RemoteFile or as a path; onShowImage is
     * overloaded for both forms.
     */
    public interface OnListItemSelectionListener {
        public void onRemoteItemSelected(RemoteFile remoteFile);
        public void onShowLocalFile(String path);
        public void onShowRemoteFile(RemoteFile remoteFile);
        public void onShowImage(String path);
        public void onShowImage(RemoteFile remoteFile);
    }

}
