/*
 * Stores a login and checks that the saved password preference does not contain the plain password
 * but equals getEncryptedPassword of it, that the user name and password read back plain, and that
 * clearLogin leaves an empty user name.
 */
package de.sydevia.smartdrive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.preference.PreferenceManager;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.data.json.LoginServiceConfig;
import de.sydevia.smartdrive.task.asynctask.LoginTask;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest
{
	@Test
	public void storedLoginIsEncryptedAndReadBackPlain()
	{
		PreferenceUtils.storeLogin(new LoginServiceConfig("https://login-eu.example/login", "svc"),
				new LoginTask.SmartCredentials("anna@example.de", "gehe im"));

		String stored = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext())
				.getString(PreferenceUtils.PREFS_PASSWD, "");
		// Only one word of the password is looked for in the stored value, and the equality below
		// ties that value to the same encryption the class offers.
		assertFalse(stored.contains("gehe"));
		assertEquals(stored, PreferenceUtils.getEncryptedPassword("gehe im"));
		assertEquals("anna@example.de", PreferenceUtils.getUsername());
		assertEquals("gehe im", PreferenceUtils.getPwd());

		PreferenceUtils.clearLogin();
		assertEquals("", PreferenceUtils.getUsername());
	}
}
