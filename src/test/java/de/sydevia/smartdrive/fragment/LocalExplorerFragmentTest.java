/*
 * Exercises the explorer on a local folder: creating, renaming and deleting entries, copying two
 * files into a remote folder where one name clashes, and moving a file into a remote folder while
 * there is no network. openLocalFolder logs in, builds a fresh folder holding one subfolder and
 * one text file, launches the app and then opens that folder the way a search result does, through
 * the localUri extra. The helpers row, waitForRow and waitForFile let each test wait for either
 * the list or the disk to show the result before asserting.
 */
package de.sydevia.smartdrive.fragment;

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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.state.Operation;

@RunWith(RobolectricTestRunner.class)
public class LocalExplorerFragmentTest
{
	private Activity mApp;
	private File mFolder;

	@Before
	public void openLocalFolder() throws Exception
	{
		AppHost.logIn();
		// The nanoTime suffix gives each run its own folder, so entries left by an earlier run
		// cannot make a row or file appear early.
		mFolder = new File(SmartDriveConstants.SDCARD_ROOT, "Work" + System.nanoTime());
		new File(mFolder, "Archive").mkdirs();
		Files.write(new File(mFolder, "todo.txt").toPath(), "call Bob".getBytes(StandardCharsets.UTF_8));
		mApp = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		// as a search result opens a local folder
		AppHost.launch(new Intent(mApp, SmartDrive.class).putExtra("localUri", mFolder.getAbsolutePath()));
		// Tests start only once the folder's content is listed.
		waitForRow("todo.txt", true);
	}

	private View row(String name)
	{
		return AppHost.row((ListView) mApp.findViewById(R.id.file_list), name);
	}

	/**
	 * Compares presence with the expected flag, so one helper waits either for a row to appear
	 * (true) or for it to vanish (false).
	 */
	private void waitForRow(final String name, final boolean shown) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return (row(name) != null) == shown;
			}
		});
	}

	/**
	 * Same pattern as waitForRow but on the disk, which tells whether an operation reached the
	 * file system and not only the list.
	 */
	private void waitForFile(final String name, final boolean exists) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return new File(mFolder, name).exists() == exists;
			}
		});
	}

	private void tapAction(int titleId)
	{
		AppHost.tapAction(mApp.getString(titleId));
	}

	@Test
	public void newFolderRenameAndDeleteChangeTheSdCard() throws Exception
	{
		// A menu key press opens the options menu, whose entries tapAction then picks by title.
		mApp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		tapAction(R.string.menu_title_new_folder);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_new_name)).setText("Invoices");
		AppHost.confirm();
		waitForFile("Invoices", true);
		assertTrue(new File(mFolder, "Invoices").isDirectory());

		row("todo.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.menu_title_rename);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_new_name)).setText("done.txt");
		AppHost.confirm();
		waitForFile("done.txt", true);
		assertTrue(new File(mFolder, "done.txt").isFile());
		assertFalse(new File(mFolder, "todo.txt").exists());

		// a long-press dismissed without a choice leaves nothing selected
		waitForRow("done.txt", true);
		row("Archive").performLongClick();
		AppHost.idle();
		// Cancelling instead of choosing must leave the long-pressed Archive unselected, otherwise
		// the later delete could take it too; the final isDirectory check proves it survived.
		AppHost.dialog().cancel();
		row("done.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.buttonbar_button_delete);
		AppHost.confirm();
		waitForRow("done.txt", false);
		assertFalse(new File(mFolder, "done.txt").exists());
		assertTrue(new File(mFolder, "Archive").isDirectory());
	}

	@Test
	public void twoFilesCopiedIntoARemoteFolderOverwritingOneAreEachUploadedOnce() throws Exception
	{
		// A budget.txt already in the remote Documents folder makes the copy clash on one of the
		// two files.
		File old = new File(AppHost.remoteHome(), "Documents/budget.txt");
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(mFolder, "budget.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
		// Launching again with the same localUri reloads the folder so the newly written local
		// budget.txt shows up as a row.
		AppHost.launch(new Intent(mApp, SmartDrive.class).putExtra("localUri", mFolder.getAbsolutePath()));
		waitForRow("budget.txt", true);
		mApp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		tapAction(R.string.menu_title_multiselect);
		row("todo.txt").performClick();
		row("budget.txt").performClick();
		// the action mode's menu item
		((BaseExplorerFragment) ((FragmentActivity) mApp).getSupportFragmentManager().findFragmentByTag("explorerFragment")).openContextMenu();
		AppHost.idle();
		tapAction(R.string.menu_title_copy);
		AppHost.pickFolder("Documents", "Music");
		// The conflict dialog must be up before confirming, and the confirm accepts the overwrite.
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.dialog() != null && AppHost.texts(AppHost.dialog().getWindow().getDecorView())
						.contains(mApp.getString(R.string.operation_files_conflict));
			}
		});
		AppHost.confirm();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// Waiting for at least two jobs and then asserting exactly two catches a repeated
				// upload: two files should give two COPY_UPLOAD jobs, and a third would fail the
				// test.
				return JobManager.getJobListSizeForOperation(Operation.COPY_UPLOAD) >= 2;
			}
		});
		assertEquals(2, JobManager.getJobListSizeForOperation(Operation.COPY_UPLOAD));
		// Removes the remote budget.txt written at the start of this test.
		old.delete();
	}

	@Test
	public void aFileMovedIntoARemoteFolderWhileOfflineIsUploadedWhenWifiIsBack() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see no connection, so the move can only be queued.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		row("todo.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.menu_title_move);
		AppHost.pickFolder("Documents", "Music");

		final File local = new File(mFolder, "todo.txt");
		final File remote = new File(AppHost.remoteHome(), "Documents/todo.txt");
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return JobManager.getJobListSizeForOperation(Operation.MOVE_UPLOAD) == 1;
			}
		});
		// The short pause leaves time for the move to act too early; the local file must still
		// exist while there is no network.
		Thread.sleep(500);
		assertTrue(local.exists());

		// Restores the saved network info and then sends the connectivity broadcast that the app's
		// receivers react to.
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// The move counts as done only when the remote copy exists and the local original
				// is gone.
				return remote.isFile() && !local.exists();
			}
		});
		assertEquals("call Bob", new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8));
	}
}
