/*
 * Receives dialog button presses, each identified by a dialog id with a Bundle, along with
 * requests to reload files.
 */
package de.sydevia.smartdrive.data;

import android.os.Bundle;

public interface DialogListener
{
	public boolean onDialogPositiveButton(int id, Bundle params);
	public boolean onDialogNegativeButton(int id, Bundle params);
	public void reloadFiles();
}
