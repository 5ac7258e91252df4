package de.sydevia.smartdrive.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.data.DialogListener;
import de.sydevia.smartdrive.task.asynctask.LoginTask;
import de.sydevia.smartdrive.utils.PreferenceUtils;

/**
 * Main login screen of the app. Attention: This class also validates the login
 * and persists the information in the preferences.
 */
public class SmartDriveLogin extends SherlockFragmentActivity implements
		View.OnClickListener, LoginInterface, DialogListener {

	private final static String LOGTAG = "SmartDriveLogin";

	/**
	 * Ids for the managed dialogs built in onCreateDialog; each must stay distinct within this
	 * activity.
	 */
	private static final int DIALOG_LOGIN = 1;
	private static final int DIALOG_LOGIN_FAILURE = 2;
	private static final int DIALOG_LOGIN_HTTP = 3;
	private static final int DIALOG_LOGIN_GENERIC_ERROR = 4;
	private static final int DIALOG_ROAMING = 5;

	/**
	 * Seconds before a login attempt that has not succeeded is cancelled; multiplied by 1000L when
	 * posting so the delay is in milliseconds.
	 */
	static final int UI_LOGIN_TIMEOUT_IN_SEC = 25;

	private EditText mUsername;
	private EditText mPassword;
	private ProgressDialog progressDialog;
	private LoginTask loginTask;

	private Handler mLoginCancelHandler;

	/**
	 * Set back to false when the terms dialog (id 217) is accepted; in this class it is never set
	 * to true, so that branch does not run.
	 */
	private boolean isLoginAttemptInProgress = false;
	protected boolean isLoginSuccessful = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartdrivelogin);

		initUi();
	}

	/**
	 * Launch this Activity.
	 * 
	 * @param context
	 *            The context of the caller
	 */
	public static void start(Context context) {
		Intent start = new Intent(context, SmartDriveLogin.class);
		context.startActivity(start);
	}

	/**
	 * Method for initialization of the UI.
	 */
	private void initUi() {
		mUsername = (EditText) findViewById(R.id.settings_login_username);
		mPassword = (EditText) findViewById(R.id.settings_login_password);

		Button next = (Button) findViewById(R.id.button_next);
		next.setOnClickListener(this);

		TextView tvAgb = (TextView) findViewById(R.id.button_agb);
		tvAgb.setOnClickListener(this);

		TextView tvNewcustomer = (TextView) findViewById(R.id.button_newcustomer);
		tvNewcustomer.setOnClickListener(this);

		setValues();
	}

	/**
	 * Method for setting values to the UI.
	 */
	private void setValues() {
		// Stored credentials prefill the form; empty strings leave the fields unchanged.
		String username = PreferenceUtils.getUsername();
		String password = PreferenceUtils.getPwd();

		if (!"".equals(username)) {
			mUsername.setText(username);
		}
		if (!"".equals(password)) {
			mPassword.setText(password);
		}

		preLoginHook();
	}

	private void preLoginHook() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_next: {
			showAgbWithOptionsDialog();
			break;
		}
		case R.id.button_newcustomer: {
			openNewCustomerUrl();
			break;
		}
		case R.id.button_agb: {
			showTermsDialog(true);
			break;
		}
		default:
			Log.e(LOGTAG, "onclick: Not known id: " + v.getId());
			break;
		}
	}

	/**
	 * Show the AGB dialog.
	 */
	private void showAgbWithOptionsDialog() {
		// The positive button of the terms dialog with options starts the login; any other
		// dialog id is ignored, and the positive button always reports true.
		DialogListener cb = new DialogListener() {

			@Override
			public void reloadFiles() {
			}

			@Override
			public boolean onDialogPositiveButton(int dialog, Bundle b) {
				switch (dialog) {
				case FragmentDialogManager.DIALOG_TERMS_AND_CONDITIONS:
					startLogin();
					break;
				}
				return true;
			}

			@Override
			public boolean onDialogNegativeButton(int dialog, Bundle b) {
				return false;
			}
		};

		FragmentDialogManager fdm = new FragmentDialogManager(
				getSupportFragmentManager(), this, cb);
		fdm.showAgbWithOptionsDialog();
	}

	/**
	 * Open the new customer URL in the browser.
	 */
	private void openNewCustomerUrl() {
		String url = getString(R.string.newCustomerUrl);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Start the login, and determine if the credentials are correct.
	 */
	private void startLogin() {
		// Fields are assigned in initUi from onCreate; a null here means the layout was never
		// inflated.
		if (mUsername == null || mPassword == null) {
			throw new IllegalArgumentException("UI is not initialized!");
		}

		// Both values are trimmed, so leading or trailing spaces in the password are not sent.
		validateAndSaveLogin(mUsername.getEditableText().toString().trim(),
				mPassword.getEditableText().toString().trim());
	}

	/**
	 * Show the terms and conditions dialog.
	 * 
	 * @param infoOnly
	 *            True, if only informed.
	 */
	private void showTermsDialog(boolean infoOnly) {
		FragmentDialogManager f = new FragmentDialogManager(
				getSupportFragmentManager(), this, this);
		f.showTermsAndConditionsDialog(infoOnly);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOGIN: {
			// Kept in a field so cancelLogin can dismiss it on timeout.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.login_verify_title);
			progressDialog.setMessage(getString(R.string.login_verify_msg));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		}
		case DIALOG_LOGIN_FAILURE: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.login_dialog_headline_badlogin)
					.setMessage(R.string.login_error_badlogin)
					.setPositiveButton(R.string.common_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = b.create();
			break;
		}
		case DIALOG_LOGIN_HTTP: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.login_dialog_http_headline)
					.setMessage(R.string.connection_error_http)
					.setPositiveButton(R.string.common_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = b.create();
			break;
		}
		case DIALOG_LOGIN_GENERIC_ERROR: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.common_error_headline)
					.setMessage(R.string.login_error_generic)
					.setPositiveButton(R.string.common_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = b.create();
			break;
		}
		case DIALOG_ROAMING: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.roaming_dialog_title)
					.setMessage(R.string.roaming_dialog_text)
					.setIcon(R.drawable.ic_error)
					.setPositiveButton(R.string.common_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									// Opens the wireless settings screen; the request code 0 is
									// not handled in this class.
									startActivityForResult(i, 0);
									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.common_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = b.create();

			break;
		}
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Validate the credentials and persist them.
	 * 
	 * @param username
	 *            The Smart Drive username
	 * @param pwd
	 *            The Smart Drive pwd
	 */
	public void validateAndSaveLogin(String username, String pwd) {
		LoginTask.SmartCredentials cred = new LoginTask.SmartCredentials(
				username, pwd);

		// This activity is passed twice, as the context and as the LoginInterface that receives
		// startAppOrHelp.
		loginTask = new LoginTask(this, this);
		// A new handler per attempt; the timeout of an earlier attempt is removed first, so only
		// this attempt's timeout can cancel it.
		if (mLoginCancelHandler != null) {
			mLoginCancelHandler.removeCallbacksAndMessages(null);
		}
		mLoginCancelHandler = new Handler();

		// cancel the login if it has not succeeded within the timeout
		mLoginCancelHandler.postDelayed(new Runnable() {
			public void run() {
				// isLoginSuccessful is set only by startAppOrHelp, so a login that is still
				// running after 25 seconds (25 * 1000 = 25000 ms) is cancelled and the stored
				// login is cleared.
				if (!isLoginSuccessful) {
					cancelLogin();
				}
			}
		}, UI_LOGIN_TIMEOUT_IN_SEC * 1000L);
		// start the login
		loginTask.execute(cred);

		// The last remote entry is reset to an empty string each time a login starts.
		PreferenceUtils.saveString("last_remote", "");
	}

	/**
	 * Cancel the login.
	 */
	private void cancelLogin() {
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Runs on every timeout, so stored credentials are removed even when the task had already
		// failed on its own.
		PreferenceUtils.clearLogin();
	}

	@Override
	public void startAppOrHelp() {
		// Must be set before finish so the pending timeout runnable skips cancelLogin.
		isLoginSuccessful = true;

		if (isShowHelpScreen()) {
			// The flag is cleared before the help screen opens, so help is shown only once.
			PreferenceUtils.saveBoolean("firststart", false);
			Intent intent = new Intent(this, HelpScreen.class);
			startActivity(intent);
		} else {
			Intent startApp = new Intent(this, SmartDrive.class);
			// startActivityIfNeeded with request code 133337 does not open a second instance if
			// SmartDrive can already handle the intent.
			startActivityIfNeeded(startApp, 133337);
		}

		this.finish();
	}

	/**
	 * Returns if the app should show the help screens.
	 * 
	 * @return True, if it should show the help screens. False, if it should not
	 *         show the help screens.
	 */
	private boolean isShowHelpScreen() {
		return PreferenceUtils.getBoolean("firststart", true);
	}

	@Override
	public boolean onDialogPositiveButton(int dialog, Bundle b) {
		// all valid GUI dialogs, are to be handled here
		switch (dialog) {
		case FragmentDialogManager.DIALOG_TERMS_AND_CONDITIONS:
			// Acceptance is saved before the login resumes, so a later start does not ask again.
			PreferenceUtils.saveBoolean("terms_accepted", true);
			// continue, if required
			if (isLoginAttemptInProgress) {
				isLoginAttemptInProgress = false;
				startLogin();
			}
			break;
		}
		// Returns false for every dialog, including the terms dialog.
		return false;
	}

	@Override
	public boolean onDialogNegativeButton(int dialog, Bundle b) {
		return false;
	}

	@Override
	public void reloadFiles() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.
	 * Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
}
