package de.sydevia.smartdrive.utils;

import java.util.Map;

/**
 * Mutable progress holder for a file transfer; fields are public and may be read directly.
 */
public class AsyncFileProgress {
	/**
	 * Use this key in {@link #info}, if you have a message associated with progress
	 */
	public static final String PROGRESS_MESSAGE = "msg";

	/** Use this field, if you have a progress in percent*/
	public int progress;
	/**
	 * Bytes transferred so far; with lengthOfFile this gives a percentage, for example 250 of 1000
	 * is 25.
	 */
	public long transfered;
	
	public long lengthOfFile;
	
	/**
	 * Additional data associated with the progress.
	 */
	public Map<String, String> info;
	
	/**
	 * The map is stored as given, not copied, so later changes by the caller are visible here.
	 */
	public AsyncFileProgress(Map<String, String> info) {
		this.info = info;
	}
	protected void setInfo(Map<String, String> info) {
		this.info = info;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public final void setTransfered(long transfered) {
		this.transfered = transfered;
	}
	public final void setLengthOfFile(long lengthOfFile) {
		this.lengthOfFile = lengthOfFile;
	}
}
