package de.sydevia.smartdrive.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;

/**
 * Collects every file under a start directory, skipping files still being downloaded and the
 * .downloads and .temp folders.
 */
public class SmartDriveDirectoryWalker  extends DirectoryWalker {
    private final String LOGTAG = SmartDriveDirectoryWalker.class.getSimpleName();

    /**
     * Returns the list of files contained in a directory or in any sub-directory.
     *
     * @param startDirectoryPath Start directory. Cannot be <code>null</code>
     * @return An {@link ArrayList} of {@link File} objects
     * @throws java.io.IOException Thrown if an I/O error occurs.
     */
    public ArrayList<File> getFiles(String startDirectoryPath) throws IOException {
        // A null path is rejected here, before any walk starts.
        if (startDirectoryPath != null) {
            ArrayList<File> files = new ArrayList<File>();
            System.currentTimeMillis();
            walk(new File(startDirectoryPath), files);
            return files;
        } else {
            throw new IllegalArgumentException("start path cannot be null");
        }
    }

    @Override
    protected void handleFile(File file, int depth, Collection results) throws IOException {
        // Files ending in .part are treated as partial downloads and left out.
        if (file.getName().endsWith(".part")) {
            Log.d(LOGTAG, "walker is ignoring partially downloaded files");
        } else if (file.getAbsolutePath().contains("SmartDrive/.downloads/"))
            Log.d(LOGTAG, "walker is ignoring legacy .downloads folder");
        else if (file.getAbsolutePath().contains("SmartDrive/.temp/"))
            Log.d(LOGTAG, "walker is ignoring legacy .temp folder");
        else
            results.add(file);

        // Calls the parent handler after the filtering decision, whether or not the file was
        // added.
        super.handleFile(file, depth, results);
    }
}
