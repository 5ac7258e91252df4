/*
 * Confirms whether to start a backup now over the configured connection type, in a dialog shown as
 * soon as the activity is created. The message is filled in by onPrepareDialog before each
 * showing, while onCreateDialog only builds the dialog and its buttons. OK asks the upload service
 * for an immediate backup upload, and Cancel schedules the next backup time instead. Both buttons
 * finish the activity, so it lives only as long as the dialog.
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
import de.sydevia.smartdrive.utils.BackupUtils;
import de.sydevia.smartdrive.utils.PreferenceUtils;

/**
 * Dialog that asks the user whether to start the backup, naming the configured
 * backup connection type.
 */
public class BackupConnectionDialog extends SherlockActivity {

	/**
	 * Id shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_BACKUP_CONNECTION = 1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first showing of this id builds the dialog in onCreateDialog, and onPrepareDialog
		// then runs before every showing.
		showDialog(DIALOG_BACKUP_CONNECTION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_BACKUP_CONNECTION: {
			// "WLAN" is used when no connection type has been stored.
			String connectionType = PreferenceUtils.getString(
					"backupConnection", "WLAN");
			// The resource string takes the connection type as its format argument, so a stored
			// value of "WLAN" is placed into the message text.
			String message = String.format(
					getString(R.string.backup_dialog_connection_msg),
					connectionType);
			((AlertDialog) dialog).setMessage(message);
			break;
		}
		}
		super.onPrepareDialog(id, dialog);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_BACKUP_CONNECTION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_error);
			// Back cannot dismiss the dialog, so the activity only ends through one of the two
			// buttons.
			builder.setCancelable(false);
			builder.setTitle(R.string.backup_dialog_connection_title);
			// An empty message gives the dialog a message area at creation, which onPrepareDialog
			// then fills with the real text.
			builder.setMessage("");
			builder.setPositiveButton(R.string.common_button_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Requests the backup upload with the immediate flag, which is the
							// same request the retry dialog sends.
							Intent intent = new Intent(
									BackupConnectionDialog.this,
									DownloadUploadService.class);
							intent.putExtra(
									"DownloadUploadService.Operation",
									Operation.UPLOAD_BACKUP.getType());
							intent.putExtra(
									"DownloadUploadService.IMMEDIATELY",
									true);
							startService(intent);
							BackupConnectionDialog.this.finish();
						}
					});
			builder.setNegativeButton(R.string.common_button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining reschedules the next backup instead of uploading now.
							BackupUtils
									.setNextBackupTimer(BackupConnectionDialog.this);
							BackupConnectionDialog.this.finish();
						}
					});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
