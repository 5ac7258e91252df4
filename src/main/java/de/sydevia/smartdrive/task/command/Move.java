/*
 * Moves files and folders between local and remote locations, choosing one of four helpers per
 * source by whether the source and the destination path are remote. Local-to-local moves copy
 * first and collect the copied sources in filesDone. deleteFiles removes those sources only after
 * the whole loop, while remote-to-remote moves happen on the server. Moves that cross between
 * local and remote are only queued as upload or download jobs for DownloadUploadService. Without
 * force, any source whose target already exists is recorded in conflictingSources and skipped, and
 * that list, together with the IO error flag, decides the boolean result. The lists, flags and
 * lazily created JSON client are instance state shared by all helpers, so one Move must not run
 * two moves at once.
 */
package de.sydevia.smartdrive.task.command;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.JobManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.JobState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.service.DownloadUploadService;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves local and remote files and folders
 * 
 */
public class Move extends BaseTask {

    private static final String LOGTAG = Move.class.getSimpleName();
    /**
     * These lists are cleared at the start of each moveFile, so a Move instance can be used again,
     * as for the forced retry after a conflict.
     */
    private final List<String> conflictingSources = new ArrayList<String>();
    /**
     * Sources whose copy finished and which deleteFiles should remove; in the code shown only
     * moveLocalToLocal adds to it.
     */
    private final List<String> filesDone = new ArrayList<String>();
    private final boolean mCanceled = false;
    
    /**
     * Set when a local copy fails or an IOException reaches moveFile, and reset at the start of
     * each move.
     */
    private boolean fileIOError = false;
    private boolean isForce = false;
    /**
     * Created on first use and then shared by the remote helpers and deleteFiles within this
     * instance.
     */
    private JsonAccessStrategy mJsonAccessStrategy = null;

    public Move(Context context) {
        super(context);
    }

    /**
     * Moves files between local and remote locations. Local to local moves
     * copy and then delete the sources, remote to remote moves are done on
     * the server, and moves between local and remote are queued as
     * upload/download jobs.
     * 
     * @param sources
     * @param destination
     * @param force
     * @return true if successful
     */
    public boolean moveFile(PathHolder[] sources, PathHolder destination, boolean force) {
        if (sources == null || sources.length < 1) {
            throw new IllegalArgumentException("source must not be null or empty");
        }

        if (destination == null || destination.getPath() == null) {
            throw new IllegalArgumentException("destination must not be null or empty!");
        }

        if (!destination.isFolder()) {
            throw new IllegalArgumentException("destination must be a folder for Move");
        }

        if (mContext == null) {
            throw new IllegalStateException("context cannot be null here");
        }
        
        // Needs to be set in an instance variable because other routines call down to
        // the move implementation.
        this.isForce = force;
        // Resetting here, before any helper runs, keeps conflicts and completed copies from an
        // earlier call from changing this call's result or deleting its sources again.
        conflictingSources.clear();
        filesDone.clear();
        fileIOError = false;

        try {
            // Remote-ness is decided from the path strings through SmartDriveUtils.isRemoteFile,
            // not from the holders' local or remote flags.
            final boolean destinationRemote = SmartDriveUtils.isRemoteFile(destination.getPath());
 
            for (PathHolder pathHolder : sources) {
                if (SmartDriveUtils.isRemoteFile(pathHolder.getPath())) {
                    if (destinationRemote) {
                        this.moveRemoteToRemote(pathHolder, destination);
                    } else {
                        this.moveRemoteToLocal(pathHolder, destination);
                    }
                } else {
                    if (destinationRemote) {
                        this.moveLocalToRemote(pathHolder, destination);
                    } else {
                        this.moveLocalToLocal(pathHolder, destination);
                    }
                }
            }
         
            // Sources are deleted only after every source has been handled. An exception thrown
            // inside the loop jumps past this call, so sources already copied are kept, not lost.
            deleteFiles();

        } catch (SmartDriveException e) {
            Log.e(LOGTAG, "Error moving files", e);
        } catch (IOException e) {
            fileIOError = true;
        }

        // Remote failures caught and notified inside the per-source helpers do not set this
        // result; a failed local copy counts as an IO error.
        boolean result = conflictingSources.isEmpty() && !fileIOError;
        return result;
    }

	/**
	 * Splits the completed sources into remote and local paths: remote ones go to the server in a
	 * single rm request, local ones go through a Delete command with its default arguments.
	 */
	private void deleteFiles() throws SmartDriveException {
		List<String> deleteRemoteFiles = new ArrayList<String>();
        List<String> deleteLocalFiles = new ArrayList<String>();
        
        for (int i = 0; i < filesDone.size(); i++) {
            if(SmartDriveUtils.isRemoteFile(filesDone.get(i))) {
                deleteRemoteFiles.add(filesDone.get(i));
            } else {
                deleteLocalFiles.add(filesDone.get(i));
            }
        }
        
        // No server request is made when there are no remote paths to delete.
        if(deleteRemoteFiles.size() > 0) {
            if(mJsonAccessStrategy == null) {
                mJsonAccessStrategy = new JsonAccessStrategy();
            }
            String[] paths = deleteRemoteFiles.toArray(new String[deleteRemoteFiles.size()]);
            mJsonAccessStrategy.rm(paths);
        }
        
        if(deleteLocalFiles.size() > 0) {
            // The Delete command checks that each local path exists and removes directories
            // recursively through SmartDriveUtils.deleteDir.
            Delete delete = new Delete(mContext);
            String[] paths = deleteLocalFiles.toArray(new String[deleteLocalFiles.size()]);
            PathHolder[] srcs = PathHolder.stringArrayToPathHolderArray(paths);
            delete.deleteFile(srcs);
        }        
	}

    
    private void moveLocalToLocal(PathHolder src, PathHolder dest) {
        // The target is built from the destination folder and the source path, and it is used only
        // for the conflict check. Copy receives the destination folder itself.
        final String dstPath = SmartDriveUtils.buildDestPath(dest.getPath(), src.getPath());
        // With force off, an existing target is recorded as a conflict and nothing is copied; with
        // force on, the copy goes ahead over it.
        if (!this.isForce && SmartDriveUtils.fileExists(dstPath)) {
            conflictingSources.add(src.getPath());
        } else {
            Copy move = new Copy(mContext);
            PathHolder[] paths = { src };
            // Only a successful copy puts the source on the delete list, so a failed copy leaves
            // the source in place and marks the move as an IO error.
            if (move.copyFile(paths, dest, true)) {
                filesDone.add(src.getPath());
            } else {
                Log.w(LOGTAG, "copy from local to local failed when moving");
                fileIOError = true;
            }
        }        
    }
    
    private void moveLocalToRemote(PathHolder src, PathHolder dest) {
        
        if(mJsonAccessStrategy == null) {
            mJsonAccessStrategy = new JsonAccessStrategy();
        }
        
        try {
            String dstPath = SmartDriveUtils.buildDestPath(dest.getPath(), src.getPath());
            // The conflict check asks the server whether the target exists, so it can throw the
            // SmartDriveException that is caught and notified below.
            if (!isForce && mJsonAccessStrategy.remoteFileExists(dstPath)) {
                conflictingSources.add(src.getPath());
            } else {
                // The upload token is requested for the destination folder, and the job records
                // the folder, not the full target path, as its destination.
                String uploadtoken = SmartDriveUtils.getUploadToken(dest.getPath());

                Job job = new Job();
                job.setDateTime(System.currentTimeMillis());
                job.setDestination(dest.getPath());
                job.setUploadToken(uploadtoken);
                job.setSource(src.getPath());
                
                File file = SmartDriveUtils.fileFromPath(src.getPath());
                job.setName(file.getName());
                job.setOperation(Operation.MOVE_UPLOAD.getType());
                job.setStatus(JobState.QUEUED.getType());
                
                // The job is stored as QUEUED before the service starts, so the service can find
                // it when it handles the MOVE_UPLOAD operation. This source is not put in
                // filesDone.
                JobManager.addJob(job);

                Intent intent = new Intent(mContext, DownloadUploadService.class);
                intent.putExtra("DownloadUploadService.Operation", Operation.MOVE_UPLOAD.getType());
                mContext.startService(intent);
            }
            
        } catch (SmartDriveException e) {
            Log.w(LOGTAG, "upload", e);
            SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.MV, e);
        }
    }
    
    private void moveRemoteToLocal(PathHolder src, PathHolder dest) {
        String dstPath = SmartDriveUtils.buildDestPath(dest.getPath(), src.getPath());
        // The download token is fetched before the conflict check, so it is requested even for a
        // source that then turns out to conflict.
        String downloadtoken = SmartDriveUtils.getDownloadToken(src.getPath());
        if (!isForce && SmartDriveUtils.fileExists(dstPath)) {
            conflictingSources.add(src.getPath());
        } else {
            // the download keeps an existing file, so a forced move removes the old one first
            if (isForce) {
                new File(dstPath).delete();
            }
            // Unlike the upload job, this job's destination is the full target path, not the
            // folder.
            Job job = new Job();
            job.setDateTime(System.currentTimeMillis());
            job.setDestination(dstPath);
            job.setDownloadToken(downloadtoken);
            job.setSource(src.getPath());
            // The job's display name comes from the stored RemoteFile row for the source path.
            RemoteFile file = RemoteFileHelper.getRemoteFileFromPath(src.getPath());
            job.setName(file.getName());
            job.setOperation(Operation.MOVE_DOWNLOAD.getType());
            job.setStatus(JobState.QUEUED.getType());

            JobManager.addJob(job);

            Intent intent = new Intent(mContext, DownloadUploadService.class);
            intent.putExtra("DownloadUploadService.Operation", Operation.MOVE_DOWNLOAD.getType());
            mContext.startService(intent);
        } 
    }

    private void moveRemoteToRemote(PathHolder src, PathHolder dest) throws IOException {
        if(mJsonAccessStrategy == null) {
            mJsonAccessStrategy = new JsonAccessStrategy();
        }
        
        try {
            String dstPath = SmartDriveUtils.buildDestPath(dest.getPath(), src.getPath());
            if (!isForce && mJsonAccessStrategy.remoteFileExists(dstPath)) {
                conflictingSources.add(src.getPath());
            } else {
                // The server receives the destination folder, not the built target path. Nothing
                // is added to filesDone because the server move already removes the source.
                mJsonAccessStrategy.move(src.getPath(), dest.getPath());
            }
        } catch (SmartDriveException e) {
            Log.w(LOGTAG, "remote move", e);
            // Failures here are notified as a copy (CP) command, while the upload path uses MV.
            SmartDriveNotificationManager.handleSmartDriveException(FileCommand.CommandType.CP, e);
        }
    }

    /**
     * Asynchronous version of {@link #moveFile(PathHolder[], PathHolder, boolean)}
     * 
     * @param sources
     * @param destination
     * @param force
     * @param callback
     */
    public void moveAsync(final PathHolder[] sources, final PathHolder destination, final boolean force, final BooleanAsyncCallback callback) {
        MoveAsyncTask task = new MoveAsyncTask(destination, force, callback);
        // AsyncTask's varargs parameter is PathHolder[], so the sources array is wrapped in a
        // one-element 2-D array and read back as sources[0].
        PathHolder[][] paths = { sources };
        
        task.execute(paths);   
    }
    
    private class MoveAsyncTask extends AsyncTask<PathHolder[], Void, Boolean> {

        private PathHolder mDestination = null;
        private final BooleanAsyncCallback mCallback;
        private final boolean mForce;

        public MoveAsyncTask(final PathHolder destination, final boolean force, final BooleanAsyncCallback callback) {
            mCallback = callback;

            // A null destination fails here on the caller's thread, before any background work is
            // started.
            if (destination == null) {
                throw new IllegalArgumentException("destination must not be null!");
            } else {
                mDestination = destination;
            }

            mForce = force;
        }

        @Override
        protected Boolean doInBackground(PathHolder[]... sources) {
            if (sources == null) {
                throw new IllegalArgumentException("Parameter must not be null!");
            }

            // Only the first array is moved; any further arrays passed to execute are ignored.
            return moveFile(sources[0], mDestination, mForce);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mCallback != null) {
            	// Reads the enclosing Move's conflict list after moveFile has finished, so the
            	// callback can tell a conflict from other failures, and then clears the list.
            	if (conflictingSources.isEmpty()) {
        	    	mCallback.returnInfo.conflict = false;
        	    } else {
        	    	mCallback.returnInfo.conflict = true;
        	    }
            	conflictingSources.clear();
            	
                // onSuccess is called for both outcomes; the boolean and returnInfo.conflict
                // together tell the caller whether to offer a forced retry.
                mCallback.onSuccess(result);
            }
        }
    }
}
