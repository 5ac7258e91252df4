/*
 * Shows the backup history as a list: onCreateView inflates the fragment layout, and
 * onActivityCreated then builds a BackupHistoryListAdapter with the host activity as context and
 * installs it as the list adapter.
 */
package de.sydevia.smartdrive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.adapter.BackupHistoryListAdapter;

public class BackupHistoryListFragment extends SherlockListFragment
{
    private BackupHistoryListAdapter mBackupHistoryListAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mBackupHistoryListAdapter = new BackupHistoryListAdapter(getActivity(), 0);
		setListAdapter(mBackupHistoryListAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState)
	{
		// Passing false leaves attaching the inflated view to the container to the fragment
		// framework.
		View theView = inflater.inflate(R.layout.backup_history_list_fragment, container, false);
		return theView;
	}
}
