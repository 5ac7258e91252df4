package de.sydevia.smartdrive.task.util;

/**
 * Is the default callback, which provides informations after an specific
 * smartdrive command is done.
 */
public abstract class BaseCallback {
	/**
	 * Each callback gets its own ReturnInfo, which tasks fill in before calling it.
	 */
	public ReturnInfo returnInfo = new ReturnInfo();
}
