/*
 * Declares one no-argument dispose method for implementing types to provide.
 */
package de.sydevia.smartdrive.gallery.ui.imagezoom;

public interface IDisposable {

	void dispose();

}
