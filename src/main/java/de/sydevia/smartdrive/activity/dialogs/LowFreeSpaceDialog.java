package de.sydevia.smartdrive.activity.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

/**
 * In this fullscreen list view, the user can choose the automatic, dynamic or manual strategy for handling low free space.
 */
public class LowFreeSpaceDialog extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();
        // A window feature must be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.low_free_space_dialog);
        // The left icon drawable can only be set once the feature has been requested and the
        // content installed.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_error);
        initView();
    }

    private void initView() {
        CharSequence[] items = new CharSequence[]{
                getString(R.string.settings_storage_strategy_autoincrease_title),
                getString(R.string.explorer_dialog_lowFreeSpace_storage_dynamic),
                getString(R.string.explorer_dialog_lowFreeSpace_storage_manual),

        };
        ListView lv = (ListView) findViewById(R.id.optionslist);
        ListAdapter adapter = new ArrayAdapter<CharSequence>(
                this,
                android.R.layout.simple_expandable_list_item_1,
                items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View parent, int pos, long id) {
                // Positions follow the order of the items array in initView; reordering that array
                // changes which strategy each row selects.
                switch (pos) {
                    case 0:
                        chooseAutomatic(parent);
                        break;
                    case 1:
                        chooseDynamic(parent);
                        break;
                    case 2:
                        chooseManual(parent);
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Ignores the back button, so a choice has to be made.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Called when user decided to use automatic storage strategy with automatic increase. Wakes the download service.
     *
     * @param v View from onClick event
     */
    public void chooseAutomatic(View v) {
        PreferenceUtils.switchStorageStrategyToAutoIncrement();
        // Marking the strategy as chosen and clearing the in-progress flag lets the low-space
        // dialog be dismissed and not shown again for this choice.
        PreferenceUtils.saveBoolean("storage_strategy_chosen", true);
        PreferenceUtils.saveBoolean("dialogInProgress", false);
        SmartDriveNotificationManager.cancelLowFreeSpaceNotification(getApplicationContext());
        SmartDriveUtils.wakeDownloadService(getApplicationContext());
        finish();
    }

    /**
     * Called when user decided to use automatic storage strategy with dynamic handling. Wakes the download service.
     *
     * @param v View from onClick event
     */
    public void chooseDynamic(View v) {
        PreferenceUtils.switchStorageStrategyToDynamic();
        PreferenceUtils.saveBoolean("storage_strategy_chosen", true);
        PreferenceUtils.saveBoolean("dialogInProgress", false);
        SmartDriveNotificationManager.cancelLowFreeSpaceNotification(getApplicationContext());
        SmartDriveUtils.wakeDownloadService(getApplicationContext());
        finish();
    }

    /**
     * Called when user decided to use manual storage strategy. Preferences are saved, but DO NOT wake download service.
     *
     * @param v View from onClick event
     */
    public void chooseManual(View v) {
        // Unlike the other two choices, storage_strategy_chosen is not set and the low-space
        // notification is left in place.
        PreferenceUtils.switchStorageStrategyToManual();
        PreferenceUtils.saveBoolean("dialogInProgress", false);
        finish();
    }

}
