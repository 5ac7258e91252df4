/*
 * Five no-argument callbacks, one for each file operation its methods name.
 */
package de.sydevia.smartdrive.data;

public interface SmartDriveListener {
	public void onDeletion();
    public void onCopy();
    public void onMove();
    public void onRename();
    public void onCreateFolder();
}
