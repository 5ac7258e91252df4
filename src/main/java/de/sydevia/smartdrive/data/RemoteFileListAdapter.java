/*
 * Renders RemoteFile items from an array into entry_search rows and reuses recycled views through
 * a FileListViewHolder kept in each view's tag. getView shows a thumbnail cached in the shared
 * ThumbCache, or falls back to an icon chosen by file name. The scroll callbacks record the
 * visible window and queue its items with ThumbCache whenever the list is idle or being dragged.
 * As an Observer, the adapter calls notifyDataSetChanged on the UI thread when notified, except
 * during a fling.
 */
package de.sydevia.smartdrive.data;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.utils.SmartDriveUtils;
import de.sydevia.smartdrive.utils.ThumbCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * implementation of adapter for remote file list views
 */
public class RemoteFileListAdapter extends ArrayAdapter<RemoteFile> implements AbsListView.OnScrollListener, Observer {

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final de.sydevia.smartdrive.utils.FileIconUtil fileIconUtil;
    private Typeface robotoBold = null;
    private Typeface robotoRegular = null;
    /**
     * Holds the last window that onScroll reported with a nonzero count. onScrollStateChanged
     * reuses it because it receives no positions of its own.
     */
    private int visibleItemCount;
    private int firstVisibleItem;
    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so the first onScroll queues thumbnails before any
     * state change has arrived.
     */
    private int mScrollstate;
    
    /**
     * Constructor.
     * @param activity the (calling) activity
     * @param textViewResourceId the id of the layout to use
     * @param objects the objects
     */
    public RemoteFileListAdapter(Activity activity, int textViewResourceId, RemoteFile[] objects) {
    	super(activity, textViewResourceId, objects);
    	this.mActivity = activity;
    	this.mInflater = LayoutInflater.from(activity);
    	fileIconUtil = new de.sydevia.smartdrive.utils.FileIconUtil(mActivity);
    	
    	// A font that cannot be loaded ends in the catch. If only the regular font fails,
    	// robotoBold stays set, but getView applies fonts only when both loaded.
    	try {
    		robotoBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold.ttf");
    		robotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
    	} catch(RuntimeException rte) {
    		// fonts missing, keep the default typefaces
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	RemoteFile rf = getItem(position);
        View v = convertView;
        FileListViewHolder holder;
        
        if (v == null) {
            LayoutInflater vi = mInflater;
            // Inflated without a parent. Typefaces are set only here, because a recycled view
            // keeps the ones it already has.
            v = vi.inflate(de.sydevia.smartdrive.R.layout.entry_search, null);
            holder = new FileListViewHolder();
            holder.name = (TextView) v.findViewById(R.id.file_entry_name);
            holder.folder = (TextView) v.findViewById(R.id.file_entry_folder);
            holder.info = (TextView) v.findViewById(R.id.file_entry_info);
            holder.icon = (ImageView) v.findViewById(R.id.file_entry_icon);
            holder.imageViewSync = (ImageView) v.findViewById(R.id.file_entry_sync);
            v.setTag(holder);
            
            if (robotoBold != null && robotoRegular != null) {
            	holder.name.setTypeface(robotoBold);
            	holder.info.setTypeface(robotoRegular);
            	holder.folder.setTypeface(robotoRegular);
            }
        } else {
            holder = (FileListViewHolder) v.getTag();
        }
        
        // Every field the row shows is reassigned on each call, because convertView may still hold
        // another item's values.
        holder.mimeType = rf.getMimeType();
        holder.remoteUri = rf.getUri();
        
        if (rf.isDirectory()) {
            holder.icon.setImageResource(R.drawable.ic_folder);
            holder.info.setText(SmartDriveUtils.formatDate(new Date(rf.getLastModified())));
        } else {
            // Looked up by file id alone; on a miss the row shows the icon chosen from the file
            // name instead.
            Drawable thumb = ThumbCache.getInstance().getThumb(rf.getId());
            if (thumb != null) {
                holder.icon.setImageDrawable(thumb);
            } else {
                holder.icon.setImageDrawable(getFileIcon(rf));
            }
            String sInfo = SmartDriveUtils.getInfoString(mActivity.getResources(), rf.getLastModified(), rf.getFileSize());
            holder.info.setText(sInfo);
        }
        String name = rf.getName();
        holder.name.setText(name);
        holder.name.setTextColor(mActivity.getResources().getColorStateList(R.drawable.explorer_list_color_text_entry));
    	holder.info.setTextColor(mActivity.getResources().getColorStateList(R.drawable.explorer_list_color_text_entry_info));
    	holder.folder.setTextColor(mActivity.getResources().getColorStateList(R.drawable.explorer_list_color_text_entry_info));
    	
    	String sFolder = "";
    	// Suppose the separator is "/": name "a/b/c.txt" shows getFileName's result as the name
    	// and adds "/a/b" to the folder line, so folder "/x" gives "/x/a/b". split treats the
    	// separator as a regular expression.
    	if (name.contains(de.sydevia.smartdrive.SmartDriveConstants.FILESYSTEM_SEPARATOR)) {
    		String[] arrName = name.split(de.sydevia.smartdrive.SmartDriveConstants.FILESYSTEM_SEPARATOR);
    		holder.name.setText(SmartDriveUtils.getFileName(name));
    		for (int i = 0; i < arrName.length; i++) {
    			if (i < arrName.length - 1) {
    				sFolder += de.sydevia.smartdrive.SmartDriveConstants.FILESYSTEM_SEPARATOR + arrName[i];  
    			}
    		}
    		
    	}
    	sFolder = rf.getFolder() + sFolder;
    	// A leading dot is replaced by the remote tab title, so "./docs" becomes the title
    	// followed by "/docs". startsWith makes indexOf return 0, so exactly one character is
    	// dropped.
    	if (sFolder.startsWith(".")) { 
    		sFolder = mActivity.getString(R.string.common_tab_title_remote) + sFolder.substring(sFolder.indexOf(".")+1);
    	}
    	
    	holder.folder.setText(sFolder);

    	if(rf.isOfflineAvailable()) {
    		holder.imageViewSync.setVisibility(View.VISIBLE);
    		holder.imageViewSync.setImageResource(R.drawable.rating_important);
    	}
    	updateOfflineAvailableIcon(rf,holder);
        return v;
    }
    
    /**
     * Handles and initiates changes in the UI used to signal to the user the state
     * of the download/upload operations.
     */
    private void updateOfflineAvailableIcon(RemoteFile remoteFile, FileListViewHolder holder) {
        // Every branch sets the visibility, so a recycled row never keeps the icon of its previous
        // item. isOfflineAvailable takes precedence over isOfflineAvailableStarted.
        if (remoteFile.isOfflineAvailable()) {
        	holder.imageViewSync.setVisibility(View.VISIBLE);
        	holder.imageViewSync.setImageResource(R.drawable.rating_important);
        } else if (remoteFile.isOfflineAvailableStarted()) {
        	holder.imageViewSync.setVisibility(View.VISIBLE);
        	holder.imageViewSync.setImageResource(R.drawable.navigation_refresh);
        } else {
        	holder.imageViewSync.setVisibility(View.INVISIBLE);
        }
    }
        
	private Drawable getFileIcon(RemoteFile rfFile) {
		if (rfFile == null) {
			throw new IllegalArgumentException("File must not be null!");
		}
		// The icon resource id comes from FileIconUtil by file name alone; the mime type plays no
		// part.
		String filename = rfFile.getName();
    	int fileIcon = fileIconUtil.getFileIcon(filename);
		return mActivity.getResources().getDrawable(fileIcon);
	}

    /* scrolling and thumb retrieval ----------------------------------------------------------------------------- */

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A zero count is ignored, so the stored window is never emptied.
		if (visibleItemCount != 0) {
	        this.firstVisibleItem = firstVisibleItem;
	        this.visibleItemCount = visibleItemCount;
	        // Flinging skips loading. When the fling ends, the state change to idle queues the
	        // window then.
	        if ((mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) || (mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
	        	retrieveThumbnails(view, firstVisibleItem, visibleItemCount);
	        }
		}		
	}

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollstate = scrollState;
		if ((mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) || (mScrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
	    	retrieveThumbnails(view, firstVisibleItem, visibleItemCount);
		}
	}  
	
    private void retrieveThumbnails(AbsListView view, int first, int visibleItemCount) {
    	for (int i = 0; i < visibleItemCount; i++) {
            // A fresh one-element list is built for each qualifying item, so each enqueue call
            // carries a single id.
            ArrayList<Long> idList = new ArrayList<Long>();

            // Positions at or beyond getCount are skipped, so a window reaching past the data
            // never calls getItem out of range.
            if (this.getCount() > (first + i)) {
            	RemoteFile rf = this.getItem(first + i);
            	// Items with id 0 or no thumbnail URL are never queued and keep their file-name
            	// icon.
            	if (rf.getId() != 0 && rf.getThumbnailUrl() != null) {
            		idList.add(rf.getId());
            		ThumbCache.getInstance().enqueue(idList);
            	}
            }
    	}
    }

	@Override
	public void update(Observable observable, Object data) {
		// The refresh is posted through runOnUiThread, since the adapter must be changed on the UI
		// thread. A notification that arrives during a fling is dropped, not deferred.
		if (mScrollstate != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RemoteFileListAdapter.this.notifyDataSetChanged();				
				}
			});
		}
	}
}
