package de.sydevia.smartdrive.service;

import static org.junit.Assert.assertEquals;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.SmartDrive;

/** Upload, download and open, as the explorers start them. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest
{
	private Activity mApp;

	@Before
	public void openApp() throws Exception
	{
		AppHost.logIn();
		Files.write(new File(AppHost.remoteHome(), "agenda.txt").toPath(), "1. budget".getBytes(StandardCharsets.UTF_8));
		mApp = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		waitForRow("agenda.txt");
	}

	private ListView list()
	{
		return (ListView) mApp.findViewById(R.id.file_list);
	}

	private View row(String name)
	{
		ListView list = list();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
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
		row(fileName).performLongClick();
		AppHost.idle();
		ListView actions = (ListView) AppHost.dialog().findViewById(R.id.list);
		for (int i = 0; i < actions.getAdapter().getCount(); i++) {
			if (((MenuItem) actions.getAdapter().getItem(i)).getTitle().toString().equals(mApp.getString(titleId))) {
				actions.performItemClick(actions.getChildAt(i), i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no action");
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

	@Test
	public void aLocalFileCopiedToARemoteFolderIsUploaded() throws Exception
	{
		File photo = new File(Environment.getExternalStorageDirectory(), "plan.txt");
		Files.write(photo.toPath(), "local plan, version 3".getBytes(StandardCharsets.UTF_8));
		// as a search result opens a local folder
		AppHost.launch(new Intent(mApp, SmartDrive.class).putExtra("localUri", Environment.getExternalStorageDirectory().getAbsolutePath()));
		waitForRow("plan.txt");

		chooseAction("plan.txt", R.string.menu_title_copy);
		final AlertDialog picker = (AlertDialog) AppHost.dialog();
		final ListView folders = findList(picker.getWindow().getDecorView());
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.texts(folders).contains("Documents");
			}
		});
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
	public void aRemoteFileCopiedToTheSdCardIsDownloaded() throws Exception
	{
		chooseAction("agenda.txt", R.string.menu_title_copy);
		AlertDialog picker = (AlertDialog) AppHost.dialog();
		picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the SD card root as the app found it when it started
		final File downloaded = new File(SmartDriveConstants.SDCARD_ROOT, "agenda.txt");
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return downloaded.isFile() && downloaded.length() == 9;
			}
		});
		assertEquals("1. budget", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void tappingARemoteFileOpensItsDownloadedCopy() throws Exception
	{
		row("agenda.txt").performClick();
		AppHost.idle();
		// the first time, the app asks whether opened files are kept in sync
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return view != null && Intent.ACTION_VIEW.equals(view.getAction());
			}
		});
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		File opened = new File(view.getData().getPath());
		assertEquals("agenda.txt", opened.getName());
		assertEquals("1. budget", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));
	}
}
