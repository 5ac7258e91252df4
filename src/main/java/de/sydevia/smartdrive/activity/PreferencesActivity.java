/*
 * Drives the settings screen. onCreate loads the preference XML, fills titles and summaries from
 * stored values, makes this activity the click and change listener, and starts an asynchronous
 * quota lookup. Changes to the backup, cache, connection and storage strategy preferences update
 * summaries, enabled states and the backup alarm as they happen. Backup file selection runs
 * through an explorer dialog and a background task that rewrites the backup upload jobs; a
 * broadcast caught by updateValues then refreshes the file count. Logout passes through two
 * confirmation dialogs into LogoutTask, which wipes local state and returns to the login screen.
 */
package de.sydevia.smartdrive.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.SearchRecentSuggestions;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.BackupTimePreference;
import de.sydevia.smartdrive.activity.dialogs.ExplorerDialog;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.state.JobState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.JobContentProvider;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.data.json.Userinfo;
import de.sydevia.smartdrive.service.BackupReceiver;
import de.sydevia.smartdrive.service.DownloadUploadService;
import de.sydevia.smartdrive.task.asynctask.UserinfoUtil;
import de.sydevia.smartdrive.task.util.NewAsyncCallback;
import de.sydevia.smartdrive.utils.BackupUtils;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity for the preferences view.
 * This view shows all preferences of the application.
 */
public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOGTAG = "PreferencesActivity";

    /**
     * Dialog id passed to showDialog by the logout button and matched in onCreateDialog.
     */
    private static final int DIALOG_LOGOUT = 0x141;
    private final boolean mLogout = false;
    /**
     * Action sent by sendPreferencesUpdateBroadcast after BackupJobsTask finishes. It is the only
     * action in the filter that registerReceiver builds for updateValues.
     */
    private static final String ACTION_UPDATE_PREFERENCES = "PreferencesActivity.Action.UpdatePreferences";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be added first, because initPreferences and initLogoutBtn look up every
        // entry by key and findPreference has nothing to find before the hierarchy exists. The
        // quota request comes after initPreferences so that its result replaces the dash
        // placeholder set there, not the other way round.
        addPreferencesFromResource(R.xml.preferences);
        initPreferences();
        initLogoutBtn();
        updateQuotaInfoAsynchronously();
        setResult(445, getIntent());
    }

    /**
     * Registers updateValues for the preferences update action. It is called from onResume and
     * paired with the unregister call in onPause, so the receiver is only active while the screen
     * is resumed.
     */
    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_PREFERENCES);
        registerReceiver(updateValues, filter);
    }

    /**
     * Initialise all preferences
     */
    private void initPreferences() {
        // The quota and version entries only display values. Their titles and summaries are
        // wrapped in a gray span over the whole text. The quota summary starts as a dash, and only
        // a successful lookup in updateQuotaInfoAsynchronously replaces it.
        Preference quotaDisplay = findPreference("pref_quota_usage");
        Spannable title = new SpannableString(this.getString(R.string.settings_quota_usage_title));
        title.setSpan(new ForegroundColorSpan(Color.GRAY), 0, title.length(), 0);
        quotaDisplay.setTitle(title);
        Spannable sum = new SpannableString("-");
        sum.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sum.length(), 0);
        quotaDisplay.setSummary(sum);

        Preference version = findPreference("pref_version");
        Spannable ver = new SpannableString(getText(R.string.common_text_version));
        ver.setSpan(new ForegroundColorSpan(Color.GRAY), 0, ver.length(), 0);
        version.setTitle(ver);
        Spannable verName = new SpannableString(SmartDriveUtils
                .getVersionName(getApplicationContext()));
        verName.setSpan(new ForegroundColorSpan(Color.GRAY), 0, verName.length(), 0);
        version.setSummary(verName);

        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(this);

        Preference backupHistory = findPreference("backup_history");
        backupHistory.setOnPreferenceClickListener(this);

        // These two entries have no other setup. Their clicks are routed by key in
        // onPreferenceClick, the same as about, backup history and the two clear entries.
        findPreference("helpscreen").setOnPreferenceClickListener(this);
        findPreference("open_source").setOnPreferenceClickListener(this);

        Preference clearSearchCache = findPreference("clearSearchCache");
        clearSearchCache.setOnPreferenceClickListener(this);

        Preference clearOfflineCache = findPreference("clearOfflineCache");
        clearOfflineCache.setOnPreferenceClickListener(this);

        Preference backupSettings = findPreference("backupsettings");
        // The stored backup switch, false when unset, decides whether the file selection, period,
        // connection and start entries begin enabled and which hint the backup category shows.
        // onPreferenceChange keeps the same four entries in step when the switch is toggled.
        boolean state = PreferenceUtils.getBoolean("backupEnable", false);

        Preference backPref = findPreference("backupEnable");
        backPref.setOnPreferenceChangeListener(this);

        updateUsedLocalStorageSummery();

        Preference fileSelection = findPreference("fileSelection");
        fileSelection.setOnPreferenceClickListener(this);
        fileSelection.setEnabled(state);
        updateFileSelectionSummary();

        Preference backupPeriod = findPreference("backupPeriod");
        backupPeriod.setEnabled(state);
        backupPeriod.setOnPreferenceChangeListener(this);
        // Until a period has been stored, the summary shows the weekly string as its default.
        backupPeriod.setSummary(PreferenceUtils.getString("backupPeriod",
                getString(R.string.settings_backup_period_weekly)));

        Preference backupConnection = findPreference("backupConnection");
        backupConnection.setEnabled(state);
        backupConnection.setOnPreferenceChangeListener(this);
        backupConnection.setSummary(PreferenceUtils.getString("backupConnection", "WLAN"));

        ListPreference cacheSize = (ListPreference) findPreference("cachesize");
        cacheSize.setOnPreferenceChangeListener(this);

        // The cache size summary has two lines: the stored size in MB, 100 when unset, and then
        // the space currently used, in parentheses. onPreferenceChange rebuilds the same text when
        // a new size is chosen.
        String sumText = PreferenceUtils.getString("cachesize", "100") + " MB\n";
        String usedSpaceString = SmartDriveUtils.getUsedSyncSpaceBySmartdriveAsString();
        String usedSpaceFullStirng = usedSpaceString + " " + getString(R.string.settings_used_local_storage);
        cacheSize.setSummary(sumText + "(" + usedSpaceFullStirng + ")");

        String[] allCacheEntries = getResources().getStringArray(R.array.cache_sizes);
        List<String> usableCacheSizesList = new ArrayList<String>();

        // only return usable sizes (dependant to user device)
        long storageSize = SmartDriveUtils.getTotalExternalStorageSize();
        // Keeps only the sizes that fit into the total external storage. Each entry is read as
        // megabytes, and because cache is a long the product is computed in long arithmetic.
        // Example: entry 500 gives 500 * 1024 * 1024 = 524288000 bytes and is kept only if
        // storageSize is at least that. An entry that is not a plain number makes parseLong throw.
        for (String cacheEntry : allCacheEntries) {
            long cache = Long.parseLong(cacheEntry);
            if (cache * 1024 * 1024 <= storageSize) {
                usableCacheSizesList.add(String.valueOf(cacheEntry));
            }
        }
        String[] usableCacheSizes = usableCacheSizesList.toArray(new String[usableCacheSizesList.size()]);

        // Entries and entry values are the same strings, so the stored value is the bare number of
        // megabytes, which the summary code follows with " MB".
        cacheSize.setEntries(usableCacheSizes);
        cacheSize.setEntryValues(usableCacheSizes);

        Preference offlineAvailDownload = findPreference("offAvailConnectionType");
        offlineAvailDownload.setOnPreferenceChangeListener(this);
        // The summary pattern takes the stored connection type, with WLAN as the default when
        // nothing is stored; onPreferenceChange fills the same pattern with a new value.
        String downloadDesc =
                getString(R.string.settings_offlineAvailable_connection_summary,
                        PreferenceUtils.getString("offAvailConnectionType", "WLAN"));
        offlineAvailDownload.setSummary(downloadDesc);

        // The manual backup start entry follows the same stored switch as the other backup
        // entries.
        Preference changePass = findPreference("backupStart");
        changePass.setEnabled(state);

        if (state) {
            backupSettings.setSummary(R.string.settings_backup_title_hint_on);
        } else {
            backupSettings.setSummary(R.string.settings_backup_title_hint_off);
        }

        updateBackupDatesView();

        ListPreference lp = (ListPreference) findPreference("storage_strategy_dropdown");

        // Shows the active storage strategy by setting both the summary and the selected list
        // value from the matching string resource. The three checks run in order, and if none is
        // true the list keeps whatever value it already had.
        if (PreferenceUtils.isStorageStrategyManual()) {
            lp.setSummary(getString(R.string.settings_storage_strategy_summary,
                    getString(R.string.settings_storage_strategy_manual)));
            lp.setValue(getString(R.string.settings_storage_strategy_manual));
        } else if (PreferenceUtils.isStorageStrategyDynamic()) {
            lp.setSummary(getString(R.string.settings_storage_strategy_summary,
                    getString(R.string.settings_storage_strategy_dynamic)));
            lp.setValue(getString(R.string.settings_storage_strategy_dynamic));
        } else if (PreferenceUtils.isStorageStrategyAutoIncrease()) {
            lp.setSummary(getString(R.string.settings_storage_strategy_summary,
                    getString(R.string.settings_storage_strategy_autoincrease_title)));
            lp.setValue(getString(R.string.settings_storage_strategy_autoincrease_title));
        }

        lp.setOnPreferenceChangeListener(this);
    }

    /**
     * Writes the cache space currently used into the summary of the clear offline cache entry. It
     * is called at startup and again after the cache is cleared, so the figure reflects the
     * deletion.
     */
    private void updateUsedLocalStorageSummery() {
        Preference usedLocalStorageSettings = findPreference("clearOfflineCache");
        String usedSpaceString = SmartDriveUtils.getUsedSpaceForCacheBySmartdriveAsString();
        String summary = usedSpaceString + " " + getString(R.string.settings_used_local_storage);
        usedLocalStorageSettings.setSummary(summary);
    }

    /**
     * Public and taking a View, in the form of a click handler. A backup starts only when at least
     * one backup upload job exists and a current connection type is reported; otherwise a toast
     * names the condition that failed.
     */
    public void onClickStartBackup(View view) {
        // Showing the warning does not return, so the checks below still decide whether the backup
        // starts.
        if (SmartDriveUtils.isBatteryLevelTooLow()) {
            showDialogBatteryTooLow();
        }

        if (BackupUtils.getUploadJobs().size() == 0) {
            Toast.makeText(this, R.string.settings_backup_select_files_msg, Toast.LENGTH_LONG)
                    .show();
        } else if (SmartDriveUtils.getCurrentConnectionType(this) == null) {
            Toast.makeText(this, R.string.explorer_dialog_offline_hint_title, Toast.LENGTH_SHORT)
                    .show();

        } else {
            // Starting the service is handed to BackupUtils; the toast only confirms that the
            // request was made.
            BackupUtils.startBackupService(this);
            Toast.makeText(this, getText(R.string.backup_start_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The operation type travels as the extra named DownloadUploadService.Operation, the same
     * extra LogoutTask uses to cancel everything. This intent is delivered both as a service
     * command and as a broadcast.
     */
    public void onClickStopBackup(View view) {
        Intent intent = new Intent(this, DownloadUploadService.class);
        intent.putExtra("DownloadUploadService.Operation", Operation.CANCEL_UPLOAD_BACKUP.getType());
        startService(intent);
        sendBroadcast(intent);
        Toast.makeText(this, "Stop Backup.", Toast.LENGTH_LONG).show();
    }

    /**
     * Makes an background REST-call to get the user info (containing memory information). The
     * memory information will be added to the ui after the async task is finished and the info was
     * successfully retrieved
     */
    private void updateQuotaInfoAsynchronously() {
        final Preference quotaDisplay = findPreference("pref_quota_usage");

        // When network use is not allowed, no request is made and the summary shows the offline
        // hint instead.
        if (SmartDriveUtils.isNetworkConnectionAllowed()) {
            NewAsyncCallback<Userinfo> callback = new NewAsyncCallback<Userinfo>() {

                @Override
                public void onSuccess(Userinfo result) {
                    if (result != null) {
                        String storageUsedPattern =
                                SmartDriveApplication.getContext().getString(
                                        R.string.settings_quota_usage_summary);
                        String maxStorageQuota =
                                SmartDriveUtils.getInfoStringSize(result.getMaxStorageQuota());
                        String usedStorageQuota =
                                SmartDriveUtils.getInfoStringSize(result.getUsedStorageQuota());
                        String sumtext = String.format(storageUsedPattern, usedStorageQuota, maxStorageQuota);
                        Spannable sum = new SpannableString(sumtext);
                        sum.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sum.length(), 0);
                        quotaDisplay.setSummary(sum);
                    }
                }

                // A failed lookup keeps the summary that is showing, which is the dash set in
                // initPreferences.
                @Override
                public void onFailure() {
                }
            };
            UserinfoUtil uu = new UserinfoUtil();
            uu.startAsync(callback);

        } else {
            Spannable sum = new SpannableString(
                    this.getString(R.string.explorer_dialog_offline_hint_title));
            sum.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sum.length(), 0);
            quotaDisplay.setSummary(sum);
        }
    }

    /**
     * Initializes the logout button for this activity. The button will be populated
     * with the current logged in username and the logout-process will be started on click.
     * The logout-process will ask for existing downloaded and synchronizated files and delete them,
     * if the user whishes to do that.
     */
    private void initLogoutBtn() {
        // The summary shows the stored username. A click goes through showDialog with
        // DIALOG_LOGOUT, which ends in onCreateDialog.
        Preference logoutBtn = findPreference("pref_logout_btn");

        String accountName = PreferenceUtils.getUsername();
        logoutBtn.setSummary(accountName);
        logoutBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_LOGOUT);
                return true;
            }
        });
    }

    /**
     * {@.inheritDoc}
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the preference key. Only the file selection entry reports the click as
        // handled by returning true; the other known keys open their activity or dialog and still
        // return false. An unknown key does nothing.
        boolean retValue = false;
        if (preference.getKey().equals("fileSelection")) {
            showBackupFileSelectionDialog();
            retValue = true;
        } else if (preference.getKey().equals("helpscreen")) {
            // The extra is set to false when the help screen is opened from settings.
            Intent i = new Intent(this, HelpScreen.class);
            i.putExtra("isStartActivity", false);
            startActivity(i);
        } else if (preference.getKey().equals("about")) {
            Intent about = new Intent(this, About.class);
            startActivity(about);
        } else if (preference.getKey().equals("open_source")) {
            Intent openSource = new Intent(this, OpenSourceActivity.class);
            startActivity(openSource);
        } else if (preference.getKey().equals("clearSearchCache")) {
            showDialogCleanSearchHistory();
        } else if (preference.getKey().equals("clearOfflineCache")) {
            showDialogCleanCache();
        } else if (preference.getKey().equals("backup_history")) {
            Intent backupHistory = new Intent(this, BackupHistoryActivity.class);
            startActivity(backupHistory);
        }
        return retValue;
    }

    /**
     * Opens the backup file selection dialog.
     */
    public void showBackupFileSelectionDialog() {
        // The callback copies the chosen paths into a new set and hands it to BackupJobsTask,
        // which replaces the backup upload jobs off the main thread. The dialog is set to backup
        // title mode and to multiple selection before it is created and shown.
        ExplorerDialog.ExplorerDialogCallback callback = new ExplorerDialog.ExplorerDialogCallback() {

            @Override
            public void onSelectionMade(Set<String> selectedItems) {
                Set<String> selected = new HashSet<String>();
                selected.addAll(selectedItems);
                BackupJobsTask filesTask = new BackupJobsTask();
                // The set is passed inside a one-element array; doInBackground reads only
                // params[0].
                filesTask.execute(new Set[] { selected });
            }

            @Override
            public void onInsufficientFreeSpace() {
            }
        };
        ExplorerDialog explorerDialog = new ExplorerDialog(this, callback);
        explorerDialog.setDialogTitleForBackup();
        explorerDialog.setMultiSelect(true);
        explorerDialog.createDialog().show();
    }

    /**
     * {@.inheritDoc}
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Dispatches on the key and returns true in every case, so the preference framework stores
        // each new value. Switch preferences cast newValue to Boolean, and list preferences use
        // its string form for summaries. After any branch the list view is invalidated so that
        // changed summaries and enabled states are redrawn.
        if (preference.getKey().equals("enableOfflineAvailable")) {
            findPreference("offAvailConnectionType").setEnabled(
                    (Boolean) newValue);
        } else if (preference.getKey().equals("backupEnable")) {
            // Toggling backup switches the same four entries that initPreferences set from the
            // stored value and updates the category hint. It arms or clears the backup alarm
            // before the dates view is rebuilt, so the view picks up the new next date.
            findPreference("fileSelection").setEnabled((Boolean) newValue);
            findPreference("backupPeriod").setEnabled((Boolean) newValue);
            findPreference("backupConnection").setEnabled((Boolean) newValue);
            findPreference("backupStart").setEnabled((Boolean) newValue);
            if ((Boolean) newValue) {
                findPreference("backupsettings").setSummary(R.string.settings_backup_title_hint_on);
                enableBackupAlarm();
            } else {
                findPreference("backupsettings").setSummary(R.string.settings_backup_title_hint_off);
                disableBackupAlarm();
            }
            updateBackupDatesView();
        } else if (preference.getKey().equals("backupConnection")) {
            preference.setSummary(newValue.toString());
        } else if (preference.getKey().equals("backupPeriod")
                && !newValue.equals(((ListPreference) preference).getValue())) {
            // the period that is already set, chosen again, changes nothing
            preference.setSummary(newValue.toString());

            // The old alarm is cancelled first. The next date is then shifted from the stored
            // value, saved, and used for a new alarm, so only the adjusted alarm remains.
            BackupReceiver.cancelBackupAlarm(this);
            Long oldNextUpdate = PreferenceUtils.getLong("nextbackupdate", -1L);
            Long nextUpdate;

            // Switching to daily shifts the pending backup by minus one week plus one day. With a
            // next date of T this gives T - 7d + 1d, as the old period was weekly.
            if (this.getString(R.string.settings_backup_period_daily).equals(newValue)) {
                // backup was weekly. subtract one week from old backup value, add one day again
                nextUpdate = oldNextUpdate - SmartDriveConstants.WEEK_IN_MS + SmartDriveConstants.DAY_IN_MS;
            } else {
                // backup was daily. subtract one day from old backup value, add one week again
                nextUpdate = oldNextUpdate - SmartDriveConstants.DAY_IN_MS + SmartDriveConstants.WEEK_IN_MS;
            }

            PreferenceUtils.saveLong("nextbackupdate", nextUpdate);

            BackupReceiver.createBackupAlarm(this, nextUpdate);

        } else if (preference.getKey().equals("offAvailConnectionType")) {
            String downloadDesc = getString(R.string.settings_offlineAvailable_connection_summary,
                    newValue);
            preference.setSummary(downloadDesc);
        } else if (preference.getKey().equals("cachesize")) {
            String usedSpaceString = SmartDriveUtils.getUsedSyncSpaceBySmartdriveAsString();
            String usedSpaceFullStirng = usedSpaceString + " " + getString(R.string.settings_used_local_storage);
            preference.setSummary(newValue + " MB\n(" + usedSpaceFullStirng + ")");

            SmartDriveUtils.wakeDownloadService(this.getApplicationContext());

        } else if (preference.getKey().equals("storage_strategy_dropdown")) {
            // Each recognised strategy is saved through PreferenceUtils and wakes the download
            // service. A value matching none of the three only changes the summary.
            if (newValue.equals(getString(R.string.settings_storage_strategy_dynamic))) {
                PreferenceUtils.switchStorageStrategyToDynamic();
                SmartDriveUtils.wakeDownloadService(this.getApplicationContext());
            } else if (newValue.equals(getString(R.string.settings_storage_strategy_manual))) {
                PreferenceUtils.switchStorageStrategyToManual();
                SmartDriveUtils.wakeDownloadService(this.getApplicationContext());
            } else if (newValue.equals(getString(R.string.settings_storage_strategy_autoincrease_title))) {
                PreferenceUtils.switchStorageStrategyToAutoIncrement();
                SmartDriveUtils.wakeDownloadService(this.getApplicationContext());
            }
            preference.setSummary(this.getString(R.string.settings_storage_strategy_summary, newValue));
        }

        getListView().invalidateViews();

        return true;
    }

    /**
     * SharedPreference change listener
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the last and next backup dates and ignores every other key. The listener
        // is registered in onResume and removed in onPause, so it never fires while the screen is
        // paused.
        if (key.equals("lastbackupdate")) {
            updateBackupDatesView();
            getListView().invalidateViews();
        } else if (key.equals("nextbackupdate")) {
            updateBackupDatesView();
            getListView().invalidateViews();
        }
    }

    /**
     * {@.inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver and the listener are registered on every resume and unregistered in
        // onPause.
        this.registerReceiver();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateBackupDatesView();
        updateFileSelectionSummary();
    }

    /**
     * {@.inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The dates view is rebuilt once more before the change listener is removed.
        updateBackupDatesView();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The receiver is registered while the screen is resumed, so this unregister is expected
        // to succeed.
        try {
            unregisterReceiver(updateValues);
        } catch (Exception e) {
        }
    }

    /**
     * Stores -1 as the next backup date to mark that nothing is pending; -1 is also the fallback
     * the period change reads when no date is stored. The alarm is then cancelled.
     */
    private void disableBackupAlarm() {
        PreferenceUtils.saveLong("nextbackupdate", -1L);
        BackupReceiver.cancelBackupAlarm(this);
    }

    /**
     * Scheduling the next run and writing its date are left to BackupUtils.
     */
    private void enableBackupAlarm() {
        BackupUtils.setNextBackupTimer(this);
    }

    /**
     * The count is written by BackupJobsTask after it rebuilds the job table. Unset (-1) and 0
     * both show the no-files text, 1 uses the singular string, and any other count, for example 3,
     * is formatted into the plural string.
     */
    private void updateFileSelectionSummary() {
        Preference fileSelection = findPreference("fileSelection");

        int files = PreferenceUtils.getInt("fileSelection", -1);
        if (files == -1 || files == 0) {
            fileSelection.setSummary(R.string.settings_backup_file_selection_desc_nofiles);
        } else {
            if (files == 1) {
                fileSelection.setSummary(this.getString(R.string.settings_backup_file_selection_desc_single, files));
            } else {
                fileSelection.setSummary(this.getString(R.string.settings_backup_file_selection_desc, files));
            }
        }

    }

    /**
     * Updates the backuptimes
     */
    private void updateBackupDatesView() {
        // The dates entry is not kept between calls. Any preference with key backupDatesPref is
        // removed from the backup category, and a fresh BackupTimePreference is appended, so the
        // dates shown are built anew each time. The category is not null-checked, so the
        // backupcategory key must exist in the XML.
        Preference backupDatesPreference = findPreference("backupDatesPref");
        PreferenceCategory targetCategory = (PreferenceCategory) findPreference("backupcategory");

        if (backupDatesPreference != null) {
            targetCategory.removePreference(backupDatesPreference);
        }
        targetCategory.addPreference(new BackupTimePreference(this));
    }

    /**
     * Class LogoutTask for logging out. This class erases all local saved data for the user. This task will run in background
     * to perform the logout-process on the rest-partner and delete all user specific folders. After
     * the logout was performed, the {@link PreferencesActivity} will be finished.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {

        /**
         * {@.inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * {@.inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The background steps run in a fixed order. Every service operation is cancelled and
            // both sync threads are stopped before the remote file rows, the job rows and the
            // thumbnail folder are deleted.
            Intent intent1 = new Intent(PreferencesActivity.this, DownloadUploadService.class);
            intent1.putExtra("DownloadUploadService.Operation", Operation.CANCEL_ALL.getType());
            startService(intent1);

            SmartDriveUtils.stopDownSyncThread();
            SmartDriveUtils.stopUpSyncThread();

            // delete files from content provider
            getContentResolver().delete(RemoteFileContentProvider.URI_ENTRIES, null, null);
            getContentResolver().delete(JobContentProvider.URI_JOBS, null, null);

            // remove thumnail cache from external storage
            if (SmartDriveUtils.hasStorage(true)) {
                File thumbCache = new File(SmartDriveUtils.getUserSpecificThumbFolder());
                SmartDriveUtils.deleteDir(thumbCache);
            }

            try {
                // A failed server logout is only logged at debug level, and the local wipe below
                // goes on either way.
                new JsonAccessStrategy().logout();
            } catch (SmartDriveException e) {
                Log.d(LOGTAG, "cannot logout from server: " + e.getMessage(), e);
            }

            // Gets Username
            String username = PreferencesActivity.this.getPreferenceManager()
                    .getSharedPreferences().getString("username", "");

            // Gets Appfeedback
            int appFeedback = PreferencesActivity.this
                    .getPreferenceManager().getSharedPreferences()
                    .getInt("OPENCOUNT", 0);

            // The username and open count are read above because clear removes every key in these
            // shared preferences. After the first commit the version code is saved again. The kept
            // values are then written back, with the first start flag off and terms marked
            // accepted, and committed together.
            SharedPreferences.Editor editor = PreferencesActivity.this
                    .getPreferenceManager().getSharedPreferences().edit();
            editor.clear();
            editor.commit();

            PreferenceUtils.setLastAppVersionCode(SmartDriveUtils
                    .getVersionCode(PreferencesActivity.this.getApplicationContext()));

            // save opened app count
            editor.putInt("OPENCOUNT", appFeedback);

            // no first start
            editor.putBoolean("firststart", false);
            // no show terms
            editor.putBoolean("terms_accepted", true);

            // use defaults above and set username
            editor.putString("username", username);

            editor.commit();

            // cancel backup alarm
            BackupReceiver.cancelBackupAlarm(PreferencesActivity.this);

            return null;

        }

        /**
         * {@.inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the wipe. It opens the login activity, sets result
            // code 41 for the caller and finishes this screen.
            super.onPostExecute(result);

            // start login activity
            Intent intent = new Intent(PreferencesActivity.this, SmartDriveLogin.class);
            PreferencesActivity.this.startActivity(intent);

            // destroy the smartdrive activity
            PreferencesActivity.this.setResult(41);
            PreferencesActivity.this.finish();
        }

    }

    /**
     * Class BackupJobsTask for filling backupTasks.
     */
    private class BackupJobsTask extends AsyncTask<Set<String>, Void, Void> {
        /**
         * Shown from onPreExecute until onPostExecute cancels it. It is cancelable, so the user
         * can dismiss it while the jobs are still being written.
         */
        private ProgressDialog pd;

        /**
         * {@.inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PreferencesActivity context = PreferencesActivity.this;
            this.pd = new ProgressDialog(context);
            this.pd.setMessage(context.getString(R.string.file_selection_dialog_prepare));
            this.pd.setProgressStyle(android.R.style.Widget_ProgressBar);
            this.pd.setCancelable(true);
            this.pd.show();
        }

        /**
         * {@.inheritDoc}
         */
        @Override
        protected Void doInBackground(Set<String>... params) {
            // remove all uploadJobs from BackupFolder
            JobManager.removeJobsForOperation(Operation.UPLOAD_BACKUP);

            // The old backup upload jobs are removed first, so afterwards the backup jobs come
            // only from this selection. The loop adds one queued upload job per path, stamped with
            // the current time and named after the file. An empty selection leaves no backup jobs.
            for (String path : params[0]) {
                // add new jobs to job table in db
                Job job = new Job();
                job.setOperation(Operation.UPLOAD_BACKUP.getType());
                job.setStatus(JobState.QUEUED.getType());
                job.setDateTime(System.currentTimeMillis());
                job.setSource(path);
                job.setName(SmartDriveUtils.getFileName(path));
                JobManager.addJob(job);
            }

            // The stored count is read back from the job table rather than taken from the size of
            // the selection.
            PreferenceUtils.saveInt("fileSelection", JobManager
                    .getJobListForOperation(Operation.UPLOAD_BACKUP).size());

            return null;
        }

        /**
         * {@.inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.pd != null) {
                this.pd.cancel();
            }

            // The broadcast reaches updateValues only while the activity is resumed; if it arrives
            // while paused, the next onResume still refreshes the summary.
            sendPreferencesUpdateBroadcast();
        }
    }

    /**
     * Sends a broadcast intent to update the preferences view.
     */
    private void sendPreferencesUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_PREFERENCES);
        sendBroadcast(intent);
    }

    /**
     * Receiver for the preferences update action. It only re-reads the stored file count into the
     * file selection summary.
     */
    private final BroadcastReceiver updateValues = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateFileSelectionSummary();
        }
    };

    /**
     * {@.inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // For DIALOG_LOGOUT the alert is built and shown inside showLogOutDialog, so this method
        // returns null for that id. Every other id goes to the superclass.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOGOUT:
                showLogOutDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Show a dialog which asks the user for logout
     */
    public void showLogOutDialog() {
        // Yes clears the application clipboard and moves on to the synced data question; No only
        // cancels. Tapping outside does not close the dialog. If showing fails, for example
        // because the context cannot be used, the error is logged instead of thrown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_log_out_title)
                .setMessage(R.string.dialog_log_out_msg)
                .setIcon(android.R.drawable.ic_lock_power_off);

        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                SmartDriveApplication sda = SmartDriveUtils.getSmartDriveApplication(
                        PreferencesActivity.this);
                sda.getClipboard().clear();

                PreferencesActivity.this.showDeleteSyncDataDialog();

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.setNegativeButton(R.string.common_button_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);

        try {
            dialog.show();
        } catch (Exception e) {
            Log.e(LOGTAG, "error when showing a dialog: context is not usable");
        }
    }

    /**
     * Yes deletes the cached files of the current user and then refreshes the used-space summary,
     * so the entry shows the figure after deletion. No only cancels, and tapping outside does not
     * close the dialog.
     */
    private void showDialogCleanCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_clean_cache_title)
                .setMessage(R.string.dialog_clean_cache_msg)
                .setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmartDriveUtils.deleteCachedFilesForCurrentUser();
                updateUsedLocalStorageSummery();
                Toast.makeText(getApplicationContext(), R.string.toast_offlinecache_cleared_msg,
                        Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showDialogCleanSearchHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_clean_search_title)
                .setMessage(R.string.dialog_clean_search_msg)
                .setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The suggestions helper is opened with the search provider authority and mode 1,
                // the queries-only mode, and clearHistory removes every saved recent query.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getApplicationContext(),
                        "de.sydevia.smartdrive.SearchSuggestionProvider", 1);
                suggestions.clearHistory();
                Toast.makeText(getApplicationContext(), R.string.search_history_cleared_msg,
                        Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Show a dialog which ask for deletion of local saved files and folders
     */
    private void showDeleteSyncDataDialog() {
        // Without a user sync folder there is nothing to ask about, so logout starts at once.
        // Otherwise both answers start LogoutTask, and only Yes also deletes the sync, thumbnail
        // and temp folders.
        File file = new File(SmartDriveUtils.getUserSpecificSyncFolder());
        if (!file.exists()) {
            new PreferencesActivity.LogoutTask().execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_delete_synced_data_title)
                    .setMessage(R.string.dialog_delete_synced_data_msg)
                    .setIcon(android.R.drawable.ic_lock_power_off);

            builder.setPositiveButton(R.string.common_button_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new PreferencesActivity.LogoutTask().execute();

                            File smartdriveFolder = new File(SmartDriveUtils
                                    .getUserSpecificSyncFolder());
                            File thumbcache = new File(SmartDriveUtils
                                    .getUserSpecificThumbFolder());
                            File tempFolder = new File(
                                    SmartDriveUtils.getUserSpecificTempFolder());

                            // The && chain stops at the first folder that fails to delete and
                            // leaves the later ones in place. The toast appears only when all
                            // three deletions succeed.
                            boolean folderDeleted = SmartDriveUtils.deleteDir(smartdriveFolder)
                                    && SmartDriveUtils.deleteDir(thumbcache)
                                    && SmartDriveUtils.deleteDir(tempFolder);

                            if (folderDeleted) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        PreferencesActivity.this.getResources().getString(
                                                R.string.toast_delete_sync_data),
                                        Toast.LENGTH_LONG).show();
                            }

                            dialog.dismiss();

                        }
                    });

            AlertDialog dialog = builder.setNegativeButton(R.string.common_button_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            new PreferencesActivity.LogoutTask()
                                    .execute();
                            dialog.cancel();
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * Show a dialog which warns the user, that the battery level is too low
     */
    private void showDialogBatteryTooLow() {
        // Both buttons only close the dialog; the answer is not passed back to onClickStartBackup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_battery_too_low_title)
                .setMessage(R.string.dialog_battery_too_low_msg)
                .setIcon(R.drawable.ic_error);

        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        AlertDialog dialog = builder.setNegativeButton(R.string.common_button_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Shows an informational restart dialog with a single OK button that dismisses it.
     */
    public void showRestartDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_restart_device_title)
                .setMessage(R.string.dialog_restart_device_msg)
                .setIcon(R.drawable.ic_error);

        AlertDialog dialog = builder.setPositiveButton(R.string.common_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

}
