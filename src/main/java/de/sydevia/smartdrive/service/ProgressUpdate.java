/*
 * Callback through which a download reports progress as varargs of longs.
 */
package de.sydevia.smartdrive.service;

public interface ProgressUpdate {

	public void updateProgress(final Long... progress);
	
}
