/*
 * Reads and writes the app's default SharedPreferences, fetching the preferences object from the
 * application context on every call instead of caching it. The typed getters and savers come
 * first, and every named accessor below builds on them with a fixed key and default. Savers call
 * commit, so each write is persisted synchronously before the call returns. Login credentials pass
 * through CryptoUtils encryption on the way in and decryption on the way out. Storage-strategy
 * switches also reset the free-space warning, and the sync-schedule setters write next-run
 * timestamps and then start the up- and down-sync threads through SmartDriveUtils.
 */
package de.sydevia.smartdrive.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.data.json.LoginServiceConfig;
import de.sydevia.smartdrive.task.asynctask.LoginTask;

/**
 * Holds only static members and key names; all state lives in SharedPreferences, so a value
 * written here is seen by any code that reads the same key.
 */
public final class PreferenceUtils {

    private static final String LOGTAG = "PreferenceUtils";
    public final static Long LAST_BACKUP_TIME_FAILED_CODE = (long) -2;
    public final static int FEEDBACK_DISABLE = -1;
    public final static String PREFS_SELECTION_MODE = "selectionmode";
    public final static boolean PREFS_SELECTION_MODE_DEF_VALUE = true;
    public final static String PREFS_SORT_ORDER = "sortorder";
    public final static String PREFS_SHOWHIDDEN = "showhiddenfiles";
    public final static String PREFS_CACHESIZE = "cachesize";
    /**
     * Kept as text, so it pairs with getString rather than getInt as the default for
     * PREFS_CACHESIZE.
     */
    public final static String PREFS_DEFAULT_CACHE_SIZE = "100";
    public static final String PREFS_UASURL = "uasUrl";
    public static final String PREFS_USER = "username";
    public static final String PREFS_PASSWD = "password";
    public static final String PREFS_SERVICE_ID = "storage";
    public final static String PREF_NEXT_DOWNSYNC = "nextdownsync";
    public final static String PREF_NEXT_UPSYNC = "nextupsync";
    public static final String SORTORDER_NAME = "name";
    public static final String SORTORDER_DATE = "date";
    public static final String SORTORDER_SIZE = "size";
    public static final String STORAGE_DOMAIN = "storageDomain";
    public final static String PREFS_LAST_LOCAL_PATH = "last_local";
    public final static String PREFS_LAST_REMOTE_PATH = "last_remote";
    public final static String PREF_LAST_APP_VERSIONCODE = "LASTVERSION";

    public final static String SHOULD_HELP_START = "firststart";
    public final static String PREFS_CLEAR_SEARCH_CACHE = "clearSearchCache";
    public final static String PREFS_CLEAR_OFFLINE_CACHE = "clearOfflineCache";
    public final static String PREFS_BACKUP = "backupEnable";
    public final static String PREFS_BACKUP_RETRY = "backup_retry";
    public final static int PREFS_BACKUP_RETRY_DEF = -1;
    public final static String PREFS_BACKUP_HISTORY = "backup_history";
    public final static String PREFS_BACKUP_SETTINGS = "backupsettings";
    public final static String PREFS_BACKUP_PERIOD = "backupPeriod";
    public final static String PREFS_BACKUP_CONNECTION_TYPE = "backupConnection";
    public final static String PREFS_BACKUP_FILE_SELECTION = "fileSelection";
    public final static String LAST_BACKUP_TIME = "lastbackupdate";
    public final static String NEXT_BACKUP_TIME = "nextbackupdate";
    public final static String PREFS_HIDE_OFFLINE_AVAILABLE_DIALOG = "offlineAvailableHint";
    public static final boolean PREFS_HIDE_OFFLINE_AVAILABLE_DIALOG_DEFAULT = false;
    public final static String PREFS_OFFLINE_DIALOG_ERRORS = "offlineErrorDialog";
    public static final boolean PREFS_OFFLINE_DIALOG_ERRORS_DEFAULT = false;
    public final static String PREFS_STOP_BACKUP_JOBS = "stopBackupJobs";
    public static final String PREFS_OPERATION_IN_PROGRESS = "OPERATION_IN_PROGRESS";
    public static final String PREFS_OFF_AVAILABLE_CONTENT = "enableOfflineAvailable";
    public final static String PREFS_SYNC_TIMER = "synctimer";
    public final static String PREFS_ACRA = "acra";
    public final static String PREFS_ABOUT = "about";
    public final static String PREFS_OPEN_SOURCE = "open_source";
    public final static String OPENCOUNT = "OPENCOUNT";
    public final static String PREFS_VERSION = "pref_version";

    public final static String PREFS_OFF_AVAILABLE_CONNECTION_TYPE = "offAvailConnectionType";

    public final static String PREFS_SCREEN_WENT_ON = "screen_went_on";
    public final static String PREFS_SCREEN_WENT_OFF = "screen_went_off";

    public static final String PREFS_STORAGE_STRATEGY = "storage_strategy";
    public static final String PREFS_STORAGE_STRATEGY_DROPDOWN = "storage_strategy_dropdown";
    public static final String PREFS_STORAGE_STRATEGY_MANUAL = "manual";
    public static final String PREFS_STORAGE_STRATEGY_AUTO_INCREASE = "auto_increase";
    public static final String PREFS_STORAGE_STRATEGY_DYNAMIC = "dynamic";
    public static final String CONVERT_TO_SYNC_DIALOG_SHOWN = "covertInSyncDialogShown";

    public static final String SYNC_FILES_ON_OPEN = "pref_sync_on_open";
    public static final String SYNC_FILES_ON_OPEN_CONFIRMED = "syncFilesOnOpenConfirmed";

    /**
     * Private, so it is read and written only through getLastUpsync and setLastUpsync.
     */
    private static final String PREFS_LAST_UPSYNC = "pref_last_upsync";


    public static final String STORAGE_STRATEGY_CHOSEN = "storage_strategy_chosen";

    public static final String ACRA_DIALOG_SHOWN = "acraDialogShown";

    private final static int SYNC_TIMEOUT_FAST_IN_MIN = 1;
    /**
     * 1000 * 60 * 1 = 60,000 ms.
     */
    private final static long SYNC_TIMEOUT_FAST_IN_MS = 1000 * 60 * SYNC_TIMEOUT_FAST_IN_MIN;
    private final static int SYNC_TIMEOUT_SLOW_IN_MIN = 60 * 12;
    /**
     * 1000 * 60 * 720 = 43,200,000 ms (12 hours); this is evaluated in int arithmetic and still
     * fits well below Integer.MAX_VALUE before widening to long.
     */
    private final static long SYNC_TIMEOUT_SLOW_IN_MS = 1000 * 60 * SYNC_TIMEOUT_SLOW_IN_MIN;

    public static final String PREFS_TERMS_ACCEPTED = "terms_accepted";

    /**
     * Returns the stored value, or defaultValue when the key is absent; SharedPreferences throws
     * ClassCastException if the key holds a non-String value.
     */
    public static String getString(String fieldname, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        String value = prefs.getString(fieldname, defaultValue);
        return value;
    }

    public static boolean getBoolean(String fieldname, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        boolean b = prefs.getBoolean(fieldname, defaultValue);
        return b;
    }

    /**
     * commit writes to disk synchronously and blocks the caller until it finishes; its boolean
     * result is ignored, so a failed write goes unreported.
     */
    public static void saveBoolean(String fieldname, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(fieldname, value);
        editor.commit();
    }

    public static void saveString(String fieldname, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(fieldname, value);
        editor.commit();
    }

    /**
     * defaultValue is unboxed when passed to SharedPreferences.getLong, so it must not be null.
     */
    public static long getLong(String fieldname, Long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        Long value = prefs.getLong(fieldname, defaultValue);
        return value;
    }

    public static void saveLong(String fieldname, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(fieldname, value);
        editor.commit();
    }

    /**
     * The default is unboxed for SharedPreferences.getInt and the primitive result is boxed again,
     * so a null default throws rather than being returned.
     */
    public static Integer getInt(String fieldname, Integer defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        Integer value = prefs.getInt(fieldname, defaultValue);
        return value;
    }

    public static void saveInt(String fieldname, Integer value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fieldname, value);
        editor.commit();
    }

    /**
     * Reads the encrypted username written by storeLogin and returns it as plain text; a missing
     * key yields "" without touching CryptoUtils.
     */
    public static String getUsername() {
        CryptoUtils crypto = new CryptoUtils();
        String value = PreferenceUtils.getString(PreferenceUtils.PREFS_USER, "");

        if (value == null) {
            value = "";
        } else {
            // The length check skips decryption for the empty default, so after clearLogin or
            // before any login the result is "". The trim afterwards removes surrounding
            // whitespace from the decrypted text.
            if (value.length() > 0)
                value = crypto.decrypt(value);
            value = value.trim();
        }

        return value;
    }

    /**
     * Give the decrypted pwd back
     */
    public static String getPwd() {
        // Same read, decrypt and trim path as getUsername, applied to the password key.
        CryptoUtils crypto = new CryptoUtils();
        String value = PreferenceUtils.getString(PreferenceUtils.PREFS_PASSWD, "");
        if (value == null) {
            value = "";
        } else {
            if (value.length() > 0)
                value = crypto.decrypt(value);
            value = value.trim();
        }
        return value;
    }

    /**
     * Puts all four login keys into one editor and commits them together, so service id, login URL
     * and credentials are persisted in the same write. Only username and password are encrypted;
     * the service id and URL are stored as given. getUsername and getPwd reverse the encryption.
     */
    public static void storeLogin(LoginServiceConfig storage, LoginTask.SmartCredentials credentials) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        CryptoUtils crypto = new CryptoUtils();

        editor.putString(PREFS_SERVICE_ID, storage.getServiceId());

        editor.putString(PREFS_UASURL, storage.getLoginServiceUrl());

        editor.putString(PREFS_USER, crypto.encrypt(credentials.getUsername()));

        editor.putString(PREFS_PASSWD, crypto.encrypt(credentials.getPassword()));

        editor.commit();
    }

    /**
     * Removes exactly the keys storeLogin writes, in a single commit; afterwards getUsername and
     * getPwd return "".
     */
    public static void clearLogin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PREFS_SERVICE_ID);
        editor.remove(PREFS_UASURL);
        editor.remove(PREFS_USER);
        editor.remove(PREFS_PASSWD);

        editor.commit();
    }


    /**
     * Applies the same CryptoUtils encryption that storeLogin uses for the username but stores
     * nothing; the result is only returned.
     */
    public static String getEncryptedUsername(String user) {
        CryptoUtils crypto = new CryptoUtils();
        String crypted = crypto.encrypt(user);
        return crypted;
    }

    /**
     * Password counterpart of getEncryptedUsername; nothing is written.
     */
    public static String getEncryptedPassword(String pwd) {
        CryptoUtils crypto = new CryptoUtils();
        String crypted = crypto.encrypt(pwd);
        return crypted;
    }


    /**
     * Writes the literal key "acra.enable", not PREFS_ACRA, so the two keys hold separate values.
     */
    public static void enableAcra(boolean enabled) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmartDriveApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("acra.enable", enabled);
        editor.commit();

    }

    /**
     * Each strategy switch stores its mode string and then clears FreeSpaceWarning, so a warning
     * raised under the old strategy does not carry over to the new one.
     */
    public static void switchStorageStrategyToAutoIncrement() {
        Log.d(LOGTAG, "Storage strategy: switching to auto increment");
        saveString(PREFS_STORAGE_STRATEGY, PREFS_STORAGE_STRATEGY_AUTO_INCREASE);
        lowerLowFreeSpaceFlag();
    }

    public static void switchStorageStrategyToManual() {
        Log.d(LOGTAG, "Storage strategy: switching to manual");
        saveString(PREFS_STORAGE_STRATEGY, PREFS_STORAGE_STRATEGY_MANUAL);
        lowerLowFreeSpaceFlag();
    }

    public static void switchStorageStrategyToDynamic() {
        Log.d(LOGTAG, "Storage strategy: switching to dynamic");
        saveString(PREFS_STORAGE_STRATEGY, PREFS_STORAGE_STRATEGY_DYNAMIC);
        lowerLowFreeSpaceFlag();
    }

    /**
     * The default is the manual value, so when nothing is stored this returns true and the
     * auto-increase and dynamic checks return false. A stored value matching none of the three
     * modes makes all three checks false.
     */
    public static boolean isStorageStrategyManual() {
        return PreferenceUtils.getString(PREFS_STORAGE_STRATEGY, PreferenceUtils.PREFS_STORAGE_STRATEGY_MANUAL).equals(PreferenceUtils.PREFS_STORAGE_STRATEGY_MANUAL);
    }

    public static boolean isStorageStrategyAutoIncrease() {
        return PreferenceUtils.getString(PREFS_STORAGE_STRATEGY, PreferenceUtils.PREFS_STORAGE_STRATEGY_MANUAL).equals(PreferenceUtils.PREFS_STORAGE_STRATEGY_AUTO_INCREASE);
    }

    public static boolean isStorageStrategyDynamic() {
        return PreferenceUtils.getString(PREFS_STORAGE_STRATEGY, PreferenceUtils.PREFS_STORAGE_STRATEGY_MANUAL).equals(PreferenceUtils.PREFS_STORAGE_STRATEGY_DYNAMIC);
    }

    /**
     * The "FreeSpaceWarning" key is shared with raiseLowFreeSpaceFlag and lowerLowFreeSpaceFlag,
     * and it reads false until something raises it.
     */
    public static boolean isLowFreeSpace() {
        return PreferenceUtils.getBoolean("FreeSpaceWarning", false);
    }

    /**
     * Negates the stored hide flag; with the default false, the hint counts as shown until
     * PREFS_HIDE_OFFLINE_AVAILABLE_DIALOG is set to true.
     */
    public static boolean isShowOfflineAvailHintDialog() {
        return !PreferenceUtils.getBoolean(PREFS_HIDE_OFFLINE_AVAILABLE_DIALOG, PREFS_HIDE_OFFLINE_AVAILABLE_DIALOG_DEFAULT);
    }

    public static void raiseLowFreeSpaceFlag() {
        PreferenceUtils.saveBoolean("FreeSpaceWarning", true);
    }

    /**
     * Private, so the flag is cleared from outside only by the three strategy switches.
     */
    private static void lowerLowFreeSpaceFlag() {
        PreferenceUtils.saveBoolean("FreeSpaceWarning", false);
    }

    /**
     * Each default folder is kept under its own literal key, and its getter returns "" until a
     * name has been saved.
     */
    public static void setDefaultDocumentsFolder(String name) {
        PreferenceUtils.saveString("def_folder_docs", name);
    }

    public static String getDefaultDocumentsFolder() {
        return PreferenceUtils.getString("def_folder_docs", "");
    }

    public static void setDefaultPictureFolder(String name) {
        PreferenceUtils.saveString("def_folder_pictures", name);
    }

    public static String getDefaultPictureFolder() {
        return PreferenceUtils.getString("def_folder_pictures", "");
    }

    public static void setDefaultMusicFolder(String name) {
        PreferenceUtils.saveString("def_folder_mus", name);
    }

    public static String getDefaultMusicFolder() {
        return PreferenceUtils.getString("def_folder_mus", "");
    }

    public static void setDefaultVideoFolder(String name) {
        PreferenceUtils.saveString("def_folder_vid", name);
    }

    public static String getDefaultVideoFolder() {
        return PreferenceUtils.getString("def_folder_vid", "");
    }

    public static void setDefaultTrashFolder(String name) {
        PreferenceUtils.saveString("def_folder_trash", name);
    }

    public static String getDefaultTrashFolder() {
        return PreferenceUtils.getString("def_folder_trash", "");
    }

    public static boolean isSyncOnOpenConfirmed() {
        return getBoolean(PreferenceUtils.SYNC_FILES_ON_OPEN_CONFIRMED, false);
    }

    public static void setSyncOnOpenConfirmed(boolean value) {
        saveBoolean(PreferenceUtils.SYNC_FILES_ON_OPEN_CONFIRMED, value);
    }

    public static boolean isSyncOnOpen() {
        return getBoolean(PreferenceUtils.SYNC_FILES_ON_OPEN, false);
    }


    public static void setSyncOnOpen(boolean value) {
        saveBoolean(PreferenceUtils.SYNC_FILES_ON_OPEN, value);
    }

    public static void setRemoteRootEtag(String value) {
        saveString("remoteRootEtag", value);
    }

    public static String getRemoteRootEtag() {
        return getString("remoteRootEtag", "");
    }

    /**
     * Throws IllegalArgumentException for null before anything is written; an empty string is
     * accepted and stored, and it then reads back the same as the unset default.
     */
    public static void setUserInfoMountFolder(String mountFolder) {
        if (mountFolder != null) {
            saveString("userinfo_mountfolder", mountFolder);
        } else {
            throw new IllegalArgumentException("Mountfolder must be not null!");
        }
    }

    public static String getUserInfoMountFolder() {
        return getString("userinfo_mountfolder", "");
    }

    /**
     * Falls back to "WLAN" when PREFS_OFF_AVAILABLE_CONNECTION_TYPE was never saved.
     */
    public static String getConnectionType() {
        return getString(PreferenceUtils.PREFS_OFF_AVAILABLE_CONNECTION_TYPE, "WLAN");
    }

    /**
     * Returns 0 when unset, which is also the value setUpSyncTimeoutToZero writes.
     */
    public static long getNextUpSync() {
        return getLong(PREF_NEXT_UPSYNC, 0L);
    }

    public static void setNextUpSync(long timestamp) {
        saveLong(PREF_NEXT_UPSYNC, timestamp);
    }

    /**
     * Returns 0 when unset, which is also the value setDownSyncTimeoutToZero writes.
     */
    public static long getNextDownSync() {
        return getLong(PREF_NEXT_DOWNSYNC, 0L);
    }

    public static void setNextDownSync(long timestamp) {
        saveLong(PREF_NEXT_DOWNSYNC, timestamp);
    }

    /**
     * Returns 0 until a version code has been saved, for example on the first run after install.
     */
    public static int getLastAppVersionCode() {
        return getInt(PREF_LAST_APP_VERSIONCODE, 0);
    }

    public static void setLastAppVersionCode(int versioncode) {
        saveInt(PREF_LAST_APP_VERSIONCODE, versioncode);
    }

    /**
     * Returns the slow interval (43,200,000 ms) when no timeout has been saved.
     */
    public static long getSyncTimeout() {
        return getLong(PreferenceUtils.PREFS_SYNC_TIMER, SYNC_TIMEOUT_SLOW_IN_MS);
    }

    public static void setSyncTimeout(long inMillis) {
        saveLong(PREFS_SYNC_TIMER, inMillis);
    }

    public static long getScreenWentOn() {
        return getLong(PreferenceUtils.PREFS_SCREEN_WENT_ON, 0L);
    }

    public static void setScreenWentOn(long inMillis) {
        saveLong(PREFS_SCREEN_WENT_ON, inMillis);
    }


    public static long getScreenWentOff() {
        return getLong(PreferenceUtils.PREFS_SCREEN_WENT_OFF, 0L);
    }

    public static void setScreenWentOff(long inMillis) {
        saveLong(PREFS_SCREEN_WENT_OFF, inMillis);
    }

    /**
     * The zero timestamp is committed before the thread is started, so it is already on disk when
     * the thread runs.
     */
    public static void setUpSyncTimeoutToZero() {
        setNextUpSync(0);
        SmartDriveUtils.startUpSyncThread();
    }

    /**
     * Down-sync counterpart of setUpSyncTimeoutToZero, with the same write-then-start order.
     */
    public static void setDownSyncTimeoutToZero() {
        setNextDownSync(0);
        SmartDriveUtils.startDownSyncThread();
    }

    /**
     * Starts both threads, down-sync first, and leaves the stored timeout and next-sync timestamps
     * unchanged.
     */
    public static void setSyncNow() {
        Log.i(LOGTAG, "setting sync to zero (starting now if possible)");
        SmartDriveUtils.startDownSyncThread();
        SmartDriveUtils.startUpSyncThread();
    }

    /**
     * Commits 60,000 ms as the timeout and then reads it back through getSyncTimeout to schedule
     * the next runs. Up-sync is set to now + timeout and down-sync 10 s later. For example, with
     * now = 1,000,000 the stored values are 1,060,000 and 1,070,000. currentTimeMillis is read
     * twice, so the gap can be slightly over 10,000 ms. Both threads start only after the
     * timestamps are committed.
     */
    public static void setSyncTimeoutToFast() {
        Log.i(LOGTAG, "setting sync to fast mode");
        PreferenceUtils.setSyncTimeout(SYNC_TIMEOUT_FAST_IN_MS);
        PreferenceUtils.setNextUpSync(System.currentTimeMillis() + (getSyncTimeout()));
        PreferenceUtils.setNextDownSync(System.currentTimeMillis() + (getSyncTimeout()) + 10000L);
        SmartDriveUtils.startDownSyncThread();
        SmartDriveUtils.startUpSyncThread();
    }

    /**
     * Same sequence as setSyncTimeoutToFast with the 43,200,000 ms interval and a 30 s down-sync
     * offset. With now = 1,000,000, up-sync becomes 44,200,000 and down-sync 44,230,000.
     */
    public static void setSyncTimeoutToSlow() {
        Log.i(LOGTAG, "setting sync to slow mode");
        PreferenceUtils.setSyncTimeout(SYNC_TIMEOUT_SLOW_IN_MS);
        PreferenceUtils.setNextUpSync(System.currentTimeMillis() + (getSyncTimeout()));
        PreferenceUtils.setNextDownSync(System.currentTimeMillis() + (getSyncTimeout()) + 30000L);
        SmartDriveUtils.startDownSyncThread();
        SmartDriveUtils.startUpSyncThread();
    }

    /**
     * Returns 0 until setLastUpsync has stored a time.
     */
    public static long getLastUpsync() {
        return getLong(PREFS_LAST_UPSYNC, 0L);
    }

    public static void setLastUpsync(long inMillis) {
        saveLong(PREFS_LAST_UPSYNC, inMillis);
    }
}
