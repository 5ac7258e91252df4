package de.sydevia.smartdrive.business;

import android.net.Uri;

import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Describes one file operation and, after it runs, carries its status and result files.
 */
public class FileCommand {

	public enum ReturnState {
		OK, ERROR, CONFLICT
	};

	/**
	 * Each command has a constant for internal identification.
	 * 
	 * 
	 */
	public enum CommandType {
		LS, MKDIR, RM, CP, RENAME, OPEN, /* import files from a mobile device */
		IMPORT, SHARE,
		RM_SHARE,
		MV, /* move for remote files */
		SEARCH,
		OFF_AVAILABLE /* set offline available */
	}

	/**
	 * force overwrite files on upload
	 */
	private boolean force = false;
	/**
	 * List of folder or file name to paste or remove
	 */
	private String[] sources = new String[0];

	private Uri[] sourceUris = new Uri[0];

	/**
	 * Type of the command.
	 */
	private CommandType type;
	/**
	 * Destination folder to paste or move.
	 */
	private String folderPath = "", destination = "";

	private ReturnState status = ReturnState.OK;
	private String sortOrder;
	@Deprecated
	private AsyncCallback callback;

	/**
	 * lastModified has no accessor and no other use here.
	 */
	private long lastModified = 0;
	/**
	 * Contains the results from a sync manager operation as a array of
	 * remoteFiles that are edited in the service.
	 */
	private RemoteFile[] resultRemoteFiles;

	private ArrayList<File> resultFileArrayList;
	/**
	 * @deprecated Contains the results from a async manager operation as a
	 *             array of files that are edited in the service.
	 */
	@Deprecated
	private File[] result;

	public FileCommand(CommandType type) {
		super();
		this.type = type;
	}

	public Uri[] getSourceUris() {
		return sourceUris;
	}

	public void setSourceUris(Uri[] sourceUris) {
		this.sourceUris = sourceUris;
	}

	public CommandType getType() {
		return type;
	}

	public void setType(CommandType type) {
		this.type = type;
	}

	public String[] getSources() {
		return sources;
	}

	public void setSources(String... sources) {
		this.sources = sources;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public ReturnState getStatus() {
		return status;
	}

	public void setStatus(ReturnState status) {
		this.status = status;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Validate FileCommand. Check if field are filled properly.
	 * 
	 * @return true if FileCommand is valid, false if not valid.
	 */
	public boolean validate() {
		boolean validate = false;
		// Only IMPORT and SEARCH can be validated; every other type throws instead of returning
		// false.
		switch (type) {
		case IMPORT:
			// IMPORT needs at least one source URI and a non-empty destination that
			// SmartDriveUtils accepts as a remote file.
			if (sourceUris != null && sourceUris.length >= 1) {
				if (!"".equals(destination)) {
					validate = SmartDriveUtils.isRemoteFile(destination);
				}
			}
			break;
		case SEARCH:
			// SEARCH only checks for non-null values, so empty strings are valid.
			if (destination != null && folderPath != null) {
				validate = true;
			}
			break;
		default:
			throw new UnsupportedOperationException("validate for type '" + type + "' not yet implemented");

		}
		return validate;
	}

	/**
	 * Indicates if the these FileCommand should be executed in a Thread. If
	 * every source is a remote file the operation can be done in the GUI
	 * thread. Return false in this case.
	 * 
	 * @return true if it is a background operation, else false.
	 */
	public boolean executeInBackground() {
		boolean executeInBackground = false;
		// These types always report false here, whatever their sources or destination are.
		switch (type) {
		case OPEN:
		case IMPORT:
		case CP:
		case SHARE:
		case RM_SHARE:
		case MV:
		case OFF_AVAILABLE:
			break;
		default:

			// A path starting with "." is the case that gets true; for example sources {"/a",
			// "./b"} returns true at the second entry. A null element in sources throws
			// NullPointerException.
			if (sources != null) {
				for (String source : sources) {
					if (source.startsWith(".")) {
						executeInBackground = true;
						break;
					}
				}
			}
			// The destination is only checked when no source already required background
			// execution.
			if (!executeInBackground) {
				if (destination != null) {
					if (destination.startsWith(".")) {
						executeInBackground = true;
					}
				}
			}
			break;
		}
		return executeInBackground;
	}

	/**
	 * @deprecated Result is obsolet in Synchron manager related
	 * @return result files
	 */
	@Deprecated
	public File[] getResult() {
		return result;
	}

	/**
	 * @deprecated Result is obsolet in Synchron manager related
	 * @param result
	 *            array of files
	 */
	@Deprecated
	public void setResult(File[] result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "Filecommand: " + this.type;
	}

	public RemoteFile[] getResultRemoteFiles() {
		return resultRemoteFiles;
	}

	public void setResultRemoteFiles(RemoteFile[] resultRemoteFiles) {
		this.resultRemoteFiles = resultRemoteFiles;
	}

	public ArrayList<File> getResultFileArrayList() {
		return resultFileArrayList;
	}

	public void setResultFileArrayList(ArrayList<File> fileArrayList) {
		this.resultFileArrayList = fileArrayList;
	}
}
