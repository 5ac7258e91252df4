package de.sydevia.smartdrive.task.util;

/**
 * Flags are public and mutable, and stay false unless a task sets them.
 */
public class ReturnInfo {
	
	
	public boolean conflict = false;
	/**
		Set when a request URI became too long.
	*/
	public boolean requestUriTooLong = false;
	
}
