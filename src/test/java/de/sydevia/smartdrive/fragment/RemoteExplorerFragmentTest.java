/*
 * Exercises the explorer on the remote root: its per-file action menu, multi-selection, the folder
 * picker for copy and move, creating, renaming, moving and deleting on the server, and sharing a
 * folder. openRemoteRoot logs in, writes notes.txt into AppHost's remote home and waits until the
 * list shows it, so every test begins with that row present. Outcomes are checked on the remote
 * home's files on disk or through JsonAccessStrategy, while dialogs are reached through
 * AppHost.dialog, which alert casts to an AlertDialog.
 */
package de.sydevia.smartdrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;

@RunWith(RobolectricTestRunner.class)
public class RemoteExplorerFragmentTest
{
	private Activity mApp;
	private ListView mList;

	@Before
	public void openRemoteRoot() throws Exception
	{
		AppHost.logIn();
		Files.write(new File(AppHost.remoteHome(), "notes.txt").toPath(), "meeting at 10".getBytes(StandardCharsets.UTF_8));
		mApp = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		mList = (ListView) mApp.findViewById(R.id.file_list);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row("notes.txt") != null;
			}
		});
	}

	private View row(String name)
	{
		return AppHost.row(mList, name);
	}

	/**
	 * The menu shown after a long press is a dialog holding a list whose adapter items are
	 * MenuItem objects, which lets tests read their titles.
	 */
	private ListView actionList()
	{
		return (ListView) AppHost.dialog().findViewById(R.id.list);
	}

	@Test
	public void fileContextMenuOffersTheEnabledActionsAndRunsTheChosenOne() throws Exception
	{
		row("notes.txt").performLongClick();
		AppHost.idle();

		ListView actions = actionList();
		// Collects every title in adapter order, so the assertion checks both which actions are
		// offered and the order they appear in.
		String[] titles = new String[actions.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((MenuItem) actions.getAdapter().getItem(i)).getTitle().toString();
		}
		// a file at the root: no "select all" (not in selection mode) and no share (folders only)
		assertEquals(Arrays.asList(mApp.getString(R.string.menu_offlineAvailable), mApp.getString(R.string.menu_title_copy),
				mApp.getString(R.string.menu_title_move), mApp.getString(R.string.menu_title_rename),
				mApp.getString(R.string.buttonbar_button_delete)), Arrays.asList(titles));

		AppHost.tapAction(mApp.getString(R.string.menu_title_rename));
		EditText name = (EditText) AppHost.dialog().findViewById(R.id.dialog_new_name);
		// The rename dialog starts with the file's current name filled in.
		assertEquals("notes.txt", name.getText().toString());
	}

	@Test
	public void multiSelectChecksTheTappedRowsOnly() throws Exception
	{
		mApp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.menu_title_multiselect));
		row("notes.txt").performClick();
		AppHost.idle();
		// Exactly one checked item shows that only the tapped row joined the selection.
		assertEquals(1, mList.getCheckedItemCount());
		assertTrue(row("notes.txt").isActivated());
		assertFalse(row("Documents").isActivated());
		// Selection shows through the row's activated state, while the row's checkbox stays
		// hidden.
		assertEquals(View.GONE, row("notes.txt").findViewById(R.id.file_entry_checkbox).getVisibility());
	}

	@Test
	public void copyPickerListsRemoteFoldersAndHandsBackTheChosenOne() throws Exception
	{
		row("notes.txt").performLongClick();
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.menu_title_copy));

		// The picker lists the remote folders, Documents among them.
		assertTrue(AppHost.texts(alert().getWindow().getDecorView()).contains("Documents"));
		AppHost.pickFolder("Documents", "Music");
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				return new File(AppHost.remoteHome(), "Documents/notes.txt").isFile();
			}
		});
		// A copy leaves the source file in place at the root.
		assertTrue(new File(AppHost.remoteHome(), "notes.txt").isFile());
	}

	/**
	 * Opens the share dialog for the Documents folder, fills in the guests and the share name and
	 * confirms; callers read the next dialog to see the outcome.
	 */
	private void shareDocumentsWith(String guests)
	{
		row("Documents").performLongClick();
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.buttonbar_button_share));
		((EditText) alert().findViewById(R.id.dialog_share_email)).setText(guests);
		((EditText) alert().findViewById(R.id.dialog_share_name)).setText("Shared docs");
		AppHost.confirm();
	}

	private static AlertDialog alert()
	{
		return (AlertDialog) AppHost.dialog();
	}

	/**
	 * Same presence-versus-flag pattern as the other waits, applied to a path under the remote
	 * home, so one helper waits for either creation or removal.
	 */
	private static void waitForRemote(final String path, final boolean exists) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				return new File(AppHost.remoteHome(), path).exists() == exists;
			}
		});
	}

	@Test
	public void newFolderFromTheActionMenuIsCreatedOnTheServer() throws Exception
	{
		mApp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.menu_title_new_folder));
		((EditText) alert().findViewById(R.id.dialog_new_name)).setText("Projects");
		AppHost.confirm();
		waitForRemote("Projects", true);
		assertTrue(new File(AppHost.remoteHome(), "Projects").isDirectory());
	}

	@Test
	public void renameDeleteAndMoveChangeTheFilesOnTheServer() throws Exception
	{
		row("notes.txt").performLongClick();
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.menu_title_rename));
		((EditText) alert().findViewById(R.id.dialog_new_name)).setText("minutes.txt");
		AppHost.confirm();
		waitForRemote("minutes.txt", true);
		assertFalse(new File(AppHost.remoteHome(), "notes.txt").exists());

		// The renamed row must be listed before it can be long-pressed for the move.
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row("minutes.txt") != null;
			}
		});
		row("minutes.txt").performLongClick();
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.menu_title_move));
		AppHost.pickFolder("Music", "Documents");
		waitForRemote("Music/minutes.txt", true);
		waitForRemote("minutes.txt", false);

		Files.write(new File(AppHost.remoteHome(), "old.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// The refreshList broadcast with folder "." asks the list to reload, so a file written
		// straight into the remote home shows up as a row.
		mApp.sendBroadcast(new Intent("refreshList").putExtra("broadcastRefreshFolder", "."));
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row("old.txt") != null;
			}
		});
		row("old.txt").performLongClick();
		AppHost.idle();
		AppHost.tapAction(mApp.getString(R.string.buttonbar_button_delete));
		AppHost.confirm();
		waitForRemote("old.txt", false);
	}

	@Test
	public void sharingAFolderCreatesTheShareOnTheServer() throws Exception
	{
		shareDocumentsWith("friend-at-example");
		// A guest string without an at sign gets the invalid email message, which is confirmed
		// away before the valid attempt.
		assertTrue(AppHost.texts(alert().getWindow().getDecorView()).contains(mApp.getString(R.string.dialog_invalid_email)));
		AppHost.confirm();

		// Two guests separated by a semicolon come back in the summary separated by a comma.
		shareDocumentsWith("anna@example.org; ben@example.org");
		// the summary of whom the folder goes to
		assertTrue(AppHost.texts(alert().getWindow().getDecorView()).contains("Folder shared with anna@example.org, ben@example.org have been invited."));
		AppHost.confirm();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				// The server keys the share by the folder path /Documents and maps it to the name
				// typed into the dialog.
				return new JsonAccessStrategy().getSharedFolders().containsKey("/Documents");
			}
		});
		assertEquals("Shared docs", new JsonAccessStrategy().getSharedFolders().get("/Documents"));
	}
}
