/*
 * Supplies square thumbnail cells for a grid of image files and listens to the grid's scrolling.
 * getView hands out recycled or new ImageViews and records which cell last showed each position.
 * It then either starts a LocalImageLoader load or, while mFlinging is set, shows a placeholder.
 * When a fling ends, onScrollStateChanged reloads the visible positions through reloadImages into
 * the recorded cells.
 */
package de.sydevia.smartdrive.gallery.ui.adapter;

import java.io.File;
import java.util.List;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.utils.LocalImageLoader;

/**
 * The cells of the grid gallery: position i shows a thumbnail of image file i. Thumbnails are not
 * loaded while the grid flings; the visible cells are loaded when it comes to rest.
 */
public class GridImageAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	private final Context mContext;
	private final List<File> mImages;
	private final boolean mIsLocal;
	private final LocalImageLoader mImageLoader;
	/**
	 * Maps each position to the cell getView last returned for it; reloadImages finds its cells
	 * here.
	 */
	private final SparseArray<ImageView> mCells = new SparseArray<ImageView>();
	private boolean mFlinging = false;

	public GridImageAdapter(Context ctx, List<File> images, boolean isLocal)
	{
		mContext = ctx;
		mImages = images;
		mIsLocal = isLocal;
		mImageLoader = new LocalImageLoader(ctx);
	}

	@Override
	public int getCount()
	{
		return mImages.size();
	}

	@Override
	public File getItem(int position)
	{
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView cell = (ImageView) convertView;
		if (cell == null) {
			// 100 dp in pixels: at density 1.5 a cell is 150 by 150.
			int size = (int) (100 * mContext.getResources().getDisplayMetrics().density);
			cell = new ImageView(mContext);
			cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		mCells.put(position, cell);
		if (mFlinging) {
			// Placeholder while flinging; the real thumbnail comes from reloadImages when the
			// fling stops.
			cell.setImageResource(R.drawable.bg_grid_image_def);
		} else {
			mImageLoader.displayImageGrid(mImages.get(position), cell, mIsLocal);
		}
		return cell;
	}

	/**
	 * Loads the thumbnails of the given positions again, into the cells that show them.
	 */
	public void reloadImages(int firstVisiblePosition, int lastVisiblePosition)
	{
		mImageLoader.clearCache();
		// Stops at the end of the list and skips positions that have no recorded cell.
		for (int i = firstVisiblePosition; i <= lastVisiblePosition && i < mImages.size(); i++) {
			ImageView cell = mCells.get(i);
			if (cell != null) {
				mImageLoader.displayImageGrid(mImages.get(i), cell, mIsLocal);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		boolean wasFlinging = mFlinging;
		mFlinging = scrollState == SCROLL_STATE_FLING;
		// Only the change out of the fling state reloads; entering it, or moving between touch
		// scrolling and idle, does not.
		if (wasFlinging && !mFlinging) {
			reloadImages(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
}
