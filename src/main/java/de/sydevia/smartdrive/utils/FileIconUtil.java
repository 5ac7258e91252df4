/*
 * Maps a file name to a drawable icon id by looking up its extension in category sets loaded from
 * string-array resources. The constructor fills the static sets, so every instance shares them,
 * and a later instance reloads only sets that are still null or empty. getFileIcon tests the
 * categories in a fixed order and returns the first match, or the generic file icon when none
 * matches. The constructor is the only place the sets are filled, so any instance that can call
 * getFileIcon already has them loaded.
 */
package de.sydevia.smartdrive.utils;

import android.content.Context;

import de.sydevia.smartdrive.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileIconUtil {

	/**
	 * Init arrays
	 */
	private static Set<String> pdfDatatypes;
	private static Set<String> musicDatatypes;
	private static Set<String> videoDatatypes;
	private static Set<String> calcDatatypes;
	private static Set<String> writerDatatypes;
	private static Set<String> txtDatatypes;
	private static Set<String> imgDatatypes;
	private static Set<String> zipDatatypes;
	private static Set<String> flashDatatypes;
	private static Set<String> powerpointDatatypes;
	
	/**
	 * These are loaded and queried like the sets above. They are tested last in getFileIcon, with
	 * keynote and pages ahead of powerpoint and numbers.
	 */
	private static Set<String> numbersDatatypes;
	private static Set<String> keynoteDatatypes;
	private static Set<String> pagesDatatypes;
	
	/**
	 * Every construction runs the loading step, but only sets that are unset or empty are rebuilt,
	 * so constructing again after the first time costs little.
	 */
	public FileIconUtil(Context ctx) {
		initDatatypes(ctx);
	}
	
	/**
	 * one time init
	 * @param ctx current application context
	 */
	private synchronized void initDatatypes(Context ctx) {
		/** music datatypes */
		if(musicDatatypes == null || musicDatatypes.size() == 0) {
			musicDatatypes = new HashSet<String>();
			// HashSet.contains matches exact strings, so lookups are case-sensitive on whatever
			// getFileExtension returns.
			musicDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_music)));
		}
		
		/** video datatypes */
		if(videoDatatypes == null || videoDatatypes.size() == 0) {
			videoDatatypes = new HashSet<String>();
			videoDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_video)));
		}
		
		/** pdf datatypes */
		if(pdfDatatypes == null || pdfDatatypes.size() == 0) {
			pdfDatatypes = new HashSet<String>();
			pdfDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_pdf)));
		}
		
		/** calc datatypes */
		if(calcDatatypes == null || calcDatatypes.size() == 0) {
			calcDatatypes = new HashSet<String>();
			calcDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_calc)));
		}
		
		/** write datatypes */
		if(writerDatatypes == null || writerDatatypes.size() == 0) {
			writerDatatypes = new HashSet<String>();
			writerDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_writer)));
		}
		
		/** txt datatypes */
		if(txtDatatypes == null || txtDatatypes.size() == 0) {
			txtDatatypes = new HashSet<String>();
			txtDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_txt)));
		}
		
		/** image datatypes */
		if(imgDatatypes == null || imgDatatypes.size() == 0) {
			imgDatatypes = new HashSet<String>();
			imgDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_img)));
		}
		
		/** zip datatypes */
		if(zipDatatypes == null || zipDatatypes.size() == 0) {
			zipDatatypes = new HashSet<String>();
			zipDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_zip)));
		}
		
		/** flash datatypes */
		if(flashDatatypes == null || flashDatatypes.size() == 0) {
			flashDatatypes = new HashSet<String>();
			flashDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_flash)));
		}
		
		/** powerpoint datatypes */
		if(powerpointDatatypes == null || powerpointDatatypes.size() == 0) {
			powerpointDatatypes = new HashSet<String>();
			powerpointDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_powerpoint)));
		}
		
		/** numbers datatypes */
		if(numbersDatatypes == null || numbersDatatypes.size() == 0) {
			numbersDatatypes = new HashSet<String>();
			numbersDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_numbers)));
		}
		
		/** keynote datatypes */
		if(keynoteDatatypes == null || keynoteDatatypes.size() == 0) {
			keynoteDatatypes = new HashSet<String>();
			keynoteDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_keynote)));
		}
		
		/** pages datatypes */
		if(pagesDatatypes == null || pagesDatatypes.size() == 0) {
			pagesDatatypes = new HashSet<String>();
			pagesDatatypes.addAll(Arrays.asList(ctx.getResources().getStringArray(R.array.datatype_pages)));
		}
	}
	
	/**
	 * Gets the matching icon id for the filename
	 * @param filename
	 * @return drawable resource id of the icon
	 */
	public int getFileIcon(String filename){
		// The order decides ties. An extension listed in more than one array gets the icon of the
		// first category checked; for example, one in both the image and zip arrays gets ic_image.
		if(isImageFile(filename)){
			return R.drawable.ic_image;
		}
		else if(isWriteFile(filename)){
			return R.drawable.ic_write;
		}
		else if(isCalcFile(filename)){
			return R.drawable.ic_calc;
		}
		else if(isMusicFile(filename)){
			return R.drawable.ic_music;
		}
		else if(isVideoFile(filename)){
			return R.drawable.ic_video;
		}
		else if(isPDFFile(filename)){
			return R.drawable.ic_pdf;
		}
		else if(isTxtFile(filename)){
			return R.drawable.ic_txt;
		}
		else if(isZipFile(filename)){
			return R.drawable.ic_zip;
		}
		else if(isFlashFile(filename)){
			return R.drawable.ic_flash;
		}
		else if(isKeynoteFile(filename)){
			return R.drawable.ic_keynote;
		}
		else if(isPagesFile(filename)){
			return R.drawable.ic_pages;
		}
		else if(isPowerpointFile(filename)){
			return R.drawable.ic_ppt;
		}
		else if(isNumbersFile(filename)){
			return R.drawable.ic_numbers;
		}
		
		// Default empty icon
		return R.drawable.ic_file;
	}
	
	/**
	 * Each is*File helper extracts the extension again, so one getFileIcon call can compute it up
	 * to thirteen times before it falls back to the default.
	 */
	private boolean isKeynoteFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		// This reads the static set directly. It is non-null here because initDatatypes assigns
		// every null set before any instance exists.
		return keynoteDatatypes.contains(datatype);
	}
	
	private boolean isPagesFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return pagesDatatypes.contains(datatype);
	}
	
	private boolean isNumbersFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return numbersDatatypes.contains(datatype);
	}
	
	private boolean isPowerpointFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return powerpointDatatypes.contains(datatype);
	}
	
	private boolean isFlashFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return flashDatatypes.contains(datatype);
	}
	
	private boolean isZipFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return zipDatatypes.contains(datatype);
	}
	
	/**
	 * Checked first by getFileIcon, so image extensions take precedence over every other category.
	 */
	private boolean isImageFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return imgDatatypes.contains(datatype);
	}
	
	private boolean isWriteFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return writerDatatypes.contains(datatype);
	}
	
	private boolean isCalcFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return calcDatatypes.contains(datatype);
	}
	
	private boolean isVideoFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return videoDatatypes.contains(datatype);
	}
	
	private boolean isTxtFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return txtDatatypes.contains(datatype);
	}
	
	/**
	 * Music is checked before video, so an extension listed in both arrays gets the music icon.
	 */
	private boolean isMusicFile(String filename){
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return musicDatatypes.contains(datatype);
	}

	/**
	 * Checked sixth, after the image, writer, calc, music and video sets.
	 */
	private boolean isPDFFile(String filename) {
		String datatype = SmartDriveUtils.getFileExtension(filename);
		return pdfDatatypes.contains(datatype);
	}
	
}
