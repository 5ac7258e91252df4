package de.sydevia.smartdrive.activity.dialogs;

import de.sydevia.smartdrive.R;

/**
 * Tells the user that the offline storage could not be grown for a file. Just one option: ok.
 */
public class IncrementCacheErrorDialog extends DynamicCacheErrorDialog {

    @Override
    protected int getMessageId() {
        return R.string.dialog_increment_cache_error_msg;
    }
}
