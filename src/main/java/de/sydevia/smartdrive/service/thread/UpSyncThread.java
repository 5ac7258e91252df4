package de.sydevia.smartdrive.service.thread;

import android.content.Context;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.command.Copy;
import de.sydevia.smartdrive.task.command.CreateFolder;
import de.sydevia.smartdrive.task.command.RefreshFolder;
import de.sydevia.smartdrive.task.command.Rename;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveDirectoryWalker;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This Thread compares all local files in the user specific sync folder with the server. Files
 * that are new or have changed on the phone are pushed to the server; files that are no longer
 * offline available on the server are moved to a temporary location.<br/>
 * This thread does not interact with the user.
 * 
 */
public final class UpSyncThread extends AbstractServiceThread {

    private static volatile UpSyncThread sInstance;
    private static final String LOGTAG = UpSyncThread.class.getSimpleName();

    /**
     * Private Constructor, to perform singleton-pattern.
     * 
     * @param ctx
     *            Context for retrieving the application-context.
     */
    private UpSyncThread(Context ctx) {

        super(ctx);
    }

    /**
     * Returns the instance of this singleton-object, creating a new one if there is none or the
     * current one is not running.
     * 
     * @param ctx
     *            application-context.
     * @return instance of this class.
     */
    public static UpSyncThread getInstance(Context ctx) {

        // A new instance is created once the old one has finished, because a Java thread that has
        // ended cannot be started again.
        if (sInstance == null || !sInstance.mIsRunning) {
            sInstance = new UpSyncThread(ctx);
        }
        return sInstance;
    }

    /**
     * Starts the thread, if it is not running yet. Running means: if the thread is synchronizing.
     */
    @Override
    public void startThread() {

        // The check and the set of mIsRunning happen under one lock, so two callers cannot both
        // call start() on the same thread.
        synchronized (OBJ_LOCK_IS_RUNNING) {
            if (!mIsRunning) {
                mIsRunning = true;
                start();
            }
        }
    }

    /**
     * Executes the run-method of a thread. In our case, the upsync of the "sync" folder will be
     * executed.
     */
    @Override
    public void run() {

        super.run();
        try {
            executeUpSync();
        }
        finally {
            // mIsRunning is cleared even when executeUpSync throws, so a failed run does not block
            // every later upsync.
            synchronized (OBJ_LOCK_IS_RUNNING) {
                mIsRunning = false;
            }
        }
    }

    @Override
    public void interrupt() {

        super.interrupt();
    }

    /**
     * Handler for connection changes. In this Thread, there will be nothing done.
     * 
     * @param conChangeAction
     *            String representing the connection change.
     */
    @Override
    public void onConnectionChanged(String conChangeAction) {

        // do nothing here
    }

    /**
     * Starts the {@link SmartDriveDirectoryWalker} to walk the sync path and builds a file
     * {@code List}, representing the files in the sync folder, starting from the path from
     * {@link SmartDriveUtils#getUserSpecificSyncFolder()}. Every file is then handled against its
     * remote counterpart.
     */
    private void executeUpSync() {

        // Without a logged-in user or allowed network the run ends at once, and the last-upsync
        // time is left unchanged.
        if (!SmartDriveUtils.isUserLoggedIn() || !SmartDriveUtils.isNetworkConnectionAllowed()) {
            return;
        }
        SmartDriveDirectoryWalker walker = new SmartDriveDirectoryWalker();
        ArrayList<File> files = null;
        try {
            files = walker.getFiles(SmartDriveUtils.getUserSpecificSyncFolder());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // A failing directory walk only prints its IOException; the run then ends here, and the
        // finally block in run still clears mIsRunning.
        if (files == null) {
            return;
        }

        Set<String> synchedFolders = new HashSet<String>();
        for (File file : files) {
            // A cancel takes effect between files; the file that is being handled is finished
            // first.
            if (mIsUserCanceled) {
                break;
            }
            String expectedRemotePath = SmartDriveUtils.getExpectedRemotePath(file.getAbsolutePath());
            String parentPath = SmartDriveUtils.getParent(expectedRemotePath);
            // dont synch a folder twice, if its already synched (maybe empty but still synched)
            if (!synchedFolders.contains(parentPath)) {
                PathHolder destParent = new PathHolder(parentPath, PathHolder.PathType.FOLDER);
                RefreshFolder rftask = new RefreshFolder(SmartDriveApplication.getContext());
                try {
                    rftask.refreshRemoteDirectory(destParent, false, false);
                    synchedFolders.add(parentPath);
                }
                catch (SmartDriveException e) {
                    Log.e(LOGTAG, "error when refreshing");
                    // When the parent cannot be refreshed, the cached remote data could be stale,
                    // so the file is skipped.
                    continue;
                }
            }
            RemoteFile rf = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(expectedRemotePath);
            // if rf is not filled the file/folder does not exist on remote so its from
            // local
            // donot pull it
            if (rf.getName() == null && rf.getFolder() == null) {
                handleNewUpload(file);
                continue;
            }
            // if it is marked as offline available we wanna push it
            if (rf.isOfflineAvailable()) {
                uploadFileIfChanged(file, rf);
            }
            else {
                // the current file is no longer offline available on the remote so
                // we wanna move it into tmp
                RemoteFileHelper.moveSyncedFileToTemp(rf);
            }
        }
        // The set only lives for this run; the next run refreshes every folder again.
        synchedFolders.clear();
        long end = System.currentTimeMillis();
        PreferenceUtils.setLastUpsync(end);
    }

    /**
     * Uploads a file that has no remote counterpart, creating the remote parent folder first when
     * needed, and then marks the uploaded file as offline available.
     */
    private void handleNewUpload(File file) {

        String expectedParentRemotePath = SmartDriveUtils.getExpectedRemotePath(file
                .getParent());
        RemoteFile remoteFileFromPath = RemoteFileHelper
                .getRemoteFileFromPathNoPercentTrick(expectedParentRemotePath);
        boolean isParentPrepared = true;
        // create the parent folder on the server if it is missing
        boolean isParentRemoteRoot = expectedParentRemotePath.equals(".");
        boolean isRemoteFileNonexistent = remoteFileFromPath == null || remoteFileFromPath.getName() == null || remoteFileFromPath.getFolder() == null;
        if (!isParentRemoteRoot && isRemoteFileNonexistent) {
            PathHolder dirPathHolder = new PathHolder(expectedParentRemotePath, PathHolder.PathType.FOLDER);
            CreateFolder createTask = new CreateFolder(SmartDriveApplication.getContext());
            isParentPrepared = createTask.createDirectory(dirPathHolder, true);
        }
        if (isParentPrepared) {
            PathHolder[] sources = new PathHolder[1];
            sources[0] = new PathHolder(file.getAbsolutePath(), PathHolder.PathType.FILE);
            PathHolder destination = new PathHolder(expectedParentRemotePath, PathHolder.PathType.FOLDER);
            Copy copyTask = new Copy(SmartDriveApplication.getContext());
            // The destination is refreshed even when the copy fails, so the cached listing matches
            // the server.
            boolean copyFileOk = copyTask.copyFile(sources, destination, true);
            RefreshFolder rftask = new RefreshFolder(SmartDriveApplication.getContext());
            try {
                rftask.refreshRemoteDirectory(destination, false, false);
            }
            catch (SmartDriveException e) {
                Log.e(LOGTAG, "error when refreshing");
            }
            if (copyFileOk) {
                // refresh file to get the uri
                String remoteFilePath = expectedParentRemotePath + "/" + file.getName();
                String expectedRemotePath = SmartDriveUtils.getExpectedRemotePath(remoteFilePath);
                remoteFileFromPath = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(expectedRemotePath);
                // Only a file found in the refreshed data, with a folder set, is marked offline
                // available and stored.
                if (remoteFileFromPath.getFolder() != null) {
                    remoteFileFromPath.setOfflineAvailable(OfflineAvailableState.OFFLINE_AVAILABLE);
                    RemoteFileHelper.updateRemoteFile(remoteFileFromPath);
                }
            }
        }
        else {
            Log.e(LOGTAG, "could not create parent folder on server");
        }
    }

    /**
     * Uploads the local file only when its MD5 differs from the remote one and its modification
     * time is newer than the remote lastModified value.
     */
    private void uploadFileIfChanged(File localFile, RemoteFile remoteFile) {

        String absoluteLocalPath = localFile.getAbsolutePath();
        boolean isMd5Identical = false;
        // retry the md5 check a few times with growing delay
        int tries = 0;
        // Up to four attempts with a growing wait: 1500, 3000, 4500 and 6000 ms, which is at most
        // 15 s in all.
        while (tries < 4) {
            try {
                isMd5Identical = RemoteFileHelper.isLocalAndRemoteFilesHaveSameMd5(absoluteLocalPath, false);
                break;
            }
            catch (SmartDriveException e) {
                Log.e(LOGTAG, "not identical md5?");
                e.printStackTrace();
                tries += 1;
                long wait = tries * 1500;
                try {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e1) {
                    // do nothing
                }
            }
        }
        // When all four attempts fail, isMd5Identical stays false and the file is treated as
        // changed.
        if (!isMd5Identical) {
            // md5-hashes are not identical, local file has probably changed.
            long localHash = -1;
            long remoteHash = -1;
            try {
                JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
                String s = jsonAccessStrategy.getPropertyFromPath(remoteFile.getUri(), "lastModified");
                // If the property cannot be read or parsed, remoteHash stays -1, so any local
                // modification time counts as newer.
                remoteHash = Long.parseLong(s);
            }
            catch (Exception e1) {
                // do nothing here
            }
            File f = new File(absoluteLocalPath);
            localHash = f.lastModified();
            long lastModifiedFromJournal = remoteFile.getLastModified();
            // get newest Change
            boolean isLocalChangeNewer = localHash > remoteHash ? true : false;
            // handle this change only if the local file is newer than the remote file
            if (isLocalChangeNewer) {
                // remote file changed since it was cached: keep it under a new name
                if (lastModifiedFromJournal != remoteHash) {
                    // A copy of the local file is made before the remote rename, and it is moved
                    // back over the original only after the rename succeeds.
                    File fTmp = new File(absoluteLocalPath + "_new");
                    try {
                        SmartDriveUtils.copyFile(f, fTmp);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    Rename rename = new Rename(SmartDriveApplication.getContext());
                    PathHolder source = new PathHolder(remoteFile.getUri(), PathHolder.PathType.FILE);
                    String newNameForCollison = RemoteFileHelper.getNewNameForCollison(remoteFile);
                    PathHolder destination = new PathHolder(newNameForCollison, PathHolder.PathType.FILE);
                    boolean renameFile;
                    try {
                        renameFile = rename.renameFile(source, destination);
                    }
                    catch (SmartDriveException e) {
                        Log.e(LOGTAG, "rename failed");
                        // When the rename fails, nothing is uploaded, so the remote version is
                        // never overwritten.
                        return;
                    }
                    if (renameFile) {
                        fTmp.renameTo(f);
                    }
                    else {
                        Log.e(LOGTAG, "rename failed");
                        return;
                    }
                }
                PathHolder[] sources = new PathHolder[1];
                sources[0] = new PathHolder(absoluteLocalPath, PathHolder.PathType.FILE);
                PathHolder destination = new PathHolder(remoteFile.getFolder(), PathHolder.PathType.FOLDER);
                Copy task = new Copy(SmartDriveApplication.getContext());
                task.copyFile(sources, destination, true);
            }
        }
    }
}
