package de.sydevia.smartdrive.service.thread;

import android.content.Context;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.task.command.RefreshFolder;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

/**
 * This thread will execute a refresh of the database automatically if the network type is allowed
 * by the application preference.
 */
public final class DownSyncThread extends AbstractServiceThread {

    /**
     * Volatile so that a new instance created by getInstance is seen by other threads.
     */
    private static volatile DownSyncThread sInstance;
    private static final String LOGTAG = DownSyncThread.class.getSimpleName();

    private DownSyncThread(final Context ctx) {
        super(ctx);
    }

    /**
     * Gets an instance of {@link DownSyncThread}. If there isn't one running, a new one will be
     * instantiated. If one is already running, this one will be returned. Therefore, only one
     * {@link DownSyncThread} is running at a time.
     *
     * @param ctx application context
     * @return instance of {@link DownSyncThread}
     */
    public static DownSyncThread getInstance(final Context ctx) {
        // Replaces a finished instance, since a Thread object can only be started once.
        if (sInstance == null || !sInstance.mIsRunning) {
            sInstance = new DownSyncThread(ctx);
        }
        return sInstance;
    }

    @Override
    public void startThread() {
        // Shares the static lock with run's finally block, so the flag check and start() happen as
        // one step and at most one start is made per instance.
        synchronized (OBJ_LOCK_IS_RUNNING) {
            if (!mIsRunning) {
                mIsRunning = true;
                start();
            }
        }
    }

    /**
     * Just starts the refresh from root ('.') folder. This will refresh all folders that have to be
     * refreshed automatically.
     */
    private void startRefresh() {
        if (SmartDriveUtils.isUserLoggedIn()) {
            if (SmartDriveUtils.isNetworkConnectionAllowed()) {

                final RefreshFolder ds = new RefreshFolder(SmartDriveApplication.getContext());
                final PathHolder pathHolder = new PathHolder(".", PathHolder.PathType.FOLDER);
                try {
                    // Refreshes from the root folder '.'; failures are only printed, and the
                    // thread ends normally.
                    ds.refreshRemoteDirectory(pathHolder, true, false);
                } catch (final SmartDriveException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Interrupts the thread.
     */
    @Override
    public void interrupt() {
        super.interrupt();
    }

    @Override
    public void run() {
        super.run();
        try {
            startRefresh();
        } finally {
            // Always clears the flag, even when the refresh throws, so getInstance can create a
            // fresh thread next time.
            synchronized (OBJ_LOCK_IS_RUNNING) {
                mIsRunning = false;
            }
        }
    }

    @Override
    public void onConnectionChanged(final String name) {
        //do nothing...
    }
}
