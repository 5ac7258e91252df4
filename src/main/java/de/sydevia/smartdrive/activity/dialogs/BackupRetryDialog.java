/*
 * Asks whether to retry the backup, in a dialog that cannot be dismissed with back. Yes resets the
 * stored "backup_retry" value to 0 and asks the upload service for an immediate backup upload. No
 * only closes the dialog, and both answers finish the activity.
 */
package de.sydevia.smartdrive.activity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.service.DownloadUploadService;
import de.sydevia.smartdrive.utils.PreferenceUtils;

/**
 * A Dialog that asks whether the user wants to retry the backup.
 */
public class BackupRetryDialog extends SherlockActivity {

	private static final String LOGTAG = "BackupRetryDialog";

	/**
	 * Id shared by showDialog and onCreateDialog.
	 */
	private static final int DIALOG_BACKUP_RETRY = 10001;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog is shown straight away, so the activity exists only to host it.
		showDialog(DIALOG_BACKUP_RETRY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		if (id == DIALOG_BACKUP_RETRY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			// With back disabled, the user has to answer Yes or No.
			builder.setCancelable(false);
			builder.setTitle(R.string.backup_dialog_retry_title);
			builder.setMessage(R.string.backup_dialog_retry_msg);

			builder.setPositiveButton(R.string.common_button_yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The stored "backup_retry" value goes back to 0 before the new upload
							// starts.
							PreferenceUtils.saveInt(
									"backup_retry", 0);

							Intent intent = new Intent(BackupRetryDialog.this,
									DownloadUploadService.class);
							intent.putExtra(
									"DownloadUploadService.Operation",
									Operation.UPLOAD_BACKUP.getType());
							intent.putExtra(
									"DownloadUploadService.IMMEDIATELY",
									true);
							startService(intent);
							BackupRetryDialog.this.finish();
						}
					});

			builder.setNegativeButton(R.string.common_button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// No leaves the preferences and the backup schedule unchanged.
							BackupRetryDialog.this.finish();
						}
					});

			dialog = builder.create();

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
