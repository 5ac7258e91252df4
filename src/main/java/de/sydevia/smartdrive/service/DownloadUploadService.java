/*
 * Android service that turns a start Intent into one of the background transfer operations.
 * onStart reads the operation code and optional flags from the Intent extras and calls the local
 * binder stub, which runs startOperation in the same process. startOperation maps the code to an
 * Operation and starts or cancels the matching singleton worker thread. It then asks the service
 * to stop, while the work continues on those threads.
 */
package de.sydevia.smartdrive.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.service.thread.BackupThread;
import de.sydevia.smartdrive.service.thread.DownloadThread;
import de.sydevia.smartdrive.service.thread.ImportThread;
import de.sydevia.smartdrive.service.thread.OfflineAvailableThread;
import de.sydevia.smartdrive.service.thread.UploadThread;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

public class DownloadUploadService extends Service {

	/**
	 * Passed to the UploadThread and DownloadThread getInstance calls to pick the copy (false) or
	 * move (true) instance.
	 */
	private static final boolean COPY = false;

	private static final boolean MOVE = true;

	private static final String LOGTAG = "DownloadUploadService";
	
	public static final String EXTRA_INT_OPERATION = LOGTAG.concat(".Operation");

	public static final String EXTRA_START_IMMEDIATELY = LOGTAG.concat(".IMMEDIATELY");

	public static final String EXTRA_CONFIGURATION = LOGTAG.concat(".Configuration");

	/**
	 * Binder stub whose run forwards to startOperation. onStart calls it directly, so no
	 * inter-process call is made.
	 */
	private final IDownloadUploadService.Stub binder = new IDownloadUploadService.Stub() {

		@Override
		public void run(int operation, boolean startBackupImmediately, String config) throws RemoteException {			
			startOperation(operation, startBackupImmediately, config);
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding returns no binder, so the service is driven only through start Intents.
		return null;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		
		// -1 means "no operation", so an Intent without EXTRA_INT_OPERATION is ignored.
		int operation = -1;
		boolean startBackupImmediately = false;
		String configuration = null;
		
		if (intent != null) {
			if (intent.hasExtra(EXTRA_INT_OPERATION)) {
				operation = intent.getIntExtra(EXTRA_INT_OPERATION, -1);
			}
			// OPTIONAL
			if (intent.hasExtra(EXTRA_START_IMMEDIATELY)) {
				startBackupImmediately = intent.getBooleanExtra(EXTRA_START_IMMEDIATELY, false);
			}
			// OPTIONAL
			if (intent.hasExtra(EXTRA_CONFIGURATION)) {
				configuration = intent.getStringExtra(EXTRA_CONFIGURATION);
			}						
			
			if (operation != -1) {
				try {
					binder.run(operation, startBackupImmediately, configuration);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void startOperation(int operation, boolean startBackupImmediately, String config) {
		
		// Converts the code back to an Operation. The switch has a start case and a cancel case
		// for each worker thread.
		Operation op = Operation.getEnumFromInt(operation);
		
		switch (op) {
		case DOWNLOAD_OFFLINE_AVAILABLE:
			OfflineAvailableThread offAvailThread = OfflineAvailableThread.getInstance(this);
			offAvailThread.startThread();
			break;
			
		case CANCEL_DOWNLOAD_OFFLINE_AVAILABLE:
			cancelOffAvailable();
			break;
			
		case IMPORT:
			ImportThread importThread = ImportThread.getInstance(this);
			importThread.startThread();
			break;
			
		case CANCEL_IMPORT:
			cancelImport();
			break;
			
		case UPLOAD_BACKUP:
			BackupThread backupThread = BackupThread.getInstance(this, startBackupImmediately);
			backupThread.startThread();
			break;
			
		case CANCEL_UPLOAD_BACKUP:
			cancelBackup(startBackupImmediately);
			break;
			
		case COPY_UPLOAD:
			UploadThread uploadCopyThread = UploadThread.getInstance(this, COPY);
			uploadCopyThread.startThread();
			break;
			
		case CANCEL_COPY_UPLOAD:
			cancelCopyUpload();
			break;
			
		case MOVE_UPLOAD:
			UploadThread uploadMoveThread = UploadThread.getInstance(this, MOVE);
			uploadMoveThread.startThread();
			break;

		case CANCEL_MOVE_UPLOAD:
			cancelMoveUpload();
			break;
			
		case COPY_DOWNLOAD:
			DownloadThread downloadCopyThread = DownloadThread.getInstance(this, COPY);
			downloadCopyThread.startThread();
			break;

		case CANCEL_COPY_DOWNLOAD:
			cancelCopyDownload();
			break;

		case MOVE_DOWNLOAD:
			DownloadThread downloadMoveThread = DownloadThread.getInstance(this, MOVE);
			downloadMoveThread.startThread();
			break;
			
		case CANCEL_MOVE_DOWNLOAD:
			cancelMoveDownload();
			break;	
		
		// After a connection change, the offline-available thread receives the new connection type
		// and the upload and download workers are started again.
		case CONNCETION_CHANGED:
			OfflineAvailableThread connectionChangedThread = OfflineAvailableThread.getInstance(this);	
			connectionChangedThread.onConnectionChanged(config); // config = connection_type
			// start the copy and move upload and download threads
			SmartDriveUtils.startUploadThread();
			SmartDriveUtils.startDownloadThread();
			UploadThread.getInstance(this, MOVE).startThread();
			DownloadThread.getInstance(this, MOVE).startThread();
			break;
			
		case SPACE_FREED:
			OfflineAvailableThread spaceFreedThread = OfflineAvailableThread.getInstance(this);		
			spaceFreedThread.onStorageStrategyChanged();	
			break;
			
		case CANCEL_ALL:
			// Cancels each of the seven workers. The backup instance is looked up with the
			// received startBackupImmediately value.
			cancelImport();
			cancelOffAvailable();
			cancelBackup(startBackupImmediately);
			cancelCopyUpload();
			cancelMoveUpload();
			cancelCopyDownload();
			cancelMoveDownload();
			break;

		default:
			Log.w(LOGTAG, "No operation found!");
		}
		
		// Runs after every dispatch, including unknown operations; started threads carry on the
		// work.
		stopSelf();
	}
				
	/**
	 * Each cancel helper fetches the same singleton instance that the matching start case uses and
	 * asks it to stop.
	 */
	private void cancelMoveDownload() {
		DownloadThread cancelDownloadMoveThread = DownloadThread.getInstance(this, MOVE);
		cancelDownloadMoveThread.cancelOperation();
	}
	
	private void cancelOffAvailable() {
		OfflineAvailableThread cancelOffAvailThread = OfflineAvailableThread.getInstance(this);
		cancelOffAvailThread.cancelOperation();
	}

	private void cancelImport() {
		ImportThread cancelImportThread = ImportThread.getInstance(this);
		cancelImportThread.cancelOperation();		
	}
	
	private void cancelBackup(boolean startBackupImmediately) {
		BackupThread cancelBackupThread = BackupThread.getInstance(this, startBackupImmediately);
		cancelBackupThread.cancelOperation();		
	}
	
	private void cancelCopyUpload() {
		UploadThread cancelUploadCopyThread = UploadThread.getInstance(this, COPY);
		cancelUploadCopyThread.cancelOperation();		
	}

	private void cancelMoveUpload() {
		UploadThread cancelUploadMoveThread = UploadThread.getInstance(this, MOVE);
		cancelUploadMoveThread.cancelOperation();		
	}

	private void cancelCopyDownload() {
		DownloadThread cancelDownloadCopyThread = DownloadThread.getInstance(this, COPY);
		cancelDownloadCopyThread.cancelOperation();		
	}
}
