/*
 * Shows the license text in a web view on a white background, loading the text asset for the
 * device's current language and falling back to English.
 */
package de.sydevia.smartdrive.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;

import java.util.Locale;

/**
 * A activity for the terms and condition dialog.
 */
public class TermsActivity extends SherlockActivity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_changelog);

		WebView content = (WebView) findViewById(R.id.changelog_view);
		content.setBackgroundColor(Color.WHITE);
		// The far zoom density renders the page zoomed out.
		content.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		Resources standardResources = getResources();
		// The locale is read from a copy of the configuration, so the object returned by the
		// resources is left untouched.
		Configuration config = new Configuration(
				standardResources.getConfiguration());

		Locale locale = config.locale;

		// Only the language code is compared, so a regional variant such as Canadian French still
		// loads the French file, while any language other than de, fr, es or pl loads the English
		// one.
		if (locale.getLanguage().equals("de")) {
			content.loadUrl("file:///android_asset/eula_de.txt");
		} else if (locale.getLanguage().equals("fr")) {
			content.loadUrl("file:///android_asset/eula_fr.txt");
		} else if (locale.getLanguage().equals("es")) {
			content.loadUrl("file:///android_asset/eula_es.txt");
		} else if (locale.getLanguage().equals("pl")) {
			content.loadUrl("file:///android_asset/eula_pl.txt");
		} else {
			content.loadUrl("file:///android_asset/eula_en.txt");
		}

	}
}
