/*
 * Runs SmartDrive in a large landscape configuration, where the file list and the detail fragment
 * share one activity. It follows one remote file from the list into the detail pane and on to a
 * share chooser. The file is written into the remote home before launch and marked offline through
 * the list, so the share can hand over a local copy whose bytes are compared with the text that
 * was written.
 */
package de.sydevia.smartdrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;

/** SmartDrive on a tablet: the explorer beside the detail pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest
{
	@Test
	public void anOfflineFileShowsInTheDetailPaneAndItsShareReachesTheChooser() throws Exception
	{
		AppHost.logIn();
		Files.write(new File(AppHost.remoteHome(), "plan.txt").toPath(), "step one".getBytes(StandardCharsets.UTF_8));
		final Activity app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		final ListView list = (ListView) app.findViewById(R.id.file_list);
		AppHost.keepOffline(list, "plan.txt");

		// Tapping the row fills the detail pane inside the same activity rather than opening
		// another screen, so the pane's texts are read from app.
		AppHost.row(list, "plan.txt").performClick();
		AppHost.idle();
		assertTrue(AppHost.texts(app.findViewById(R.id.explorer_detail_fragment)).contains("plan.txt"));
		// Clears earlier started intents so that the next one peeked is the one caused by the
		// share button.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		app.findViewById(R.id.btn_share).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent carries
		// the file Uri in EXTRA_STREAM.
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("step one", new String(Files.readAllBytes(new File(shared.getPath()).toPath()), StandardCharsets.UTF_8));
	}
}
