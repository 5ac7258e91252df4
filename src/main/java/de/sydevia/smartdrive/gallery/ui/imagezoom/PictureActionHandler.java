/*
 * Callbacks for left and right swipes, each with a finished flag, and picture taps.
 */
package de.sydevia.smartdrive.gallery.ui.imagezoom;

public interface PictureActionHandler {

	void onRightSwipe(boolean finished);

	void onLeftSwipe(boolean finished);

	void onPictureTab();

}
