/*
 * Signs a user in on a background thread while a progress dialog is shown, then sends the outcome
 * to the app start or to an error dialog. doInBackground checks the credentials, fetches a login
 * service config, logs in, stores the login and session, clears cached entries and files, and
 * refreshes the default folders. After each blocking step it checks for cancellation; on
 * cancellation it clears the stored login and returns a null result. onPostExecute dismisses the
 * progress dialog and maps a failure's exception type to a dialog id for the hosting activity.
 */
package de.sydevia.smartdrive.task.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.activity.LoginInterface;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.data.json.LoginServiceConfig;
import de.sydevia.smartdrive.utils.LoginUtil;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

public class LoginTask extends AsyncTask<LoginTask.SmartCredentials, Void, LoginTask.LoginTaskResult> {

	private static final String LOGTAG = LoginTask.class.getSimpleName();

	/**
	 * Public, unlike the other ids, because it is the progress dialog shown in onPreExecute and
	 * dismissed in onPostExecute; the private ids are only chosen in onPostExecute.
	 */
	public final static int DIALOG_LOGIN = 1;

	private final static int DIALOG_LOGIN_FAILURE = 2;

	private final static int DIALOG_LOGIN_HTTP = 3;

	private final static int DIALOG_LOGIN_GENERIC_ERROR = 4;

	private final static int DIALOG_ROAMING = 5;

	private final Activity activity;

	private final LoginInterface loginInterface;

	public LoginTask(Activity activity, LoginInterface login) {
		this.activity = activity;
		this.loginInterface = login;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showDialog(DIALOG_LOGIN);
	}

	@Override
	protected LoginTaskResult doInBackground(SmartCredentials... params) {
		// Stays null when a cancellation check hits, and onPostExecute then shows nothing.
		LoginTaskResult result = null;
		// At least one credentials object must be passed to execute; only the first is used.
		final SmartCredentials smartCredentials = params[0];
		try {
			final String user = smartCredentials.getUsername();
			final String pass = smartCredentials.getPassword();
			// Null or empty user or password is rejected before any network call as
			// BAD_CREDENTIALS. For example, an empty password ends in DIALOG_LOGIN_FAILURE.
			if (user == null || "".equals(user) || pass == null || "".equals(pass)) {
				throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
			}
			// fetch the login service config
			final LoginServiceConfig uasConfig = fetchLoginServiceConfig(smartCredentials);
			// Clearing the stored login means a cancelled attempt leaves no half-finished login
			// behind.
			if (isCancelled()) {
				Log.w(LOGTAG, "Login task cancelled, clear login data");
				PreferenceUtils.clearLogin();
			} else {
				// A missing config is reported as bad credentials, not as a connection error.
				if (uasConfig == null) {
					throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
				}
				final LoginUtil.SessionState sessionState = LoginUtil.login(uasConfig, smartCredentials);
				if (isCancelled()) {
					Log.w(LOGTAG, "Login task cancelled, clear login data");
					PreferenceUtils.clearLogin();
				} else {
					if (sessionState != null) {
						// login successful
						PreferenceUtils.storeLogin(uasConfig, smartCredentials);
						JsonAccessStrategy.setSessionState(sessionState);

						// Removes every row under the entries URI and the user's cached files, so
						// no listing or file from before this login remains.
						activity.getContentResolver().delete(RemoteFileContentProvider.URI_ENTRIES, null, null);
						SmartDriveUtils.deleteCachedFilesForCurrentUser();
					}
					// Runs after the session state is set at the step above, which the JSON access
					// uses.
					final JsonAccessStrategy strategy = new JsonAccessStrategy();
					strategy.updateDefaultFolders();
					if (isCancelled()) {
						Log.w(LOGTAG, "Login task cancelled, clear login data");
						PreferenceUtils.clearLogin();
					} else {
						// set Task Result here
						result = new LoginTaskResult(true);
					}
				}
			}
		} catch (SmartDriveException exc) {
			// Every SmartDriveException from any step becomes a failed result that keeps the
			// exception, so onPostExecute can pick a dialog by its type.
			Log.w(LOGTAG, "SmartDriveException during login", exc);
			result = new LoginTaskResult(false, exc);
		}
		return result;
	}

	private static final LoginServiceConfig fetchLoginServiceConfig(SmartCredentials credentials) throws SmartDriveException {
		return LoginUtil.fetchLoginServiceConfig(credentials.getUsername(), credentials.getPassword());
	}

	@Override
	protected void onPostExecute(LoginTaskResult result) {
		super.onPostExecute(result);
		// If the activity does not know the dialog, dismissDialog throws and the method returns
		// without showing any result.
		try {
			activity.dismissDialog(DIALOG_LOGIN);
		} catch (IllegalArgumentException e) {
			Log.e(LOGTAG, "dialog not found");
			return;
		}
		if (isCancelled()) {
			Log.w(LOGTAG, "Login task cancelled, clear login data");
			PreferenceUtils.clearLogin();
		} else {
			if (result != null) {
				if (result.success) {
					// login was successful
					loginInterface.startAppOrHelp();
				} else {
					// something occurred that prevented the login
					final SmartDriveException e = result.exception;
					if (e != null) {
						// ROAMING_NOT_ALLOWED shows 5, BAD_CREDENTIALS 2, HTTP_CONNECTION_ERROR 3,
						// and any other type 4.
						switch (e.getType()) {
						case ROAMING_NOT_ALLOWED:
							activity.showDialog(DIALOG_ROAMING);
							break;
						case BAD_CREDENTIALS:
							activity.showDialog(DIALOG_LOGIN_FAILURE);
							break;
						case HTTP_CONNECTION_ERROR:
							activity.showDialog(DIALOG_LOGIN_HTTP);
							break;
						default:
							activity.showDialog(DIALOG_LOGIN_GENERIC_ERROR);
							break;
						}
					} else {
						// A failed result without an exception still gets the generic error
						// dialog.
						activity.showDialog(DIALOG_LOGIN_GENERIC_ERROR);
					}
				}
			}
		}
	}

	/**
	 * Immutable user and password pair, passed as the task parameter and also handed to storeLogin
	 * on success.
	 */
	public static class SmartCredentials {

		private final String username, password;

		public SmartCredentials(String user, String pwd) {
			this.username = user;
			this.password = pwd;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * The exception is set only on the failure path, where onPostExecute reads it.
	 */
	public static class LoginTaskResult {

		private final boolean success;

		private final SmartDriveException exception;

		public LoginTaskResult(boolean success) {
			this(success, null);
		}

		public LoginTaskResult(boolean success, SmartDriveException exception) {
			this.success = success;
			this.exception = exception;
		}
	}
}
