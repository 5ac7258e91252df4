/*
 * Launches the explorer on a server home holding agenda.txt and checks the transfers the explorer
 * starts. These are a local file copied into a server folder, a server file copied and then moved
 * over an older copy at the SD card root, a copy of a file already gone from the server, and a tap
 * that opens the downloaded copy. Actions are chosen by a long click and the action's title,
 * folders through the picker dialog, and each result is awaited by polling.
 */
package de.sydevia.smartdrive.service;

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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.state.Operation;

/** Upload, download and open, as the explorers start them. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest
{
	/**
	 * The explorer launched before each test, and every row lookup goes through its file list.
	 */
	private Activity mApp;

	@Before
	public void openApp() throws Exception
	{
		AppHost.logIn();
		// agenda.txt holds the 9 bytes of "1. budget", which the SD card tests use as their length
		// check.
		Files.write(new File(AppHost.remoteHome(), "agenda.txt").toPath(), "1. budget".getBytes(StandardCharsets.UTF_8));
		mApp = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		waitForRow("agenda.txt");
	}

	/**
	 * Gives null while the row is not shown, so waitForRow can poll it.
	 */
	private View row(String name)
	{
		return AppHost.row((ListView) mApp.findViewById(R.id.file_list), name);
	}

	private void waitForRow(final String name) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row(name) != null;
			}
		});
	}

	private void chooseAction(String fileName, int titleId) throws Exception
	{
		// The long click opens the action list, and idle lets it appear before the action is
		// tapped by its title.
		row(fileName).performLongClick();
		AppHost.idle();
		AppHost.tapAction(mApp.getString(titleId));
	}

	@Test
	public void aLocalFileCopiedToARemoteFolderIsUploaded() throws Exception
	{
		File photo = new File(Environment.getExternalStorageDirectory(), "plan.txt");
		Files.write(photo.toPath(), "local plan, version 3".getBytes(StandardCharsets.UTF_8));
		// as a search result opens a local folder
		AppHost.launch(new Intent(mApp, SmartDrive.class).putExtra("localUri", Environment.getExternalStorageDirectory().getAbsolutePath()));
		waitForRow("plan.txt");

		chooseAction("plan.txt", R.string.menu_title_copy);
		AppHost.pickFolder("Documents", "Music");

		final File uploaded = new File(AppHost.remoteHome(), "Documents/plan.txt");
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return uploaded.isFile();
			}
		});
		assertEquals("local plan, version 3", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
		assertTrue(photo.isFile());
	}

	@Test
	public void aRemoteFileCopiedOrMovedOverAnOldCopyOnTheSdCardReplacesIt() throws Exception
	{
		// the SD card root as the app found it when it started
		final File downloaded = new File(SmartDriveConstants.SDCARD_ROOT, "agenda.txt");
		Files.write(downloaded.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		toSdCardOverwriting(R.string.menu_title_copy);
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// The old copy held 3 bytes, so a length of 9 shows that the download of "1.
				// budget" has replaced it.
				return downloaded.isFile() && downloaded.length() == 9;
			}
		});
		assertEquals("1. budget", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

		// The server text changes before the move, so the SD copy can only hold "2. travel" if the
		// move downloaded it again over the first copy.
		Files.write(new File(AppHost.remoteHome(), "agenda.txt").toPath(), "2. travel".getBytes(StandardCharsets.UTF_8));
		toSdCardOverwriting(R.string.menu_title_move);
		// The move counts as done once the row is gone from the list and the file is gone from the
		// server home.
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				return row("agenda.txt") == null && !new File(AppHost.remoteHome(), "agenda.txt").exists();
			}
		});
		assertEquals("2. travel", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aCopyToTheSdCardOfAFileGoneFromTheServerFailsOnce() throws Exception
	{
		// With the server file deleted, the copy job must first be counted once under
		// COPY_DOWNLOAD and then leave the list, and no file may appear on the SD card.
		new File(AppHost.remoteHome(), "agenda.txt").delete();
		toSdCard(R.string.menu_title_copy);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return JobManager.getJobListSizeForOperation(Operation.COPY_DOWNLOAD) == 1;
			}
		});
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return JobManager.getJobListSizeForOperation(Operation.COPY_DOWNLOAD) == 0;
			}
		});
		assertFalse(new File(SmartDriveConstants.SDCARD_ROOT, "agenda.txt").exists());
	}

	/** Copies or moves agenda.txt to the SD card root, and gives back the folder picker. */
	private AlertDialog toSdCard(int actionId) throws Exception
	{
		chooseAction("agenda.txt", actionId);
		AlertDialog picker = (AlertDialog) AppHost.dialog();
		picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// idle lets the neutral button's effect settle before the positive button is pressed.
		AppHost.idle();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return picker;
	}

	/** Copies or moves agenda.txt to the SD card root, and confirms overwriting the file there. */
	private void toSdCardOverwriting(int actionId) throws Exception
	{
		final AlertDialog picker = toSdCard(actionId);
		// The overwrite question is taken to be the first dialog shown that is not the picker.
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.dialog() != null && AppHost.dialog() != picker;
			}
		});
		AppHost.confirm();
	}

	@Test
	public void tappingARemoteFileOpensItsDownloadedCopy() throws Exception
	{
		row("agenda.txt").performClick();
		AppHost.idle();
		// the first time, the app asks whether opened files are kept in sync
		AppHost.confirm();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// peek leaves the intent queued, so getNextStartedActivity below can take that
				// same intent once it is an ACTION_VIEW.
				Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return view != null && Intent.ACTION_VIEW.equals(view.getAction());
			}
		});
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The view intent's data path is the downloaded copy, whose name and content must match
		// the server file.
		File opened = new File(view.getData().getPath());
		assertEquals("agenda.txt", opened.getName());
		assertEquals("1. budget", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));
	}
}
