/*
 * Opens a white WebView and fills it with the about page, built from a string resource with the
 * app name and version inserted.
 */
package de.sydevia.smartdrive.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

/**
 * Shows the app's name and version, in the way TermsActivity shows the terms.
 */
public class About extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_changelog);
		WebView content = (WebView) findViewById(R.id.changelog_view);
		content.setBackgroundColor(Color.WHITE);
		// The version is HTML-escaped before it goes into the page; the app name is inserted as it
		// stands.
		String html = getString(R.string.about_html, getString(R.string.common_app_name),
				TextUtils.htmlEncode(SmartDriveUtils.getVersionName(this)));
		content.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
