/*
 * Holds a row's views and per-row state as public fields and has no behaviour of its own;
 * RemoteFileListAdapter uses FileListViewHolder rather than this class.
 */
package de.sydevia.smartdrive.data;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import de.sydevia.smartdrive.ui.PinProgressButton;

/**
 * helper class for the adapter
 */
public class RemoteFileViewHolder {
	public Uri uri;
    public TextView name;
    public TextView info;
    public ImageView icon;
    public ImageView unsynced;
    public PinProgressButton pinPrograButton;
    public ImageView imageViewSync;
    public int position;
    public boolean isFolder;
    public boolean isOffContentEnabeld;
}
