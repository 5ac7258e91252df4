package de.sydevia.smartdrive.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;

/**
 * Shows the notices of the open-source libraries that the app ships, in the way TermsActivity
 * shows the terms.
 */
public class OpenSourceActivity extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_changelog);
		WebView content = (WebView) findViewById(R.id.changelog_view);
		content.setBackgroundColor(Color.WHITE);
		// Loads the plain-text notices directly from the app's assets.
		content.loadUrl("file:///android_asset/open_source.txt");
	}
}
