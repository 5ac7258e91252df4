/*
 * Asks the user to confirm cancelling a running transfer, whose operation code comes from the
 * intent that starts the activity. onPrepareDialog names the kind of transfer (upload, backup or
 * download) in the title and message, and onCreateDialog builds a dialog with placeholder text.
 * Yes passes the received code unchanged to the upload service, and No only closes. Both answers
 * finish the activity.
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

/**
 * A Dialog that warns the user about canceling operations
 */
public class CancelOperationDialog extends SherlockActivity {

	private static final String LOGTAG = "CancelOperationDialog";

	private static final int DIALOG_CANCEL_OPERATION = 1443;

	/**
	 * The extra key works out to "CancelOperationDialog.operation".
	 */
	public static final String EXTRA_OPERATION_INT = LOGTAG
			.concat(".operation");

	/**
	 * Stays -1 when the starting intent carries no operation extra.
	 */
	private int mOperation = -1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* retrieve data from intent */
		if (getIntent() != null && getIntent().hasExtra(EXTRA_OPERATION_INT)) {
			mOperation = getIntent().getIntExtra(EXTRA_OPERATION_INT, -1);
		}

		showDialog(DIALOG_CANCEL_OPERATION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CANCEL_OPERATION: {
			// Several cancel codes share one label. For example, CANCEL_MOVE_DOWNLOAD and
			// CANCEL_COPY_DOWNLOAD both produce the download label.
			Operation operation = Operation.getEnumFromInt(mOperation);
			String operationName;

			switch (operation) {
			case CANCEL_IMPORT:
			case CANCEL_COPY_UPLOAD:
			case CANCEL_MOVE_UPLOAD:
				operationName = getString(R.string.operation_dialog_upload);

				break;
			case CANCEL_UPLOAD_BACKUP:
				operationName = getString(R.string.operation_dialog_backup);

				break;
			case CANCEL_COPY_DOWNLOAD:
			case CANCEL_MOVE_DOWNLOAD:
			case CANCEL_DOWNLOAD_OFFLINE_AVAILABLE:
				operationName = getString(R.string.operation_dialog_download);

				break;
			default:
				// Codes that are not listed get "..." as their name.
				operationName = "...";
				break;
			}

			// Both resource strings take the operation name as a format argument.
			String title = getString(R.string.operation_dialog_cancel_title,
					operationName);
			String msg = getString(R.string.operation_dialog_cancel_msg,
					operationName);
			((AlertDialog) dialog).setTitle(title);
			((AlertDialog) dialog).setMessage(msg);
		}
			break;
		default:
			break;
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
		if (id == DIALOG_CANCEL_OPERATION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_error);
			builder.setCancelable(false);
			// A placeholder title and an empty message make the dialog create its title and
			// message areas, and onPrepareDialog replaces both before each showing.
			builder.setTitle(".");
			builder.setMessage("");

			builder.setPositiveButton(R.string.common_button_yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(
									CancelOperationDialog.this,
									DownloadUploadService.class);
							// The cancel code received in the intent is forwarded as the service's
							// operation extra without any change.
							intent.putExtra(
									"DownloadUploadService.Operation",
									mOperation);
							startService(intent);

							CancelOperationDialog.this.finish();
						}
					});

			builder.setNegativeButton(R.string.common_button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is cancelled before the activity finishes.
							dialog.cancel();
							CancelOperationDialog.this.finish();
						}
					});

			dialog = builder.create();

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
