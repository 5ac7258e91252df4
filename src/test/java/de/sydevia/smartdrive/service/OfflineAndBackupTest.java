/*
 * Drives the app under Robolectric against a server home folder that the tests write to directly.
 * Each test starts signed in, puts files into AppHost.remoteHome(), launches an activity and works
 * its views. It then polls with the AppHost wait helpers until a file, row or dialog shows the
 * expected state. The cases are two-way sync of an offline file, a file held offline by its
 * folder, a folder delete that spares a similarly named folder's copies, a low-space error
 * reported once, and the photo backup.
 */
package de.sydevia.smartdrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.PreferencesActivity;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.activity.dialogs.DynamicCacheErrorDialog;
import de.sydevia.smartdrive.activity.dialogs.LowFreeSpaceDialog;
import de.sydevia.smartdrive.utils.PreferenceUtils;

/** Files kept offline, and the photo backup. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAndBackupTest
{
	@Before
	public void loggedIn() throws Exception
	{
		AppHost.logIn();
	}

	@Test
	public void theStarKeepsAFileOfflineAndTheSyncKeepsItUpToDate() throws Exception
	{
		Files.write(new File(AppHost.remoteHome(), "memo.txt").toPath(), "buy milk".getBytes(StandardCharsets.UTF_8));
		final Activity app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		final ListView list = (ListView) app.findViewById(R.id.file_list);
		// keepOffline gives back the local copy, which must already hold the server's text.
		final File local = AppHost.keepOffline(list, "memo.txt");
		assertEquals("buy milk", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

		// changed on the server: the down-sync alarm brings the new content
		Files.write(new File(AppHost.remoteHome(), "memo.txt").toPath(), "buy milk and eggs".getBytes(StandardCharsets.UTF_8));
		// Each poll sends a fresh down-sync broadcast, so the wait ends only once a later sync has
		// brought the changed text.
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				// an alarm that comes while a sync runs is dropped; the next one brings the change
				app.sendBroadcast(new Intent("de.sydevia.smartdrive.ALARM_DOWNSYNC"));
				return local.isFile() && new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).equals("buy milk and eggs");
			}
		});

		// changed on the device: the up-sync alarm sends it to the server
		Thread.sleep(1100);
		// The 1100 ms sleep before this write puts the local edit's modification time more than a
		// second after the down-sync's, so the edit counts as a change even with one-second file
		// times.
		Files.write(local.toPath(), "buy bread".getBytes(StandardCharsets.UTF_8));
		final File remote = new File(AppHost.remoteHome(), "memo.txt");
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				app.sendBroadcast(new Intent(ScreenOnOffReceiver.ALARM_UPSYNC));
				return remote.isFile() && new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8).equals("buy bread");
			}
		});
	}

	@Test
	public void aFileInAnOfflineFolderCannotLeaveOfflineUseByItself() throws Exception
	{
		Files.write(new File(AppHost.remoteHome(), "Documents/idea.txt").toPath(), "a boat".getBytes(StandardCharsets.UTF_8));
		final Activity app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		final ListView list = (ListView) app.findViewById(R.id.file_list);
		// Only the folder is kept offline, so tapping the sync toggle of a file inside it must
		// bring up the cannot-unsync dialog.
		AppHost.keepOffline(list, "Documents");
		AppHost.row(list, "Documents").performClick();
		AppHost.waitForRow(list, "idea.txt");
		AppHost.row(list, "idea.txt").findViewById(R.id.file_entry_sync).performClick();
		AppHost.idle();
		assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains(app.getString(R.string.dialog_cannot_unsync_msg)));
	}

	@Test
	public void deletingAFolderLeavesTheOfflineCopiesOfASimilarlyNamedOne() throws Exception
	{
		// The names differ only in '_' against '-', and only Accounts-2025 holds a file and is
		// kept offline. Deleting the empty Accounts_2025 therefore checks that only the exact
		// folder's copies are removed.
		new File(AppHost.remoteHome(), "Accounts_2025").mkdir();
		new File(AppHost.remoteHome(), "Accounts-2025").mkdir();
		Files.write(new File(AppHost.remoteHome(), "Accounts-2025/ledger.txt").toPath(), "refund".getBytes(StandardCharsets.UTF_8));
		final Activity app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		final ListView list = (ListView) app.findViewById(R.id.file_list);
		File folder = AppHost.keepOffline(list, "Accounts-2025");
		final File copy = new File(folder, "ledger.txt");
		// The copy must exist before the delete, or the check after the delete would prove
		// nothing.
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return copy.isFile();
			}
		});
		AppHost.row(list, "Accounts_2025").performLongClick();
		AppHost.idle();
		AppHost.tapAction(app.getString(R.string.buttonbar_button_delete));
		AppHost.confirm();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.row(list, "Accounts_2025") == null;
			}
		});
		assertTrue(copy.isFile());
		// Files.delete refuses a folder that is not empty, so the file goes first.
		Files.delete(new File(AppHost.remoteHome(), "Accounts-2025/ledger.txt").toPath());
		Files.delete(new File(AppHost.remoteHome(), "Accounts-2025").toPath());
	}

	@Test
	public void whenDeletingTheOldestFilesCannotMakeRoomTheUserIsToldOnce() throws Exception
	{
		// A cache size of "1" with a 2,000,000-byte film sets up a case where deleting the oldest
		// files cannot make room.
		PreferenceUtils.saveString("cachesize", "1");
		Files.write(new File(AppHost.remoteHome(), "film.mp4").toPath(), new byte[2000000]);
		final Activity app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		final ListView list = (ListView) app.findViewById(R.id.file_list);
		AppHost.waitForRow(list, "film.mp4");
		AppHost.row(list, "film.mp4").findViewById(R.id.file_entry_sync).performClick();
		AppHost.idle();
		AppHost.confirm();
		// The dynamic-cache choice is called directly with a null view instead of through a tap.
		LowFreeSpaceDialog choice = (LowFreeSpaceDialog) AppHost.start(AppHost.waitForStarted(LowFreeSpaceDialog.class.getName()));
		choice.chooseDynamic(null);
		AppHost.waitForStarted(DynamicCacheErrorDialog.class.getName());
		// The sleep and the extra service run give the app a chance to report again.
		// getNextStartedActivity removes each intent it returns, so the loop drains the started
		// activities, and none of them may be a second DynamicCacheErrorDialog.
		Thread.sleep(1000);
		AppHost.runServices();
		AppHost.idle();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			assertNotEquals(DynamicCacheErrorDialog.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void theBackupUploadsTheSelectedPhotosIntoThisDevicesBackupFolder() throws Exception
	{
		File camera = new File(SmartDriveConstants.SDCARD_ROOT, "DCIM");
		camera.mkdirs();
		File photo = new File(camera, "IMG_0001.jpg");
		Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
		photo.setLastModified(1767225600123L);
		PreferencesActivity preferences = (PreferencesActivity) AppHost
				.launch(new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class));

		CheckBoxPreference enable = (CheckBoxPreference) preferences.findPreference("backupEnable");
		// The listener is called as a user change would call it, and the box is checked only if
		// the listener accepts true, which is how Preference applies a user's change.
		if (enable.getOnPreferenceChangeListener().onPreferenceChange(enable, Boolean.TRUE)) {
			enable.setChecked(true);
		}
		// the user looks at another screen and comes back
		new Instrumentation().callActivityOnPause(preferences);
		new Instrumentation().callActivityOnResume(preferences);
		final Preference selection = preferences.findPreference("fileSelection");
		selection.getOnPreferenceClickListener().onPreferenceClick(selection);
		AppHost.idle();
		final AlertDialog picker = (AlertDialog) AppHost.dialog();
		final ListView files = AppHost.findList(picker.getWindow().getDecorView());
		// Only laid-out rows are children of a ListView, so the DCIM entry must be on screen for
		// its checkbox to be ticked.
		for (int i = 0; i < files.getChildCount(); i++) {
			if (AppHost.texts(files.getChildAt(i)).contains("DCIM")) {
				((CheckBox) files.getChildAt(i).findViewById(R.id.file_entry_checkbox)).setChecked(true);
			}
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String oneItem = preferences.getString(R.string.settings_backup_file_selection_desc_single, 1);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return oneItem.equals(String.valueOf(selection.getSummary()));
			}
		});

		// daily, and daily again: the next backup is a day away
		ListPreference period = (ListPreference) preferences.findPreference("backupPeriod");
		String daily = preferences.getString(R.string.settings_backup_period_daily);
		for (int i = 0; i < 2; i++) {
			if (period.getOnPreferenceChangeListener().onPreferenceChange(period, daily)) {
				period.setValue(daily);
			}
		}
		// With a delta of 60,000 ms, the next backup must fall within a minute of now plus one
		// day, so choosing daily a second time must not add another day.
		long inADay = System.currentTimeMillis() + SmartDriveConstants.DAY_IN_MS;
		assertEquals(inADay, PreferenceUtils.getLong("nextbackupdate", -1L), 60000);

		preferences.onClickStartBackup(null);
		// The backup copy keeps the photo's path below the SD card root, placed under Backup/ and
		// the device id.
		final File backedUp = new File(AppHost.remoteHome(), "Backup/" + SmartDriveConstants.DEVICE_ID + "/DCIM/IMG_0001.jpg");
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return backedUp.isFile();
			}
		});
		assertEquals("jpeg bytes", new String(Files.readAllBytes(backedUp.toPath()), StandardCharsets.UTF_8));

		// a second run leaves the unchanged photo alone
		waitForBackupEnd();
		// "JPEG BYTES" has the same 10 bytes as "jpeg bytes" and the old modification time is
		// restored, so the server copy differs only in content. Resetting lastbackupdate to -1
		// lets the end of the second run be seen.
		long backedUpAt = backedUp.lastModified();
		Files.write(backedUp.toPath(), "JPEG BYTES".getBytes(StandardCharsets.UTF_8));
		backedUp.setLastModified(backedUpAt);
		PreferenceUtils.saveLong("lastbackupdate", -1L);
		preferences.onClickStartBackup(null);
		waitForBackupEnd();
		assertEquals("JPEG BYTES", new String(Files.readAllBytes(backedUp.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * A run counts as ended once lastbackupdate is positive, so waiting for a later run needs it
	 * set to -1 first.
	 */
	private static void waitForBackupEnd() throws Exception
	{
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return PreferenceUtils.getLong("lastbackupdate", -1L) > 0;
			}
		});
	}
}
