package de.sydevia.smartdrive.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.fragment.SearchFragment;

/**
 * The searchable activity: receives the search that SmartDrive starts, with the current path in
 * the app data, and shows SearchFragment's results for it.
 */
public class SearchActivity extends SherlockFragmentActivity
{
	/** SearchFragment's path for the remote root. */
	private static final String REMOTE_ROOT = "-";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the results, so the search runs only on
		// the first start.
		if (savedInstanceState == null) {
			show(getIntent());
		}
	}

	/** A search sent while the results are on top replaces them. */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the intent keeps getIntent in step with the search now shown.
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent)
	{
		Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
		// Without app data or a path, the search covers the whole remote tree.
		String path = appData == null ? null : appData.getString(SearchFragment.PATH);
		Bundle args = new Bundle();
		args.putString(SearchFragment.QUERY, intent.getStringExtra(SearchManager.QUERY));
		args.putString(SearchFragment.PATH, path == null ? REMOTE_ROOT : path);
		SearchFragment fragment = new SearchFragment();
		fragment.setArguments(args);
		// Replace, not add, so a new search swaps out the old results instead of stacking them.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
