package de.sydevia.smartdrive.activity;

/**
 * Implemented by the login screen; LoginTask calls it after a successful login.
 */
public interface LoginInterface
{
	/**
	 * Called once the credentials have been accepted.
	 */
	void startAppOrHelp();
}
