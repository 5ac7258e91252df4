/*
 * Moves offline-available files from the old downloads folder to the local path derived from each
 * file's URI, after deleting the old thumbnail folder. In the old folder, each file was named by
 * its id plus the suffix of its file name. Directory entries are only created at the new path;
 * files are renamed, creating the missing parent folder first. Per-file problems are logged and
 * never stop the loop or throw; the success count only drives a final log line.
 */
package de.sydevia.smartdrive.utils;

import android.util.Log;

import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.business.model.RemoteFile;

import java.io.File;

/**
 * Migration Utils
 */
public class Migration {

    private static final String LOGTAG = "MigrationUtils";
    private static final String OLD_DOWNLOADS_FOLDER = SmartDriveConstants.SD_FOLDER_PATH + "/.downloads";
    private static final String OLD_THUMB_FOLDER = SmartDriveConstants.SD_FOLDER_PATH + "/.thumbnails";

    public void migrateToV50() {
        Log.d(LOGTAG, "Migration starting");

        // remove old thumbnail folder
        removeOldThumbnailFolder();

        // count includes directory entries, which never add to successCount, so the success line
        // below appears only when every entry is a file that was moved.
        RemoteFile[] allOfflineAvailabe = RemoteFileHelper.getAllOfflineAvailabe();
        int count = allOfflineAvailabe.length;
        int successCount = 0;
        for (RemoteFile f : allOfflineAvailabe) {
            Log.d(LOGTAG, "migrating " + f.getUri());
            String localPathOld = getOldOfflineAvailableLocalPath(f);
            String localPathNew = SmartDriveUtils.getExpectedLocalPath(f.getUri());

            File fileOld = new File(localPathOld);
            File fileNew = new File(localPathNew);

            if (f.isDirectory()) {
                fileNew.mkdirs();
            } else {
                if (fileOld.isFile() && fileOld.exists()) {
                    File parentOfNew = new File(SmartDriveUtils.getParent(localPathNew));
                    if (parentOfNew.exists()) {
                        // renameTo reports failure by returning false rather than throwing; the
                        // old file then stays where it was, and nothing is logged.
                        boolean renameTo = fileOld.renameTo(fileNew);
                        if (renameTo) {
                            successCount++;
                            Log.d(LOGTAG, " -> success");
                        }
                    } else {
                        boolean isParentCreated = parentOfNew.mkdirs();
                        if (isParentCreated) {
                            boolean renameTo = fileOld.renameTo(fileNew);
                            if (renameTo) {
                                successCount++;
                                Log.d(LOGTAG, " -> success");
                            }
                        } else {
                            Log.w(LOGTAG, " -> parent could not be created for:" + localPathNew);
                        }
                    }
                } else {
                    Log.w(LOGTAG, " -> old offline available file not found:" + localPathOld);
                }
            }
        }

        if (successCount == count) {
            Log.d(LOGTAG, "Migration successful for " + successCount + " out of " + count + " files.");
        }

        Log.d(LOGTAG, "Migration complete.");
    }

    /**
     * Runs before the file loop; the old downloads folder is left for the loop to empty.
     */
    private void removeOldThumbnailFolder() {
        File thumbFolder = new File(OLD_THUMB_FOLDER);
        SmartDriveUtils.deleteDir(thumbFolder);
    }

    private String getOldOfflineAvailableLocalPath(RemoteFile file) {
        String filename = SmartDriveUtils.getFileName(file.getUri());
        // The old name is the file id followed by whatever SmartDriveUtils.getSuffix returns for
        // the name taken from the URI.
        String oldPath = OLD_DOWNLOADS_FOLDER + "/" + file.getId() + SmartDriveUtils.getSuffix(filename);
        Log.d(LOGTAG, "old path was:" + oldPath);
        return oldPath;
    }
}
