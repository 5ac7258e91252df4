/*
 * Robolectric tests that drive the app's real activities against the stub server, with the test
 * user logged in before each test. They check that preference entries open their screens, and that
 * logout ends the session, stops the transfer threads and finishes the explorer. They also check
 * that back on the help screen leads into the app or just closes, depending on an extra, and that
 * search intents list only matching files and keep up with later searches.
 */
package de.sydevia.smartdrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.service.DownloadUploadService;
import de.sydevia.smartdrive.utils.SmartDriveUtils;
import de.sydevia.smartdrive.utils.ThumbCache;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Before
	public void loggedIn() throws Exception
	{
		AppHost.logIn();
	}

	@Test
	public void preferenceEntriesOpenTheirScreens() throws Exception
	{
		PreferenceActivity preferences = (PreferenceActivity) AppHost
				.launch(new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class));
		// Each row pairs a preference key with the class name of the activity its click must
		// start.
		String[][] entries = { { "helpscreen", HelpScreen.class.getName() }, { "about", About.class.getName() },
				{ "open_source", OpenSourceActivity.class.getName() }, { "backup_history", BackupHistoryActivity.class.getName() } };
		for (String[] entry : entries) {
			Preference preference = preferences.findPreference(entry[0]);
			// The click listener is called directly, so a preference with no listener fails here
			// with a NullPointerException.
			preference.getOnPreferenceClickListener().onPreferenceClick(preference);
			// peek reads the intent the listener started without taking it off the queue.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			assertEquals(entry[0], entry[1], started.getComponent().getClassName());
			Activity screen = AppHost.launch(started);
			// A screen that finished during its own start would show up as finishing here.
			assertFalse(entry[0], screen.isFinishing());
		}
	}

	@Test
	public void logoutEndsTheSessionAndReturnsToTheLoginScreen() throws Exception
	{
		SmartDrive app = (SmartDrive) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		// the transfer threads, waiting for jobs
		Operation[] operations = { Operation.DOWNLOAD_OFFLINE_AVAILABLE, Operation.IMPORT, Operation.COPY_UPLOAD,
				Operation.MOVE_UPLOAD, Operation.COPY_DOWNLOAD, Operation.MOVE_DOWNLOAD };
		// One start per operation, so that runServices hands each of them to the service before
		// logout.
		for (Operation operation : operations) {
			app.startService(new Intent(app, DownloadUploadService.class).putExtra(DownloadUploadService.EXTRA_INT_OPERATION, operation.getType()));
		}
		AppHost.runServices();
		// The thread instances are taken before logout so that the same objects can be joined
		// afterwards.
		Thread[] workers = AppHost.serviceThreads(app);
		app.showSettingsMain();
		// getNextStartedActivity takes the settings intent off the queue; it is kept to hand the
		// preferences' result back to the explorer at the end.
		Intent settings = shadowOf(app).getNextStartedActivity();
		PreferenceActivity preferences = (PreferenceActivity) AppHost.start(settings);
		Preference logout = preferences.findPreference("pref_logout_btn");
		// The logout entry shows the logged-in user as its summary.
		assertEquals(AppHost.USER, logout.getSummary());
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		AppHost.idle();
		// Confirms the alert that the logout click opens.
		AppHost.confirm();
		// The wait is over once the login screen's intent is queued; services started in the
		// meantime are run on each check.
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return next != null && SmartDriveLogin.class.getName().equals(next.getComponent().getClassName());
			}
		});
		assertFalse(SmartDriveUtils.isUserLoggedIn());
		// the transfers are cancelled, and their threads end
		for (Thread worker : workers) {
			// Each join waits at most 5 s, so a thread that keeps running fails the assertion
			// instead of hanging the test.
			worker.join(5000);
			assertFalse(worker.getClass().getSimpleName(), worker.isAlive());
		}
		// the explorer does not stay behind the login screen
		shadowOf(app).receiveResult(settings, shadowOf(preferences).getResultCode(), shadowOf(preferences).getResultIntent());
		// Receiving the preferences' result must make the explorer finish itself.
		assertTrue(app.isFinishing());
	}

	@Test
	public void helpAfterTheFirstLoginLeadsIntoTheAppAndFromThePreferencesJustCloses() throws Exception
	{
		Activity help = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HelpScreen.class));
		// Without the isStartActivity extra, back must start SmartDrive.
		help.onBackPressed();
		assertTrue(help.isFinishing());
		assertEquals(SmartDrive.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// With isStartActivity false, back only finishes the help screen, and no further activity
		// is queued.
		help = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HelpScreen.class).putExtra("isStartActivity", false));
		help.onBackPressed();
		assertTrue(help.isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void searchIntentShowsTheResultsOfThatSearch() throws Exception
	{
		File docs = new File(AppHost.remoteHome(), "Documents");
		// The files are written straight into the user's folder on the stub server; Files.write
		// fails if Documents does not exist there.
		Files.write(new File(docs, "report-2026.txt").toPath(), "figures".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(docs, "letter.txt").toPath(), "dear".getBytes(StandardCharsets.UTF_8));

		// The searchable activity is found through the package manager, and its component is set
		// explicitly, because AppHost.launch only starts intents that have a component.
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo searchable = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(search, 0);
		search.setComponent(new ComponentName(searchable.activityInfo.packageName, searchable.activityInfo.name));
		Bundle appData = new Bundle();
		// searchPath in the APP_DATA bundle names the folder to search.
		appData.putString("searchPath", "./Documents");
		search.putExtra(SearchManager.QUERY, "report").putExtra(SearchManager.APP_DATA, appData);

		final Activity results = AppHost.launch(search);
		assertTrue(results instanceof SearchActivity);
		final ListView list = (ListView) results.findViewById(android.R.id.list);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.texts(list).contains("report-2026.txt");
			}
		});
		// Only names containing the query are listed, so letter.txt must be missing.
		assertFalse(AppHost.texts(list).contains("letter.txt"));
		assertTrue(AppHost.texts(results.findViewById(R.id.breadcrumb_path)).toString().contains("report"));
		// The observer count of the first results is recorded, so that the second search can be
		// shown to leave no extra observers behind.
		int observers = ThumbCache.getInstance().countObservers();

		// a second search while the results are on top shows its own results
		assertTrue(AppHost.launch(search.putExtra(SearchManager.QUERY, "letter")) == results);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// The list is looked up again on each check rather than reusing the earlier
				// reference.
				ListView shown = (ListView) results.findViewById(android.R.id.list);
				return AppHost.texts(shown).contains("letter.txt") && !AppHost.texts(shown).contains("report-2026.txt");
			}
		});
		// the first results no longer wait for thumbnails
		assertEquals(observers, ThumbCache.getInstance().countObservers());

		// a search in a folder that is gone from the server ends, and the progress bar goes
		appData.putString("searchPath", "./Drafts");
		// The changed bundle is put again so that the intent carries ./Drafts, a folder never
		// created on the stub server.
		AppHost.launch(search.putExtra(SearchManager.QUERY, "minutes").putExtra(SearchManager.APP_DATA, appData));
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// Finished when the breadcrumb shows the new query and the progress bar is GONE,
				// not just hidden.
				return AppHost.texts(results.findViewById(R.id.breadcrumb_path)).toString().contains("minutes")
						&& results.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE;
			}
		});
	}
}
