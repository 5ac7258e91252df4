package de.sydevia.smartdrive.gallery.utils;

import android.graphics.Bitmap;

public class BitmapUtils {
	
	/**
	 * Fits the bitmap inside destWidth x destHeight keeping aspect ratio; never upscales, and
	 * returns input itself when it already fits. Returns null if scaling runs out of memory.
	 */
	public static Bitmap resizeBitmap(Bitmap input, int destWidth, int destHeight) {
		int tmpDestWidth = destWidth;
		int tmpDestHeight = destHeight;
		
		int srcWidth = input.getWidth();
		int srcHeight = input.getHeight();
		
		boolean needsResize = false;
		float p;
		if(srcWidth > tmpDestWidth || srcHeight > tmpDestHeight) {
			needsResize = true;
			// The axis that needs the smaller scale drives it, so both sides fit, e.g. 1000x2000
			// into 640x480 gives p 0.24 and 240x480.
			if((float) tmpDestWidth / srcWidth < (float) tmpDestHeight / srcHeight) {
				p = (float) tmpDestWidth / srcWidth;
				tmpDestHeight = (int)(srcHeight * p);
			} else {
				p = (float) tmpDestHeight / srcHeight;
				tmpDestWidth = (int)(srcWidth * p);
			}
		} else {
			tmpDestWidth = srcWidth;
			tmpDestHeight = srcHeight;
		}

		Bitmap bitmap = null;
		try {
			bitmap = needsResize ?  Bitmap.createScaledBitmap(input, tmpDestWidth, tmpDestHeight, true) : input;
		} catch (OutOfMemoryError e) {
			bitmap = null;
		}
		return bitmap;
	}

}
