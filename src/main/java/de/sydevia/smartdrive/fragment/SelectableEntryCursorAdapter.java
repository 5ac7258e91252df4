/*
 * Turns cursor rows of remote files into list rows. Each row shows the name, a date or size line,
 * a thumbnail or type icon, an unsynced marker and a star or progress pin for offline
 * availability. The adapter keeps a set of selected uris and reports every change to a
 * SelectionChangedListener. As the list's scroll listener, it queues thumbnails for visible rows,
 * and as an observer of ThumbCache, it redraws when they arrive. Each notifyDataSetChanged
 * rebuilds an alphabetical section index and clears the cached folder state. Progress receivers
 * registered per row stay live until unregisterReceivers is called.
 */
package de.sydevia.smartdrive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.activity.dialogs.ExplorerDialog;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.RemoteFileViewHolder;
import de.sydevia.smartdrive.data.SelectableAdapter;
import de.sydevia.smartdrive.data.SelectionChangedListener;
import de.sydevia.smartdrive.ui.PinProgressButton;
import de.sydevia.smartdrive.utils.FileIconUtil;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;
import de.sydevia.smartdrive.utils.ThumbCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The cursor must provide the columns _id, name, uri, lastmodified, filesize, offavailable and
 * syncstate, because bindView, getAll and setupSections read them by name.
 */
public class SelectableEntryCursorAdapter extends CursorAdapter implements
		CompoundButton.OnCheckedChangeListener, SelectableAdapter, AbsListView.OnScrollListener, Observer,
		SectionIndexer {
	private static final String LOGTAG = SelectableEntryCursorAdapter.class
			.getSimpleName();

	/**
	 * Holds the uri strings of checked rows; a HashSet, so selecting an item twice keeps one
	 * entry.
	 */
	private final Set<String> mSelectedItemsInAdapter = new HashSet<String>();
	private boolean mSelectable = false;

	private SelectionChangedListener mSelectionChangedListener;
	private RemoteExplorerFragment mRemoteFragment = null;
	private ExplorerDialog mExplorerDialog = null;
	private int mScrollstate;
	private final LayoutInflater mInflater;
	private final Resources mResources;
	private final FileIconUtil fileIconUtil;
	private Typeface robotoBold = null;
	private Typeface robotoRegular = null;
	/**
	 * Maps each row holder to the progress receiver it registered last, so at most one receiver
	 * stays live per recycled row view.
	 */
	private final HashMap<RemoteFileViewHolder, BroadcastReceiver> receivers = new HashMap<RemoteFileViewHolder, BroadcastReceiver>();

	private ListView mListView = null;

	/**
	 * These three flags describe the folder being listed; null means not yet worked out, and any
	 * null makes recalculateCurrentFolderState recompute all three.
	 */
	private Boolean mAnyParentSynched = null;
	private Boolean mCurrentlyInTrash = null;
	private Boolean mInsideMountFolder = null;

	/**
	 * Maps a section letter to the first cursor position whose name starts with it; filled by
	 * setupSections.
	 */
	private HashMap<String, Integer> mAlphaIndexer;

	private String[] mSections;

	/**
	 * Action and extra keys that progress broadcasts must carry for setupProgressWidget's
	 * receivers to match and read them.
	 */
	public static final String BROADCAST_ACTION_TRANSFER_PROGRESS = "transfer_progress";
	public static final String TRANSFERRED = "broadcast_download_progress_transferred";
	public static final String TOTAL = "broadcast_download_progress_total";

	public SelectableEntryCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = LayoutInflater.from(context);
		mResources = context.getResources();
		fileIconUtil = new FileIconUtil(context);

		// ThumbCache is a shared singleton, so this adapter stays registered as its observer and
		// receives update calls for the rest of its life.
		ThumbCache.getInstance().addObserver(this);

		// If a font asset cannot be loaded, the exception is swallowed and the fields stay null;
		// newView then keeps the layout's default typefaces.
		try {
			this.robotoBold = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Roboto-Bold.ttf");
			this.robotoRegular = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Roboto-Regular.ttf");
		} catch (final RuntimeException e) {
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Called through CursorAdapter when no recycled view exists; the holder built here is
		// stored as the view's tag and reused by bindView and getView.
		final View view = mInflater.inflate(R.layout.entry, null);

		final RemoteFileViewHolder holder = new RemoteFileViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.file_entry_icon);
		holder.unsynced = (ImageView) view.findViewById(R.id.file_entry_unsynced);
		holder.name = (TextView) view.findViewById(R.id.file_entry_name);
		holder.info = (TextView) view.findViewById(R.id.file_entry_info);
		holder.imageViewSync = (ImageView) view.findViewById(R.id.file_entry_sync);
		holder.pinPrograButton = (PinProgressButton) view.findViewById(R.id.pin_progress);

		final RemoteFile rf = new RemoteFile(cursor);
		holder.isFolder = rf.isDirectory();

		// Must run before updateSyncIcon, which unboxes mInsideMountFolder; a null flag there
		// would throw a NullPointerException.
		recalculateCurrentFolderState(cursor);

		// Backup items, the trash folder itself and items inside the trash get neither the star
		// nor the progress pin.
		if (RemoteFileHelper.isRemoteFileInBackup(rf) || RemoteFileHelper.isTrashFolder(rf.getUri())) {
			holder.imageViewSync.setVisibility(View.GONE);
			holder.pinPrograButton.setVisibility(View.GONE);
		} else if (RemoteFileHelper.isRemoteFileInTrash(context.getResources(),
				rf)) {
			holder.imageViewSync.setVisibility(View.GONE);
			holder.pinPrograButton.setVisibility(View.GONE);
		} else {
			// While the fragment is in action-mode selection, or when no fragment is set, the star
			// stays hidden.
			if (mRemoteFragment == null || mRemoteFragment.mActionModeSelection) {
				holder.imageViewSync.setVisibility(View.GONE);
			} else {
				holder.imageViewSync.setVisibility(View.VISIBLE);

				updateSyncIcon(rf, holder);
			}
		}

		// The context menu is registered only outside action mode, so views created during a
		// selection never get one.
		if (mRemoteFragment != null && !mRemoteFragment.mActionModeSelection) {
			mRemoteFragment.registerForContextMenu(view);
		}

		if (this.robotoBold != null && this.robotoRegular != null) {
			holder.name.setTypeface(this.robotoBold);
			holder.info.setTypeface(this.robotoRegular);
		}
		
		holder.isOffContentEnabeld = true;

		view.setTag(holder);
		return view;
	}

	/**
	 * Picks one of four states in this order: offline available shows a filled star, prepare shows
	 * a refresh icon, loading shows the progress pin and registers a receiver, and anything else
	 * shows an empty star.
	 */
	private void updateSyncIcon(final RemoteFile rf,
			final RemoteFileViewHolder holder) {
		boolean isMountFolder = false;
		// The entry is the mount folder itself when the mount-folder preference is non-empty and
		// the uri equals "." followed by that preference.
		if (!PreferenceUtils.getUserInfoMountFolder().equals("")
				&& rf.getUri().equals(
						"."
								+ PreferenceUtils.getUserInfoMountFolder())) {
			isMountFolder = true;
		}

		// mInsideMountFolder is unboxed here, so recalculateCurrentFolderState must have run for
		// this cursor first.
		if (mInsideMountFolder || RemoteFileHelper.isRemoteFileInBackup(rf)
				|| RemoteFileHelper.isTrashFolder(rf.getUri())
				|| RemoteFileHelper.isRemoteFileInTrash(SmartDriveApplication.getContext().getResources(), rf) ||
				isMountFolder) {
			holder.imageViewSync.setVisibility(View.GONE);
		} else {
			if (rf.isOfflineAvailable()) {
				holder.imageViewSync.setImageResource(R.drawable.rating_important);
				holder.imageViewSync.setVisibility(View.VISIBLE);
				holder.pinPrograButton.setVisibility(View.GONE);
			} else if (rf.isOfflineAvailableStatePrepare()) {
				holder.imageViewSync.setImageResource(R.drawable.navigation_refresh);
				holder.imageViewSync.setVisibility(View.VISIBLE);
				holder.pinPrograButton.setVisibility(View.GONE);
			} else if (rf.isOfflineAvailableStateLoading()) {
				holder.imageViewSync.setVisibility(View.GONE);
				holder.pinPrograButton.setVisibility(View.VISIBLE);
				setupProgressWidget(rf, holder);
			} else {
				holder.imageViewSync.setImageResource(R.drawable.rating_not_important);
				holder.imageViewSync.setVisibility(View.VISIBLE);
				holder.pinPrograButton.setVisibility(View.GONE);
			}
		}
	}

	private void setupProgressWidget(final RemoteFile rf,
			final RemoteFileViewHolder holder) {
        // Progress restarts at 0 for each newly bound file, so a recycled row never shows the
        // previous file's progress.
        holder.pinPrograButton.setProgress(0);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BROADCAST_ACTION_TRANSFER_PROGRESS);
        // The filter needs both the action and a category equal to the file's uri, so only
        // broadcasts sent for this file reach this row.
        iFilter.addCategory(rf.getUri());

        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	if(intent != null) {
    				long transferred = intent.getLongExtra(TRANSFERRED, -1);
    				long total = intent.getLongExtra(TOTAL, -1);
    				
    				// Both extras default to -1, so a broadcast missing either value leaves the
    				// pin unchanged.
    				if(transferred > -1 && total > -1) {
    	            	int progressPercentage = SmartDriveUtils.getProgressPercentage(transferred, total);
    	            	holder.pinPrograButton.setProgress(progressPercentage);
    				}
            	}
            }
        };
        
        // One receiver per row is kept, so that unregisterReceivers can remove it later; the
        // row's earlier receiver, for the file it showed before, is removed now.
        final BroadcastReceiver previous = receivers.put(holder, receiver);
        if (previous != null) {
            mContext.unregisterReceiver(previous);
        }
        mContext.registerReceiver(receiver, iFilter);
        
	}

	/**
	 * Reads the row it is given, which after each reset is the first row bound, and caches the
	 * results for every later row until notifyDataSetChanged clears mAnyParentSynched.
	 */
	private void recalculateCurrentFolderState(Cursor c) {
		if (mAnyParentSynched == null || mCurrentlyInTrash == null
				|| mInsideMountFolder == null) {
			final RemoteFile rf = new RemoteFile(c);
			this.mAnyParentSynched = RemoteFileHelper.isAnyParentOffAvailable(rf);
			this.mCurrentlyInTrash = RemoteFileHelper.isInTrashFolder(rf.getUriEncodedNoPercentReplacement());
			// True when the mount-folder preference is non-empty and the row's folder path starts
			// with "." followed by that preference.
			this.mInsideMountFolder = !PreferenceUtils
					.getUserInfoMountFolder().equals("")
					&& rf.getFolder().startsWith(
							"."
									+ PreferenceUtils.getUserInfoMountFolder());
		}
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		final RemoteFile rf = new RemoteFile(cursor);

		final RemoteFileViewHolder holder = (RemoteFileViewHolder) view.getTag();

		// Must come before mCurrentlyInTrash is unboxed just below.
		recalculateCurrentFolderState(cursor);

		holder.isFolder = rf.isDirectory();

		if (mCurrentlyInTrash) {
			holder.imageViewSync.setVisibility(View.GONE);
		} else {
			if (mRemoteFragment != null && !mRemoteFragment.mActionModeSelection) {
				updateSyncIcon(rf, holder);

				// The star needs network access; without it, a long toast with the offline hint
				// appears instead of the request.
				final View.OnClickListener starClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SmartDriveUtils.isNetworkConnectionAllowed()) {
							mRemoteFragment.handleOfflineAvailableClick(rf);
						} else {
							Toast.makeText(
									mRemoteFragment.mContext,
									mRemoteFragment
											.getResources()
											.getString(
													R.string.explorer_dialog_offline_hint_title),
									Toast.LENGTH_LONG).show();
						}

					}
				};
				
				final View.OnClickListener pinClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mRemoteFragment.handleOfflineAvailableClick(rf);
					}
				};

				// Listeners are cleared first because the view may be recycled from another row,
				// and the synced-parent branch sets none on the pin.
				holder.imageViewSync.setOnClickListener(null);
				holder.pinPrograButton.setOnClickListener(null);

				// When a parent folder is already offline available, the star is dimmed to alpha
				// 50 of 255 and a tap only shows the cannot-unsync dialog.
				if (this.mAnyParentSynched) {
					holder.imageViewSync.setAlpha(50);
					holder.imageViewSync.setOnClickListener(null);

					final View.OnClickListener cantUnsyncDialog = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mRemoteFragment.showCannotUnsyncDialog();
						}
					};

					holder.imageViewSync.setOnClickListener(cantUnsyncDialog);
				} else {
					holder.imageViewSync.setAlpha(255);
					holder.imageViewSync.setOnClickListener(starClickListener);
					holder.pinPrograButton.setOnClickListener(pinClickListener);
				}
			} else {
				holder.imageViewSync.setVisibility(View.GONE);
			}
		}

		// The click handler reports this _id, which differs from getItemId, since getItemId
		// returns the position.
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));

		view.setOnClickListener(null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mRemoteFragment != null) {
					// holder.position is read when the click happens, so it reflects the position
					// getView stored last for this view.
					mRemoteFragment.onItemClick(holder.position, id);
				} else {
					if(mExplorerDialog != null) {
						mExplorerDialog.onItemClick(null, null, holder.position, id);
					}
				}
			}
		});

		final String filename = cursor.getString(cursor
				.getColumnIndex("name"));
		holder.name.setText(filename);
		holder.uri = Uri.parse(cursor.getString(cursor
				.getColumnIndex("uri")));

		// Thumbnail anzeigen oder Icon bestimmen
		holder.icon.setTag(Long.valueOf(id));
		// A cached thumbnail wins; otherwise the icon comes from getFolderOrFileIcon until update
		// triggers a redraw.
		final Drawable thumb = ThumbCache.getInstance().getThumb(id);
		if (thumb != null) {
			holder.icon.setImageDrawable(thumb);
		} else {
			holder.icon.setImageResource(getFolderOrFileIcon(cursor, filename));
		}

		holder.name.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.explorer_list_color_text_entry));
		holder.info.setTextColor(mContext.getResources().getColorStateList(
				R.drawable.explorer_list_color_text_entry_info));

		// Folders show only their modification date; files also show a size line and, when offline
		// content is enabled, a status suffix.
		if (RemoteFileHelper.isFolder(cursor)) {
			// This is a folder.
			holder.info.setText(SmartDriveUtils.formatDate(new Date(cursor
					.getLong(cursor
							.getColumnIndex("lastmodified")))));

			holder.isFolder = true;
		} else {
			// This is a file.
			final long date = cursor.getLong(cursor
					.getColumnIndex("lastmodified"));
			final long filesize = cursor.getLong(cursor
					.getColumnIndex("filesize"));

			final String info = SmartDriveUtils.getInfoString(mResources, date,
					filesize);
			
			if(holder.isOffContentEnabeld) {
				final int offAvailInt;
				// A null offavailable value counts as not offline available, which falls to the
				// default branch and shows the plain info text.
				if(cursor.isNull(cursor.getColumnIndex("offavailable"))) {
					offAvailInt = OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType();
				} else {
					offAvailInt = cursor.getInt(cursor.getColumnIndex("offavailable"));
				}
				final OfflineAvailableState offAvailState = OfflineAvailableState.getEnumFromInt(offAvailInt);
				
				switch (offAvailState) {
				case OFFLINE_AVAILABLE:
					holder.info.setText(info);
					break;
				case PREPARE:
					holder.info

						.setText(info
								+ mContext
										.getString(R.string.item_status_prepare));
					break;
				case ERROR:
					holder.info.setText(info
							+ mContext.getString(R.string.item_status_error));
					break;
				case LOADING:
					holder.info.setText(info
							+ mContext.getString(R.string.item_status_loading));
					break;
				default:
					holder.info.setText(info);
					break;
				}
			} else {
				holder.info.setText(info);
			}
		}

		final int syncstate = cursor.getInt(cursor
				.getColumnIndex("syncstate"));
		// Any state but synced shows the unsynced marker. INVISIBLE rather than GONE keeps the
		// row layout stable.
		if (syncstate != RemoteFileContentProvider.SYNC_STATE_SYNCED) {
			holder.unsynced.setVisibility(View.VISIBLE);
		} else {
			holder.unsynced.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * CursorAdapter.getView moves the cursor and calls newView or bindView; the position is
	 * written to the holder only afterwards.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row position is stored in the row's holder, new or recycled, because the
		// click listener set in bindView reads holder.position.
		View view = super.getView(position, convertView, parent);
		((RemoteFileViewHolder) view.getTag()).position = position;
		return view;
	}

	/**
	 * Checked in order music, picture, movie, document, then trash folder, each with a shared
	 * variant; otherwise a shared folder, a plain folder, or an icon from the filename. For
	 * example, a shared folder that is neither music, picture, movie, document nor trash gets
	 * ic_folder_share.
	 */
	private int getFolderOrFileIcon(Cursor cursor, String filename) {
		return RemoteFileHelper.isMusicFolder(cursor) ? (RemoteFileHelper
				.isSharedFolder(cursor) ? R.drawable.ic_music_folder_share
				: R.drawable.ic_music_folder) : RemoteFileHelper
				.isPictureFolder(cursor) ? (RemoteFileHelper
				.isSharedFolder(cursor) ? R.drawable.ic_pic_folder_share
				: R.drawable.ic_pic_folder) : RemoteFileHelper
				.isMovieFolder(cursor) ? (RemoteFileHelper
				.isSharedFolder(cursor) ? R.drawable.ic_video_folder_share
				: R.drawable.ic_video_folder) : RemoteFileHelper
				.isDocumentFolder(cursor) ? (RemoteFileHelper
				.isSharedFolder(cursor) ? R.drawable.ic_doc_folder_share
				: R.drawable.ic_doc_folder) : RemoteFileHelper
				.isTrashFolder(cursor) ? (RemoteFileHelper
				.isSharedFolder(cursor) ? R.drawable.ic_trash_share
				: R.drawable.ic_trash)
				: (RemoteFileHelper.isSharedFolder(cursor) ? R.drawable.ic_folder_share
						: (RemoteFileHelper.isFolder(cursor) ? R.drawable.ic_folder
								: fileIconUtil.getFileIcon(filename)));
	}
	

	/**
	 * Adds every uri in the cursor, calls the listener with the full set and redraws the rows.
	 */
	public void selectAll() {
		mSelectedItemsInAdapter.addAll(this.getAll());
		if (mSelectionChangedListener != null) {
			mSelectionChangedListener
					.onSelectionChanged(mSelectedItemsInAdapter);
		}
		notifyDataSetChanged();
	}

	public void deselectAll() {
		mSelectedItemsInAdapter.clear();
		if (mSelectionChangedListener != null) {
			mSelectionChangedListener
					.onSelectionChanged(mSelectedItemsInAdapter);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns an empty set when there is no cursor; afterwards the cursor sits on its first row,
	 * not on the position it had before.
	 */
	public Set<String> getAll() {
		final Set<String> allItems = new HashSet<String>();

		final Cursor cursor = getCursor();
		if (cursor != null) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				allItems.add(cursor.getString(cursor.getColumnIndex("uri")));
			}
			cursor.moveToFirst();
		}

		return allItems;
	}

	/* Liefert eine Liste aller Cursor-Items zurueck in der Reihenfolge,
	 * die der User in der UI eingestellt hat. */
	private List<String> getAllWithUserSorting() {
		List<String> allItems = new ArrayList<String>();

		final Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				allItems.add(cursor.getString(cursor.getColumnIndex("uri")));
			}
			cursor.moveToFirst();
		}
		
		return allItems;
	}

	/**
	 * The checkbox tag must hold the row's uri string; the listener is called only when the set
	 * actually changes, not on repeated checks or unchecks.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final String itemPath = (String) buttonView.getTag();
		if (isChecked) {
			if (mSelectedItemsInAdapter.contains(itemPath)) {
				return;
			}
			mSelectedItemsInAdapter.add(itemPath);
		} else {
			if (!mSelectedItemsInAdapter.contains(itemPath)) {
				return;
			}
			mSelectedItemsInAdapter.remove(itemPath);
		}

		if (mSelectionChangedListener != null) {
			mSelectionChangedListener
					.onSelectionChanged(mSelectedItemsInAdapter);
		}
	}

	@Override
	public boolean isSelectable() {
		return mSelectable;
	}

	/**
	 * notifyDataSetChanged redraws the rows so they pick up the new mode.
	 */
	@Override
	public void setSelectable(boolean mSelectable) {
		this.mSelectable = mSelectable;
		notifyDataSetChanged();
	}

	@Override
	public void setSelectionChangedListener(SelectionChangedListener listener) {
		mSelectionChangedListener = listener;
	}

	@Override
	public SelectionChangedListener getSelectionChangedListener() {
		return mSelectionChangedListener;
	}

	@Override
	public void removeSelectionChangedListener() {
		mSelectionChangedListener = null;
	}

	/** Sets up the explorer fragment containing this adapter with context menu. */
	public void setContextMenuListener(RemoteExplorerFragment f) {
		mRemoteFragment = f;
	}

	/** Sets the ExplorerDialog containing this adapter. */
	public void setExplorerDialog(ExplorerDialog d) {
		mExplorerDialog = d;
	}

	/**
	 * Last visible range reported by onScroll, kept so onScrollStateChanged can request thumbnails
	 * for it.
	 */
	private int firstVisibleItem, visibleItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A report with no visible items is ignored, so the stored range keeps the last real
		// values.
		if(visibleItemCount != 0) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			
			// Thumbnails are requested only while the list is idle or dragged by touch, never
			// during a fling.
			if (mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					|| mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				retrieveThumbnails(view, firstVisibleItem, visibleItemCount);
			}
		}
	}

	/**
	 * Walks the visible rows from last to first. For example, first 10 and count 3 enqueue the ids
	 * at positions 12, 11 and 10, each in its own single-element list.
	 */
	private void retrieveThumbnails(final AbsListView view,
			int firstVisibleItem, int visibleItemCount) {
		final Cursor cr = ((CursorAdapter) view.getAdapter()).getCursor();
		final ArrayList<Long> idList = new ArrayList<Long>();

		for (int i = 0; i < visibleItemCount; i++) {
			// Positions the cursor can't reach, or a missing or closed cursor, are skipped.
			if (cr != null && !cr.isClosed() && cr.moveToPosition((visibleItemCount + firstVisibleItem) - (i + 1))) {
				long id = cr.getLong(cr.getColumnIndex("_id"));
				idList.add(Long.valueOf(id));
				ThumbCache.getInstance().enqueue(idList);
				
				idList.clear();
			}
		}

		idList.clear();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollstate = scrollState;
		if (mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			retrieveThumbnails(view, firstVisibleItem, visibleItemCount);
		}
	}

	/** Will be notified if a thumbnail has been updated. */
	@Override
	public void update(Observable observable, Object data) {
		// Update ui
		if (mScrollstate != AbsListView.OnScrollListener.SCROLL_STATE_FLING
				&& mRemoteFragment != null
				&& mRemoteFragment.getSherlockActivity() != null) {
			mRemoteFragment.getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Returns the index in cursor order of the first uri ending in "/" plus the name. For example,
	 * "a.txt" matches "./docs/a.txt". A null name, or no match, returns 0.
	 */
	@Override
	public int getItemPosition(String itemName) {
		if(itemName != null) {
			List<String> all = getAllWithUserSorting();
			int i = 0;
			for(String entry : all) {
				if(entry.endsWith("/"+ itemName)) {
					return i;
				}
				i++;
			}
		}
		return 0; //Nichts gefunden, also wieder zum Anfang
	}

	/**
	 * Unregisters all registered receiver.
	 */
	public void unregisterReceivers() {
		// Each unregister failure is swallowed so the remaining receivers are still removed; the
		// map is cleared even when there is no context.
		if(mContext != null) {
			for(BroadcastReceiver r : receivers.values()) {
				try {
					mContext.unregisterReceiver(r);
				} catch(Exception e) {
					
				}
			}
		}
		receivers.clear();
	}


	/**
	 * Walks from the last row to the first, so each letter ends up mapped to its lowest position.
	 * For example, names "apple", "Avocado" and "3d" at 0, 1 and 2 give "A"→0 and "#"→2, with
	 * sections ["#", "A"].
	 */
	private void setupSections() {
		mAlphaIndexer = new HashMap<String, Integer>();
		int size = getCount();

		for (int i = size - 1; i >= 0; i--) {
			final Cursor cursor = getCursor();
			// A missing or closed cursor ends the rebuild early, before mSections is replaced.
			if(cursor == null || cursor.isClosed()) {
				return;
			}
			
			cursor.moveToPosition(i);
			String element = cursor.getString(cursor.getColumnIndex("name"));
			cursor.moveToFirst();
			
			// A null name is treated as "0", so it lands in the "#" section.
			if(element == null) {
				element = "0";
			}

			String c;
			// A name whose first character parses as a digit goes under "#"; any other name goes
			// under its upper-cased first character in the default locale.
			try {
				Integer.valueOf(element.substring(0, 1));
				c = "#";
			} catch (NumberFormatException e) {
				c = element.toUpperCase(Locale.getDefault()).substring(0, 1);
			}

			mAlphaIndexer.put(c, i);
		}

		Set<String> keys = mAlphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();

		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}

		// Keys are sorted by String order, so "#" comes before letters.
		Collections.sort(keyList);

		mSections = new String[keyList.size()];
		keyList.toArray(mSections);
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		// An index past the last section returns mAlphaIndexer.size(), which equals the section
		// count. For example, 2 sections and index 5 give 2.
		if (section >= mSections.length) {
			section = mAlphaIndexer.size();
		} else {
			String letter = mSections[section];
			section = mAlphaIndexer.get(letter);
		}
		return section;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		final Cursor cursor = getCursor();
		// Returns whether the cursor could move to the position, leaving it there, or an empty
		// string when the cursor is missing or closed.
		return (cursor == null || cursor.isClosed()) ? "" : cursor.moveToPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The section index is rebuilt and mAnyParentSynched cleared on every data change; the
		// cleared flag makes the next bound row recompute all three folder flags.
		super.notifyDataSetChanged();
		setupSections();
		this.mAnyParentSynched = null; // Always recalculate parent synced state.
		
		// Fast scroll is switched on again only when a list view was given through setListView.
		if(mListView != null) {
			mListView.setFastScrollEnabled(true);
		}
	}
}
