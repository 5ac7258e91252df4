package de.sydevia.smartdrive.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.fragment.BackupHistoryListFragment;

/**
 * Lists the past backups; its list adapter needs a SherlockFragmentActivity as context.
 */
public class BackupHistoryActivity extends SherlockFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After a rotation the fragment manager restores the list fragment itself; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BackupHistoryListFragment()).commit();
		}
	}
}
