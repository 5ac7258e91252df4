/*
 * Drives the login screen through its widgets and checks what good, wrong and empty credentials
 * lead to. Each test starts in openLoginScreen, which calls AppHost.server and then launches the
 * main activity, expecting the login screen to come up. logIn types the credentials, accepts the
 * terms dialog and lets queued work run. shownMessage waits for the failure dialog before
 * returning its text.
 */
package de.sydevia.smartdrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SmartDriveLoginTest
{
	private Activity mLogin;

	@Before
	public void openLoginScreen() throws Exception
	{
		AppHost.server();
		mLogin = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		assertTrue(mLogin instanceof SmartDriveLogin);
	}

	/**
	 * The first idle lets the next click's queued work run, so that AppHost.dialog returns the
	 * terms dialog; the checkbox is ticked before yes is pressed, and the second idle lets the
	 * login attempt proceed.
	 */
	private void logIn(String user, String password)
	{
		((EditText) mLogin.findViewById(R.id.settings_login_username)).setText(user);
		((EditText) mLogin.findViewById(R.id.settings_login_password)).setText(password);
		mLogin.findViewById(R.id.button_next).performClick();
		AppHost.idle();
		Dialog terms = AppHost.dialog();
		((CheckBox) terms.findViewById(R.id.checkbox_terms)).setChecked(true);
		terms.findViewById(R.id.buttonYes).performClick();
		AppHost.idle();
	}

	/**
	 * Polls until the shown dialog carries the bad-login headline, so callers read the text only
	 * after the failed attempt has come back; returns the string form of all texts in that dialog.
	 */
	private String shownMessage() throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.dialog() != null && AppHost.texts(AppHost.dialog().getWindow().getDecorView())
						.contains(mLogin.getString(R.string.login_dialog_headline_badlogin));
			}
		});
		return AppHost.texts(AppHost.dialog().getWindow().getDecorView()).toString();
	}

	@Test
	public void goodCredentialsStoreTheSessionAndOpenTheHelpScreen() throws Exception
	{
		logIn(AppHost.USER, AppHost.PASSWORD);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// The login screen finishing marks a successful login; only after that is the next
				// started activity expected to be the help screen.
				return mLogin.isFinishing();
			}
		});
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HelpScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(AppHost.USER, PreferenceUtils.getUsername());
		// the stored session answers the storage API
		assertTrue(new JsonAccessStrategy().getUserinfo().getMaxStorageQuota() > 0);
	}

	@Test
	public void wrongPasswordShowsTheLoginFailedDialog() throws Exception
	{
		logIn(AppHost.USER, "wrong");
		assertTrue(shownMessage().contains(mLogin.getString(R.string.login_error_badlogin)));
		// An empty stored username shows that the failed attempt left no session behind.
		assertEquals("", PreferenceUtils.getUsername());
	}

	@Test
	public void emptyUserNameShowsTheLoginFailedDialog() throws Exception
	{
		// Ends in the same failure dialog as a wrong password, so an empty name is not accepted.
		logIn("", AppHost.PASSWORD);
		assertTrue(shownMessage().contains(mLogin.getString(R.string.login_error_badlogin)));
	}
}
