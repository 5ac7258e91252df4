/*
 * Decodes image files into RGB_565 bitmaps sized for a target box. A bounds-only pre-decode picks
 * a sample size, and a final scale-down runs for every call except grid previews. An out-of-memory
 * error during decoding yields null.
 */
package de.sydevia.smartdrive.gallery.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader {
	
	public static Bitmap loadFromUri(String filePath, int maxW, int maxH) {
		return loadFromUri(filePath, maxW, maxH, false, false);
	}
	
	public static Bitmap loadFromLocalFile(String filePath) {
		return loadFromUri(filePath, 640, 480, false, true);
	}
	
	public static Bitmap loadGridPreview(String filePath, boolean isLocal) {
		return loadFromUri(filePath, 128, 128, true, isLocal);
	}
	
	private static Bitmap loadFromUri(final String filePath, final int maxW, final int maxH, final boolean picturePreview, boolean isLocal) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Remote non-preview files decode at full size and rely only on the resize below.
		if(picturePreview) {
			options.inSampleSize = computeSampleSize(filePath, maxW, maxH);
		} else {
			if(isLocal) {
				options.inSampleSize = computeSampleSize(filePath, maxW, maxH);
			} else {
				options.inSampleSize = 1;
			}
		}
		
		options.inDither = false;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError e) {
			bitmap = null;
		}
		
		// Previews skip this step, so a sampled preview can still be larger than 128x128.
		if(bitmap != null && !picturePreview) {
			bitmap = BitmapUtils.resizeBitmap(bitmap, maxW, maxH);
		}
		
		return bitmap;
	}
	
	private static int computeSampleSize(String filePath, int maxW, int maxH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    double w = (double)options.outWidth;
	    double h = (double)options.outHeight;
	    // This takes the larger axis ratio, rounded up. For example, 3000x2000 into 640x480 gives
	    // max(4.69, 4.17), which becomes 5.
	    int sampleSize = (int) Math.ceil(Math.max(w / (double)maxW, h / (double)maxH));
	    
	    return sampleSize;
	}

}
