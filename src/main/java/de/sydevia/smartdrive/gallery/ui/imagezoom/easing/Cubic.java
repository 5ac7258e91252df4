/*
 * A cubic ease-out curve that gives start at time 0 and start plus end at duration.
 */
package de.sydevia.smartdrive.gallery.ui.imagezoom.easing;

public class Cubic {

	public static float easeOut(float time, float start, float end, float duration) {
		// This maps time onto -1..0, so the cube term rises fast and then flattens. At half the
		// duration it is -0.5, which gives start + 0.875 * end.
		float newTime = time / duration - 1;
		return end * (newTime * newTime * newTime + 1) + start;
	}

}
