package de.sydevia.smartdrive.activity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;

/**
 * Tells the user that the offline storage could not make room for a file. Just one option: ok.
 */
public class DynamicCacheErrorDialog extends SherlockActivity {

    private static final int DIALOG_CACHE_ERROR = 1446;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog appears as soon as the activity opens; this activity has no other content.
        showDialog(DIALOG_CACHE_ERROR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_CACHE_ERROR) {
            return super.onCreateDialog(id);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_error);
        // Back cannot dismiss it, so the activity is finished only through OK.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_cache_limit_title);
        builder.setMessage(getMessageId());
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Finishing the host activity closes the dialog along with it.
                DynamicCacheErrorDialog.this.finish();
            }
        });
        return builder.create();
    }

    /** The message that says why no room could be made. */
    protected int getMessageId() {
        return R.string.dialog_dynamic_cache_error_msg;
    }
}
