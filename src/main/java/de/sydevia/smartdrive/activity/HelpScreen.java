package de.sydevia.smartdrive.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.fragment.HelpScreenFragment;

/**
 * The help page. Shown after the first login, leaving it opens the app; opened from the
 * preferences (extra isStartActivity false), it just closes.
 */
public class HelpScreen extends SherlockFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On recreation the restored fragment is kept, not added a second time.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpScreenFragment()).commit();
		}
	}

	@Override
	public void onBackPressed()
	{
		// A missing extra counts as true, so the start flow opens the app unless told otherwise.
		if (getIntent().getBooleanExtra("isStartActivity", true)) {
			startActivity(new Intent(this, SmartDrive.class));
		}
		finish();
	}
}
