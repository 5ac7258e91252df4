package de.sydevia.smartdrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.SmartDrive;

@RunWith(RobolectricTestRunner.class)
public class LocalExplorerFragmentTest
{
	private Activity mApp;
	private File mFolder;

	@Before
	public void openLocalFolder() throws Exception
	{
		AppHost.logIn();
		mFolder = new File(SmartDriveConstants.SDCARD_ROOT, "Work" + System.nanoTime());
		new File(mFolder, "Archive").mkdirs();
		Files.write(new File(mFolder, "todo.txt").toPath(), "call Bob".getBytes(StandardCharsets.UTF_8));
		mApp = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		// as a search result opens a local folder
		AppHost.launch(new Intent(mApp, SmartDrive.class).putExtra("localUri", mFolder.getAbsolutePath()));
		waitForRow("todo.txt", true);
	}

	private View row(String name)
	{
		return AppHost.row((ListView) mApp.findViewById(R.id.file_list), name);
	}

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

		waitForRow("done.txt", true);
		row("done.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.buttonbar_button_delete);
		AppHost.confirm();
		waitForRow("done.txt", false);
		assertFalse(new File(mFolder, "done.txt").exists());
	}

	@Test
	public void aFileMovedIntoARemoteFolderIsUploadedAndLeavesTheSdCard() throws Exception
	{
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
				return remote.isFile() && !local.exists();
			}
		});
		assertEquals("call Bob", new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8));
	}
}
