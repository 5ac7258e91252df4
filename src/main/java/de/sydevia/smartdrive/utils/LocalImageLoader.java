/*
 * Shows file thumbnails in ImageViews. Folders and non-image files get a fixed icon at once, while
 * image files are taken from a LocalThumbCache or decoded by queued AsyncTasks. IMAGEVIEW_CACHE
 * records the file each view was last bound to, and a finished task only sets its bitmap if that
 * binding is unchanged. The static taskCount, shared by all loaders, limits running tasks to five;
 * the rest wait in TASK_LIST.
 */
package de.sydevia.smartdrive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.sydevia.smartdrive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalImageLoader {
	private static final String LOGTAG = LocalImageLoader.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Pending tasks in FIFO order; the head is started whenever fewer than five tasks are running.
	 */
	private final List<AsyncTask<Void, Void, Bitmap>> TASK_LIST;
	private final Map<ImageView, File> IMAGEVIEW_CACHE;
	private boolean isRemoteGridThumb = false;
	private boolean isLocalGridThumb = false;
	private final Object TASK_LOCK = new Object();
	private final LocalThumbCache cache;
	private final FileIconUtil fileIconUtil;

	/**
	 * Static, so the limit of five running tasks counts tasks from every LocalImageLoader instance
	 * together.
	 */
	private static int taskCount = 0;

	public LocalImageLoader(Context ctx) {
		TASK_LIST = Collections.synchronizedList(new ArrayList<AsyncTask<Void, Void, Bitmap>>());
		IMAGEVIEW_CACHE = Collections.synchronizedMap(new HashMap<ImageView, File>());
		cache = new LocalThumbCache();
		fileIconUtil = new FileIconUtil(ctx);
	}

	public void clearCache() {
		cache.clear();
	}

	public void updateMap(ImageView imageView, File file) {
		IMAGEVIEW_CACHE.put(imageView, file);
	}

	/**
	 * The flags stay set on this loader, so later displayImage calls keep this thumbnail kind
	 * until the next displayImageGrid call.
	 */
	public void displayImageGrid(File file, ImageView imageView, boolean isLocalAPI) {
		this.isRemoteGridThumb = ! isLocalAPI;
		this.isLocalGridThumb = isLocalAPI;
		displayImage(file, imageView);
	}

	public void displayImage(File file, ImageView imageView) {
		if ( imageView != null ) {
			if ( file == null ) {
				// no file for the view: a task still loading for it must not set its thumbnail
				IMAGEVIEW_CACHE.remove(imageView);
				imageView.setImageResource(R.drawable.ic_file);
			}
			else if ( file.isDirectory() ) {
				IMAGEVIEW_CACHE.put(imageView, file);
				imageView.setImageResource(R.drawable.ic_folder);
			}
			else if ( ! SmartDriveUtils.isFilenameSuggestsImageFile(file.getAbsolutePath()) ) {
				IMAGEVIEW_CACHE.put(imageView, file);
				String filename = file.getName();
				int fileIcon = fileIconUtil.getFileIcon(filename);
				imageView.setImageResource(fileIcon);
			}
			else {
				IMAGEVIEW_CACHE.put(imageView, file);
				Bitmap bitmap = cache.getThumbnail(file);
				if ( bitmap != null ) {
					imageView.setImageBitmap(bitmap);
				}
				else {
					// Grid views get a grid background placeholder and list views an image icon
					// until the task delivers the bitmap.
					if ( this.isLocalGridThumb || this.isRemoteGridThumb ) {
						imageView.setImageResource(R.drawable.bg_grid_image_def);
					}
					else {
						imageView.setImageResource(R.drawable.ic_image);
					}
					queueImageLoadingTask(imageView, file);
				}
			}
		}
	}

	private Bitmap getBitmap(File file) {
		// A local grid thumbnail takes precedence over a remote one; with neither flag set, the
		// plain thumbnail is made.
		return this.isLocalGridThumb ? ImageUtils.createGridThumbnailLocal(file)
				: this.isRemoteGridThumb ? ImageUtils.createGridThumbnailRemote(file) : ImageUtils
						.createThumbnail(file);
	}

	private void queueImageLoadingTask(ImageView imageView, File filename) {
		TASK_LIST.add(new LoadThumbnailTask(imageView, filename));
		// With five tasks running, the new task stays queued; the next onPostExecute lowers the
		// count to four and starts it. execute() runs onPreExecute on this thread, so taskCount
		// rises before the next check.
		if ( TASK_LIST.size() > 0 && taskCount < 5 ) {
			AsyncTask<Void, Void, Bitmap> task = TASK_LIST.remove(0);
			task.execute();
		}
	}

	/**
	 * True when the view was cleared or rebound to another file after the task was queued, so a
	 * stale bitmap is not shown.
	 */
	private boolean imageViewReused(ImageView iv, File file) {
		File tmpfile = IMAGEVIEW_CACHE.get(iv);
		if ( tmpfile == null || ! tmpfile.equals(file) ) {
			return true;
		}
		else {
			return false;
		}
	}

	private class LoadThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView iv;
		private final File file;

		public LoadThumbnailTask(ImageView iv, File file) {
			this.iv = iv;
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			synchronized (TASK_LOCK) {
				taskCount++;
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			// A missing file yields null, which onPostExecute neither caches nor shows, leaving
			// the placeholder in place.
			if ( file.exists() ) {
				if ( cache.contains(file) ) {
					bitmap = cache.getThumbnail(file);
				}
				else {
					bitmap = getBitmap(file);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if ( result != null ) {
				// Cached even when the view was reused, so a later display of the same file hits
				// the cache.
				cache.put(file, result);
				if ( ! imageViewReused(iv, file) ) {
					iv.setImageBitmap(result);
				}
			}
			synchronized (TASK_LOCK) {
				taskCount--;
			}
			// A slot is now free, so the next queued task is started.
			if ( TASK_LIST.size() > 0 && taskCount < 5 ) {
				AsyncTask<Void, Void, Bitmap> task = TASK_LIST.remove(0);
				task.execute();
			}
		}
	}

}
