/*
 * Builds downsampled bitmaps for files whose names suggest an image, at one of three target sizes
 * in dp: list thumbnails, local grid tiles and remote grid tiles. Each request reads the file
 * twice, first for its dimensions and then to decode it at a power-of-two sample size.
 */
package de.sydevia.smartdrive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;

import de.sydevia.smartdrive.SmartDriveApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helper to handle bitmap related stuff
 */
public class ImageUtils {

	private static final String LOGTAG = "ImageUtils";

	private static final int THUMB_SIZE_LOCAL = 42; // dp

	private static final int THUMB_SIZE_GRID_LOCAL = 128; // dp
	private static final int THUMB_SIZE_GRID_REMOTE = 192; // dp

	public static Bitmap createGridThumbnailRemote(File file) {
		return createThumbnail(file, true, false);
	}
	public static Bitmap createGridThumbnailLocal(File file) {
		return createThumbnail(file, true, true);
	}

	public static Bitmap createThumbnail(File file) {
		return createThumbnail(file, false, false);
	}
	
	private static Bitmap createThumbnail(File file, boolean isGrid, boolean isLocal) {
		// A null file or a name that does not suggest an image returns null without opening the
		// file.
		if(file != null && SmartDriveUtils.isFilenameSuggestsImageFile(file.getName())){
			if(isGrid&&isLocal){
				return createBitmap(file, THUMB_SIZE_GRID_LOCAL);
			}
			else if(isGrid&&!isLocal){
				return createBitmap(file, THUMB_SIZE_GRID_REMOTE);
			}
			else{
				return createBitmap(file, THUMB_SIZE_LOCAL);
			}
		}
		
		return null;
	}

	private static Bitmap createBitmap(File file, int size) {
		Bitmap bitmap = null;
		
		// Converts the dp size to pixels for the current display; for example, 42 dp at density
		// 2.0 gives 84 px.
		float image_px_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                size, 
                SmartDriveApplication.getContext().getResources().getDisplayMetrics());
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(file)) {
				BitmapFactory.decodeStream(in, null, options);
			}

			// power of two sample size that brings the larger side close to the target size
			int scale = 1;
			if (options.outHeight > image_px_size || options.outWidth > image_px_size) {
				// log(target/max)/log(0.5) is log2 of max/target, rounded to the nearest power of
				// two. For example, a target of 84 px and a 4000x3000 image give log2(47.6)=5.57,
				// which rounds to 6, so scale is 64 and the decoded bitmap is about 62x46. The
				// result can therefore fall below the target.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(image_px_size / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}

			BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			scaledOptions.inSampleSize = scale;
			try (FileInputStream in = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(in, null, scaledOptions);
			}

		} catch (IOException e) {
			// A missing or unreadable file is logged and null is returned; other decode failures
			// also give null from decodeStream.
			Log.e("SmartDrive thumb", e.getLocalizedMessage(), e);
		}

		return bitmap;
	}
}
