package de.sydevia.smartdrive.fragment;

import static org.junit.Assert.assertEquals;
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
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.SmartDrive;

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
		for (int i = 0; i < mList.getChildCount(); i++) {
			if (AppHost.texts(mList.getChildAt(i)).contains(name)) {
				return mList.getChildAt(i);
			}
		}
		return null;
	}

	private ListView actionList()
	{
		return (ListView) AppHost.dialog().findViewById(R.id.list);
	}

	private void tapAction(String title)
	{
		ListView actions = actionList();
		for (int i = 0; i < actions.getAdapter().getCount(); i++) {
			if (((MenuItem) actions.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
				actions.performItemClick(actions.getChildAt(i), i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	@Test
	public void fileContextMenuOffersTheEnabledActionsAndRunsTheChosenOne() throws Exception
	{
		row("notes.txt").performLongClick();
		AppHost.idle();

		ListView actions = actionList();
		String[] titles = new String[actions.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((MenuItem) actions.getAdapter().getItem(i)).getTitle().toString();
		}
		// a file at the root: no "select all" (not in selection mode) and no share (folders only)
		assertEquals(Arrays.asList(mApp.getString(R.string.menu_offlineAvailable), mApp.getString(R.string.menu_title_copy),
				mApp.getString(R.string.menu_title_move), mApp.getString(R.string.menu_title_rename),
				mApp.getString(R.string.buttonbar_button_delete)), Arrays.asList(titles));

		tapAction(mApp.getString(R.string.menu_title_rename));
		EditText name = (EditText) AppHost.dialog().findViewById(R.id.dialog_new_name);
		assertEquals("notes.txt", name.getText().toString());
	}

	@Test
	public void copyPickerListsRemoteFoldersAndHandsBackTheChosenOne() throws Exception
	{
		row("notes.txt").performLongClick();
		AppHost.idle();
		tapAction(mApp.getString(R.string.menu_title_copy));

		final AlertDialog picker = (AlertDialog) AppHost.dialog();
		assertTrue(AppHost.texts(picker.getWindow().getDecorView()).contains("Documents"));
		final ListView folders = findList(picker.getWindow().getDecorView());
		for (int i = 0; i < folders.getChildCount(); i++) {
			if (AppHost.texts(folders.getChildAt(i)).contains("Documents")) {
				folders.getChildAt(i).performClick();
			}
		}
		AppHost.idle();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return !AppHost.texts(folders).contains("Music");
			}
		});
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				return new File(AppHost.remoteHome(), "Documents/notes.txt").isFile();
			}
		});
		assertTrue(new File(AppHost.remoteHome(), "notes.txt").isFile());
	}

	private static ListView findList(View view)
	{
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}
