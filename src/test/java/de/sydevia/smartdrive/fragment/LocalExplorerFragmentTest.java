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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
		ListView list = (ListView) mApp.findViewById(R.id.file_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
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
		ListView actions = (ListView) AppHost.dialog().findViewById(R.id.list);
		for (int i = 0; i < actions.getAdapter().getCount(); i++) {
			if (((MenuItem) actions.getAdapter().getItem(i)).getTitle().toString().equals(mApp.getString(titleId))) {
				actions.performItemClick(actions.getChildAt(i), i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no action " + mApp.getString(titleId));
	}

	private static void confirm()
	{
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void newFolderRenameAndDeleteChangeTheSdCard() throws Exception
	{
		mApp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		tapAction(R.string.menu_title_new_folder);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_new_name)).setText("Invoices");
		confirm();
		waitForFile("Invoices", true);
		assertTrue(new File(mFolder, "Invoices").isDirectory());

		row("todo.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.menu_title_rename);
		((EditText) AppHost.dialog().findViewById(R.id.dialog_new_name)).setText("done.txt");
		confirm();
		waitForFile("done.txt", true);
		assertTrue(new File(mFolder, "done.txt").isFile());
		assertFalse(new File(mFolder, "todo.txt").exists());

		waitForRow("done.txt", true);
		row("done.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.buttonbar_button_delete);
		confirm();
		waitForRow("done.txt", false);
		assertFalse(new File(mFolder, "done.txt").exists());
	}

	@Test
	public void aFileMovedIntoARemoteFolderIsUploadedAndLeavesTheSdCard() throws Exception
	{
		row("todo.txt").performLongClick();
		AppHost.idle();
		tapAction(R.string.menu_title_move);
		final AlertDialog picker = (AlertDialog) AppHost.dialog();
		final ListView folders = findList(picker.getWindow().getDecorView());
		for (int i = 0; i < folders.getChildCount(); i++) {
			if (AppHost.texts(folders.getChildAt(i)).contains("Documents")) {
				folders.getChildAt(i).performClick();
			}
		}
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return !AppHost.texts(folders).contains("Music");
			}
		});
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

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

	private static ListView findList(View view)
	{
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
