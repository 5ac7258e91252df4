/*
 * Shows the backup history as a list, newest entry first, with a timestamp and a status text per
 * row. The adapter is also its own loader callback: the constructor starts loader 0 on the hosting
 * activity, onCreateLoader queries the backup history provider, and onLoadFinished swaps the
 * resulting cursor into the adapter. newView inflates a row and keeps its TextViews in a holder
 * stored as the row's tag, and bindView reads that tag back. Both fill the row through
 * setDataInUI.
 */
package de.sydevia.smartdrive.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.model.BackupHistory;
import de.sydevia.smartdrive.business.state.BackupHistoryState;
import de.sydevia.smartdrive.data.BackupHistoryContentProvider;

/**
 * CursorAdapter for the backup history, fed by a CursorLoader through its own LoaderCallbacks.
 * 
 */
public class BackupHistoryListAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * inflates the rows of the list
	 */
	private final LayoutInflater mInflater;

	/**
	 * Constructor of Adapter.
	 * 
	 * @param context
	 *            activity hosting the list, has to be a SherlockFragmentActivity
	 * @param flags
	 *            has to be 0 till 1 is deprecated
	 */
	public BackupHistoryListAdapter(Context context, int flags) {
		// The adapter starts without a cursor, so the list stays empty until onLoadFinished swaps
		// in the loaded one.
		super(context, null, flags);
		// The cast throws a ClassCastException if the context is not a SherlockFragmentActivity.
		SherlockFragmentActivity activity = (SherlockFragmentActivity) context;
		LoaderManager loaderManager = activity.getSupportLoaderManager();
		// Registers this adapter as the callbacks for loader id 0, with no arguments, on the
		// activity's support LoaderManager.
		loaderManager.initLoader(0, null, this);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Depends on newView having stored the holder as the row's tag, so recycled rows skip the
		// findViewById lookups.
		BackupHistoryListViewHolder holder = (BackupHistoryListViewHolder) view.getTag();
		// Wraps the row the cursor is currently positioned on.
		BackupHistory backupHistory = new BackupHistory(cursor);
		setDataInUI(holder, backupHistory);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent, so the root layout params from the row layout are not
		// applied.
		View row = mInflater.inflate(R.layout.backup_history_entry, null);
		BackupHistoryListViewHolder holder = new BackupHistoryListViewHolder();
		BackupHistory backupHistory = new BackupHistory(cursor);
		if (holder.mTextViewTimeStamp == null) {
			holder.mTextViewTimeStamp = (TextView) row.findViewById(R.id.textViewTimeStamp);
		}
		if (holder.mTextViewStatus == null) {
			holder.mTextViewStatus = (TextView) row.findViewById(R.id.textViewStatus);
		}
		setDataInUI(holder, backupHistory);
		// Stores the holder so that later bindView calls on this recycled row can reach its
		// TextViews.
		row.setTag(holder);
		return row;
	}

	/**
	 * fills views with data
	 * 
	 * @param holder
	 *            ViewHolder containing Views that are changing
	 * @param backupHistory
	 *            object that has the data
	 */
	private void setDataInUI(BackupHistoryListViewHolder holder, BackupHistory backupHistory) {
		holder.mTextViewTimeStamp.setText(backupHistory.getTimeStampAsString());
		String status = "";
		// Maps the stored status code to a string resource: COMPLETE shows status_complete,
		// INCOMPLETE shows status_incomplete, and any other value leaves the status text empty.
		if (backupHistory.getStatus() == BackupHistoryState.COMPLETE.getType()) {
			status = mContext.getResources().getString(R.string.status_complete);
		} else if (backupHistory.getStatus() == BackupHistoryState.INCOMPLETE.getType()) {
			status = mContext.getResources().getString(R.string.status_incomplete);
		}
		holder.mTextViewStatus.setText(status);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Requests every column and every row, with no selection, sorted by the timestamp column
		// in descending order so the newest backup comes first.
		return new CursorLoader(mContext, BackupHistoryContentProvider.URI_BACKUP_HISTORY, null, null, null, "timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor. That cursor stays owned by the loader.
		swapCursor(data);
		notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor, so no row reads from
		// a closed cursor.
		swapCursor(null);
	}

	/**
	 * ViewHolder for containing Views that have changing data.
	 * 
	 * 
	 */
	private static class BackupHistoryListViewHolder {

		private TextView mTextViewTimeStamp;
		private TextView mTextViewStatus;

	}

}
