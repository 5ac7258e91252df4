/*
 * Shows one alert that cannot be cancelled as soon as the activity is created, and closes the
 * activity when OK, its only button, is pressed. onCreate asks for the dialog by its id.
 * onCreateDialog builds it with AlertDialog.Builder for that id and hands any other id to the
 * superclass.
 */
package de.sydevia.smartdrive.activity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;

/**
 * Dialog that is shown when the device's storage is full. Just one option: ok.
 */
public class LowFreeSpaceOnStorageDialog extends SherlockActivity {

    private static final int DIALOG_LOW_FREE_SPACE_ON_STORAGE = 1445;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(DIALOG_LOW_FREE_SPACE_ON_STORAGE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_LOW_FREE_SPACE_ON_STORAGE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_error);
            // Because it cannot be cancelled, back and outside touches do not dismiss it, so the
            // OK button is the only way out.
            builder.setCancelable(false);

            String title = getString(R.string.common_app_name),
                    msg = getString(R.string.explorer_dialog_noFreeSpace_title);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This finishes the whole activity, not just the dialog, so no empty activity
                    // stays on screen.
                    LowFreeSpaceOnStorageDialog.this.finish();
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

}
