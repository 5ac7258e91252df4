/*
 * Lets a component ask another object to register a given view for a context menu.
 */
package de.sydevia.smartdrive.data;

import android.view.View;

public interface ContextMenuListener
{
	public void registerForContextMenu(View v);
}
