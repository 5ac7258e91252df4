/*
 * Turns failed file commands, interrupted work and low free space into Android status-bar
 * notifications, and also reports command failures to the rest of the app by broadcast.
 * handleSmartDriveException broadcasts the command and error type first, then builds a
 * notification whose title comes from getErrorHeadline and whose text comes from getErrorMessage.
 * Each kind of notification has its own fixed id, so showing a kind again replaces the earlier one
 * and cancel removes it by that id. Methods without a Context parameter read the application
 * context from SmartDriveApplication.
 */
package de.sydevia.smartdrive.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.activity.SmartDriveLogin;
import de.sydevia.smartdrive.business.FileCommand.CommandType;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.SmartDriveException.ErrorType;

public final class SmartDriveNotificationManager {
    private SmartDriveNotificationManager() {
    }

    /**
     * Each kind of notification gets its own id, because notify with an id already shown replaces
     * that notification and cancel needs the same id to remove it.
     */
    private static final int LOWFREESPACE_BACKUP_NOTIFICATION_ID = 998844;
    private static final int LOWFREESPACE_ON_STORAGE_NOTIFICATION_ID = 998855;
    private static final int LOWFREESPACE_NOTIFICATION_ID = 998866;
    private static final int INTERRUPTED_NOTIFICATION_ID = 998877;
    /**
     * Shared by every exception notification, so a newer command error replaces the one still
     * shown instead of stacking beside it.
     */
    private static final int SMARTDRIVE_NOTIFICATION = 1;

    private static final String LOGTAG = SmartDriveNotificationManager.class.getSimpleName();

    /**
     * The broadcast goes out before the notification, so listeners inside the app hear of every
     * error, even DATA_RELOAD, which gets no notification.
     */
    public static void handleSmartDriveException(CommandType cmdType, SmartDriveException exception) {
        final Context ctxt = SmartDriveApplication.getContext();

        final Intent i = createBroadcastIntent(cmdType, exception);
        ctxt.sendBroadcast(i);

        handleSmartDriveExceptionBackground(cmdType, exception);
    }

    /**
     * Receivers must read the extras under the exact keys cmdType and errorType; both enums travel
     * as Serializable extras.
     */
    private static Intent createBroadcastIntent(CommandType cmdType, SmartDriveException exception) {
        final Intent i = new Intent("de.sydevia.smartdrive.remoteexception");
        i.putExtra("cmdType", cmdType);
        i.putExtra("errorType", exception.getType());
        return i;
    }

    private static void handleSmartDriveExceptionBackground(CommandType cmdType, SmartDriveException exception) {
        final Context context = SmartDriveApplication.getContext();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = new Notification();
        // FLAG_AUTO_CANCEL makes the notification leave the status bar once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.icon;

        final String headline = getErrorHeadline(cmdType);
        // By default a tap opens the main SmartDrive activity.
        Intent notificationIntent = new Intent(context, de.sydevia.smartdrive.activity.SmartDrive.class);

        // For rejected credentials the tap leads to the login screen instead, and the stored
        // username and password are overwritten with empty strings so the next login starts blank.
        if (ErrorType.BAD_CREDENTIALS.equals(exception.getType())) {
            notificationIntent = new Intent(context, SmartDriveLogin.class);

            PreferenceUtils.saveString("username", "");
            PreferenceUtils.saveString("password", "");
        }

        notification.when = System.currentTimeMillis();

        // The body text describes the error type, while the headline names the command that
        // failed.
        final String ticker = getErrorMessage(exception.getType());
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, headline, ticker, contentIntent);

        // DATA_RELOAD is still broadcast but never posted, so a list reload does not show up in
        // the status bar.
        if (exception.getType() != ErrorType.DATA_RELOAD) {
            notificationManager.notify(SMARTDRIVE_NOTIFICATION, notification);
        }
    }


    /**
     * Maps an error type to a localized message resource. Most server and parsing errors share one
     * generic message; connection errors, sync problems (DATA_INCONSISTENT, HTTP_NOT_FOUND,
     * HTTP_CONFLICT), roaming, full remote storage, reload and bad login have their own texts.
     * Example: HTTP_CONFLICT gives sync_error_msg. A null error throws NullPointerException at the
     * switch.
     */
    public static String getErrorMessage(final ErrorType error) {
        final Context ctxt = SmartDriveApplication.getContext();
        final Resources res = ctxt.getResources();

        final String ret;

        switch (error) {
            case SECURITY: ret = res.getString(R.string.common_error_http_msg); break;
            case JSON_EXCEPTION: ret = res.getString(R.string.common_error_http_msg); break;
            case COMMAND_FAILED_EXCEPTION: ret = res.getString(R.string.common_error_http_msg); break;
            case HTTP_CONNECTION_ERROR: ret = res.getString(R.string.connection_error_http); break;
            case HTTP_SERVER_ERROR: ret = res.getString(R.string.common_error_http_msg); break;
            case HTTP_FORBIDDEN: ret = res.getString(R.string.common_error_http_msg); break;
            case HTTP_NOT_ALLOWED: ret = res.getString(R.string.common_error_http_msg); break;
            case HTTP_BAD_GATEWAY: ret = res.getString(R.string.common_error_http_msg); break;
            case DATA_INCONSISTENT: ret = res.getString(R.string.sync_error_msg); break;
            case HTTP_NOT_FOUND: ret = res.getString(R.string.sync_error_msg); break;
            case HTTP_CONFLICT: ret = res.getString(R.string.sync_error_msg); break;
            case ROAMING_NOT_ALLOWED: ret = res.getString(R.string.roaming_error_msg); break;
            case HTTP_INSUFFICIENTSTORAGE: ret = res.getString(R.string.dialog_insufficient_remote_msg); break;
            case DATA_RELOAD: ret = res.getString(R.string.common_list_is_loading_msg); break;
            case BAD_CREDENTIALS: ret = res.getString(R.string.login_error_badlogin);break;
            // Any type not listed falls back to the generic message, so a new ErrorType still
            // shows some text without a change here.
            default: ret = res.getString(R.string.common_error_http_msg); break;
        }

        return ret;
    }

    /**
     * Picks a title naming the failed command, e.g. CP gives the copy title; any command type not
     * listed, or a null one through NullPointerException, does not reach a specific title.
     */
    public static String getErrorHeadline(final CommandType cmdType) {
        final Context ctxt = SmartDriveApplication.getContext();
        final Resources res = ctxt.getResources();

        final String ret;

        switch (cmdType) {
            case RENAME: ret = res.getString(R.string.connection_error_http_title_rename); break;
            case CP: ret = res.getString(R.string.connection_error_http_title_copy); break;
            case LS: ret = res.getString(R.string.connection_error_http_title_ls); break;
            case IMPORT: ret = res.getString(R.string.connection_error_http_title_import); break;
            case MKDIR: ret = res.getString(R.string.connection_error_http_title_mkdir); break;
            case OPEN: ret = res.getString(R.string.connection_error_http_title_open); break;
            case RM: ret = res.getString(R.string.connection_error_http_title_remove); break;
            default: ret = res.getString(R.string.connection_error_http_title_generic); break;
        }

        return ret;
    }

    /**
     * The caller supplies both strings: message becomes the title and ticker the body text.
     * Posting again replaces an interrupted notice still shown.
     */
    public static void showInterruptedNotification(Context ctx, String message, String ticker) {
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.icon;

        final Intent notificationIntent = new Intent(ctx, SmartDrive.class);
        notification.when = System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(ctx, message, ticker, contentIntent);

        notificationManager.notify(INTERRUPTED_NOTIFICATION_ID, notification);

    }

    /**
     * Removes what showInterruptedNotification posted; cancelling an id that is not shown does
     * nothing.
     */
    public static void cancelInterruptedNotification(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(INTERRUPTED_NOTIFICATION_ID);
    }

    /**
     * Title and body are the same string, built as the backup label, a colon, a space and the
     * low-space label, e.g. "<backup>: <low space>".
     */
    public static void showLowFreeSpaceForBackupNotification(Context ctx) {
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.icon;

        final Intent notificationIntent = new Intent(ctx, SmartDrive.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity off the back stack once the user
        // leaves it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        notification.when = System.currentTimeMillis();

        String text = ctx.getString(R.string.operation_dialog_backup) + ": " + ctx.getString(R.string.common_button_notification_low_space);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(ctx, text, text, contentIntent);

        notificationManager.notify(LOWFREESPACE_BACKUP_NOTIFICATION_ID, notification);

    }

    /**
     * Raises the low-free-space flag in preferences before posting, so that state outlives the
     * notification itself; a tap opens LowFreeSpaceDialog.
     */
    public static void showLowFreeSpaceNotification(Context ctx) {

        PreferenceUtils.raiseLowFreeSpaceFlag();

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.icon;

        final Intent notificationIntent = new Intent(ctx, de.sydevia.smartdrive.activity.dialogs.LowFreeSpaceDialog.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        notification.when = System.currentTimeMillis();

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(ctx, ctx.getString(R.string.common_button_notification_low_space),
        								ctx.getString(R.string.common_button_notification_low_space), contentIntent);

        notificationManager.notify(LOWFREESPACE_NOTIFICATION_ID, notification);

    }

    public static void showLowFreeSpaceOnStorageNotification(Context ctx) {
        // The general low-space notification is cancelled first, so only this storage-specific one
        // is shown; both raise the same preference flag.
        cancelLowFreeSpaceNotification(ctx);

        PreferenceUtils.raiseLowFreeSpaceFlag();

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.icon;

        final Intent notificationIntent = new Intent(ctx, de.sydevia.smartdrive.activity.dialogs.LowFreeSpaceOnStorageDialog.class);

        notification.when = System.currentTimeMillis();

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(ctx, ctx.getString(R.string.common_button_notification_low_space),
        								ctx.getString(R.string.common_button_notification_low_space), contentIntent);

        notificationManager.notify(LOWFREESPACE_ON_STORAGE_NOTIFICATION_ID, notification);

    }

    /**
     * Cancels only the general low-space notification; the backup and on-storage ones have their
     * own ids and stay.
     */
    public static void cancelLowFreeSpaceNotification(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(LOWFREESPACE_NOTIFICATION_ID);
	}
}
