/*
 * Pairs an immutable path string with a declared type, both required to be non-null. It classifies
 * the path by its first character: a leading dot means remote, and a leading filesystem separator
 * means local.
 */
package de.sydevia.smartdrive.task.util;

import de.sydevia.smartdrive.SmartDriveConstants;

public class PathHolder {
	
	private final String path;
	private final PathType pathType;
	
	public enum PathType {
		FILE, FOLDER, UNKNOWN
	}
	
	public PathHolder(final String path,final PathType pathType) {
		if(path == null) {
			throw new IllegalArgumentException("path cannot be null");
		}
		if(pathType == null) {
			throw new IllegalArgumentException("pathType cannot be null");
		}

		this.path = path;
		this.pathType = pathType;
	}
	
	public static String[] pathHolderArrayToStringArray(final PathHolder[] destinationFolders) {
		final String[] newList = new String[destinationFolders.length];
		for(int i = 0; i < destinationFolders.length; i++) {
			newList[i] = destinationFolders[i].getPath();
		}
		return newList;
	}
	
	public static PathHolder[] stringArrayToPathHolderArray(final String[] destinationFolders) {
		final PathHolder[] newList = new PathHolder[destinationFolders.length];
		for(int i = 0; i < destinationFolders.length; i++) {
			// Every converted path is typed FILE, whatever it points to, so isFolder returns false
			// for all of them.
			newList[i] = new PathHolder(destinationFolders[i], PathType.FILE);
		}
		return newList;
	}
	
	public boolean isRemote() {
		// A path can be neither remote nor local, for example "data/x"; Search rejects such a path
		// with an IllegalArgumentException.
		return path.startsWith(".");
	}
	
	public boolean isLocal() {
		return path.startsWith(SmartDriveConstants.FILESYSTEM_SEPARATOR);
	}
	
	public String getPath() {
		return path;
	}
	
	public PathType getType() {
		return pathType;
	}

	public boolean isFolder() {
		return (pathType == PathType.FOLDER);
	}
	public boolean isFile() {
		return (pathType == PathType.FILE);
	}
}
