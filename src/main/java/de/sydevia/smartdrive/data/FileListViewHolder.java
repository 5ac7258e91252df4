/*
 * Caches one list row's views and file data; the view fields are package-private, so only classes
 * in this package can reach them.
 */
package de.sydevia.smartdrive.data;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class FileListViewHolder
{
	public boolean isFolder;
	public String remoteUri;
	ImageView imageViewSync;
	public String mimeType;
	TextView name;
	ImageView icon;
	TextView info;
	TextView folder;
	ImageView loaded;
	CheckBox checkbox;
	public Uri uri;
	private long id;
}
