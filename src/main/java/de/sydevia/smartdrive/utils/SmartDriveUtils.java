/*
 * Static helpers shared across the app. They build intents for sharing, viewing and the image
 * gallery, encode and decode remote paths for content-provider URIs, and measure the per-user
 * temp, thumbnail and sync folders against the "cachesize" preference. They also check
 * connectivity, roaming and battery before transfers, and start services, sync threads and alarms.
 * Remote paths are rooted at "." and map onto a per-user sync folder. The per-user folder getters
 * throw when the stored username is shorter than four characters, so every size and cache method
 * needs a logged-in user. An MD5 cache keyed by absolute path avoids rehashing unchanged files.
 */
package de.sydevia.smartdrive.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.ImageZoomFragmentActivity;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.BackupHistoryState;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.BackupHistoryContentProvider;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.data.json.Userinfo;
import de.sydevia.smartdrive.fragment.ImageZoomFragment;
import de.sydevia.smartdrive.service.DownloadUploadService;
import de.sydevia.smartdrive.service.ProgressUpdate;
import de.sydevia.smartdrive.service.SmartdriveSyncDaemonService;
import de.sydevia.smartdrive.service.thread.DownSyncThread;
import de.sydevia.smartdrive.service.thread.UpSyncThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartDriveUtils {

	/**
	 * Tag passed to every Log call in this class, including those inside the nested MD5 cache.
	 */
	private static final String LOGTAG = "SmartDriveUtils";
	/**
	 * The two values returned by getCurrentConnectionType.
	 * isNetworkConnectionAllowedOnCurrentConnection tests them with contains() against the stored
	 * preference, so a preference holding both strings allows both network kinds.
	 */
	public static final String CONNECTION_TYPE_WLAN = "WLAN";
	public static final String CONNECTION_TYPE_3G = "3G";
	
	/**
	 * Binary units. getInfoStringSize picks the largest unit that the byte count strictly exceeds.
	 */
	static final long BYTES_KB = 1024;
    static final long BYTES_MB = BYTES_KB * 1024;
    static final long BYTES_GB = BYTES_MB * 1024;
    static final long BYTES_TB = BYTES_GB * 1024;
    /**
     * Maximum number of trailing file-name characters that computeProgress keeps.
     */
    private static final int LENGTH_PROGRESS = 20;
    /**
     * Placeholder that replaces '%' before URL encoding. decodeWithPercentReplacement turns it
     * back into '%', so a literal percent in a path survives the encode and decode round trip. A
     * real path that already contains this exact text would be changed by that decode.
     */
    private static final String THIS_WAS_A_PERCENT = "???$___THIS_WAS_A_PERCENT__$";
    /**
     * Process-wide cache shared by every getMd5Checksum call.
     */
    private static final MD5LRUCache MD5_CACHE = new MD5LRUCache();
    private static final int LENGTH_BREADCRUMB = 32;
    
	/**
	 * Battery percentage at or below which isBatteryLevelTooLow reports true when the device is
	 * not charging.
	 */
	private static final int BATTERY_LEVEL_LOWEST = 30;
	
	/**
	 * Reads the manifest versionCode of this package. It returns -1 when the lookup fails.
	 * isChangelogShouldBeShown compares the result with the last stored version code.
	 */
	public static int getVersionCode(Context ctx){
		int version = -1;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e1) {
            Log.e(LOGTAG, "Name not found", e1);
        }
		
		
		return version;
	}
	
	/**
	 * Returns an empty string instead of throwing when the package lookup fails.
	 * getUserAgentString embeds this value.
	 */
	public static String getVersionName(Context context){
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOGTAG, "Name not found", e);

		}
		return versionName;
	}
	
	
	/**
	 * Keeps only the part after the last separator. When that name is longer than 20 characters,
	 * only its last 20 are kept, with "..." in front. For example, the 25-character name
	 * "abcdefghijklmnopqrstuvwxy" becomes "...fghijklmnopqrstuvwxy".
	 */
	public static String computeProgress(String path){
		String tmpPath = getFileName(path);
		
		if (tmpPath.length() > LENGTH_PROGRESS){
			tmpPath = ("..." + tmpPath.subSequence(tmpPath.length() - LENGTH_PROGRESS, tmpPath.length()));
		}
		return tmpPath;
	}
	
	
	/**
	 * Throws on a null path. It first broadcasts a media-scan request for the file so the media
	 * store indexes it, then returns an ACTION_SEND intent carrying the file URI as EXTRA_STREAM
	 * with a generic binary type. The intent is only built here, not started.
	 */
	public static Intent buildShareIntentForAll (Context ctx, String filePath){
		if(filePath == null)
	    	throw new IllegalArgumentException("imagepath shouldn't be null!");
		
		Uri  uri = Uri.fromFile(new File(filePath));
		
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)); // update the broadcast receiver so that the newly added file is recognized

		Intent intent = new Intent(Intent.ACTION_SEND); // build intent
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    intent.setType("binary/octet-stream"); // support all types of files
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    
	    return intent;
	}
	
	
	public static Intent buildShareIntentForImage(Context ctx, String imagePath){
		if(imagePath == null)
	    	throw new IllegalArgumentException("imagepath shouldn't be null!");
		
		Uri  uri = Uri.fromFile(new File(imagePath));
		
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)); // update the broadcast receiver so that the newly added picture is recognized

		Intent intent = new Intent(Intent.ACTION_SEND); // build intent
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    intent.setType("image/*"); // support all kind of images
	    
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    
	    return intent;
	}
	
	
	/**
	 * Opens the zoom activity for an entry identified by its remote-file id, which the fragment
	 * reads from the extra.
	 */
	public static Intent buildRemoteGalleryIntent(Context ctx, Long remoteFileId){
		Intent intent = buildGalleryIntent(ctx, false);
		intent.putExtra(ImageZoomFragment.EXTRA_REMOTEFILE_ID, remoteFileId);
		return intent;
	}
	
	
	/**
	 * Opens the zoom activity for a file on the device, passing its path as an extra instead of an
	 * id.
	 */
	public static Intent buildLocalGalleryIntent(Context ctx, String localPath){
		Intent intent = buildGalleryIntent(ctx, true);
		intent.putExtra(ImageZoomFragment.EXTRA_LOCAL_FILE_PATH, localPath);
		return intent;
	}

	
	/**
	 * Both gallery builders share this intent. SINGLE_TOP reuses a zoom activity that is already
	 * on top instead of stacking a second one, which then receives the new extra through
	 * onNewIntent.
	 */
	private static Intent buildGalleryIntent(Context ctx, boolean isLocal) {
		Intent intent = new Intent(ctx, ImageZoomFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		return intent;
	}
	
	
	/**
	 * The MIME type comes from the extension of the URI-encoded path, so names with spaces or
	 * special characters still yield an extension. The intent data, however, is a file URI built
	 * from the raw path.
	 */
	public static Intent buildStartIntent(String path) {

		String encpath = preparePath(path);
		String extension = getFileExtension(encpath);
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		Intent startIntent = new Intent();
		startIntent.setAction(android.content.Intent.ACTION_VIEW);
		startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// A type is set only when the lookup gave a non-blank value. Otherwise the resolver has to
		// infer the type from the URI alone.
		if (mimetype != null && !"".equals(mimetype.trim())) {
			startIntent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
		} else {
			startIntent.setData(Uri.fromFile(new File(path)));
		}
		
		return startIntent;
	}
	
	
	/**
	 * The extension is lowercased so that, for example, "PHOTO.JPG" and "photo.jpg" give the same
	 * lookup. Any MIME type containing "image", such as "image/png", counts. An unknown extension
	 * counts as not an image.
	 */
	public static boolean isFilenameSuggestsImageFile(String filenameOrPath){
		
		String encpath = preparePath(filenameOrPath);
		String extension = getFileExtension(encpath).toLowerCase(Locale.ENGLISH);
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		return mimetype != null && mimetype.contains("image");
	}
	

	/**
	 * A null path gives "". MimeTypeMap.getFileExtensionFromUrl is tried first on the lowercased
	 * path. When it returns "" (for example, for characters it refuses), the text after the last
	 * dot is taken in its original case. With no dot at all the result is "", so "notes" gives ""
	 * and "a/b.txt" gives "txt".
	 */
	public static String getFileExtension(String path) {
	
		String ext;
		if (path == null) {
			ext = "";
		} else {
			ext = MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase(Locale.ENGLISH));
			if ("".equals(ext)) {
				int dotPos = path.lastIndexOf('.');
				if (dotPos >= 0) {
					ext = path.substring(dotPos + 1);
				} else {
					ext = "";
				}
			}
		}
		return ext;
	}
	
	
	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY, which is the set an
	 * implicit startActivity can reach. Calling it before starting an intent avoids an
	 * ActivityNotFoundException.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	
	/**
	 * Turns a raw filesystem path into its percent-encoded form through a file URI. For example,
	 * "/sdcard/a b.jpg" becomes "/sdcard/a%20b.jpg". It feeds MIME lookups and createURIfromPath,
	 * and it throws on null.
	 */
	public static String preparePath(String path) {
		if(path == null) throw new IllegalArgumentException("path cannot be null");
			
		Uri pathUri = Uri.fromFile(new File(path));
		
		return pathUri.getEncodedPath();
	}
	
	
	/**
	 * Remote paths are rooted at ".", for example "./Photos/a.jpg". Any string starting with a dot
	 * counts as remote, and a null path throws a NullPointerException.
	 */
	public static boolean isRemoteFile(String path) {
		return path.startsWith(".");
	}

	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The first child
	 * that cannot be deleted makes it return false at once, leaving the remaining entries and the
	 * directory in place. A path that does not exist returns true. A directory whose listing comes
	 * back null also returns true and stays on disk.
	 */
	public static boolean deleteDir(File f) {

		boolean result = true;
		
		if (f == null){
            throw new IllegalArgumentException("file cannot be null");
		}

		if (f.exists()) {		
			if (f.isDirectory()) {
				File[] entries = f.listFiles();
				if(entries == null){
					return result;
				}

				for (File file : entries) {
					boolean success = deleteDir(file);
					if (!success) {
						return false;
					}
	            }
			}
			result = f.delete();
		}

		return result;
	}
	
	
	/**
	 * Builds the folder-entries URI by appending the percent-preserving encoded path. It notifies
	 * only observers registered on the URI built with that same encoding.
	 */
	public static void notifyObserver(String path){
		Uri notificationUri = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER, encodeWithPercentReplacement(path));
		notifyObserver(notificationUri);
	}
	
	
	/**
	 * Uses the global application context. Passing a null observer means no registered observer is
	 * skipped.
	 */
	public static void notifyObserver(Uri notifyUri){
		SmartDriveApplication.getContext().getContentResolver().notifyChange(notifyUri, null);
	}
	
	
	/**
	 * Encodes each segment on its own so the "/" separators stay literal. Empty segments are
	 * dropped, so leading, doubled and trailing slashes collapse, and input with no non-empty
	 * segment gives "". For example, "a b//c/" becomes "/a%20b/c".
	 */
	public static String encodePath(String pathString){
		
		String pathFragments[] = pathString.split("/");
		String result = "";

			for (String fragment: pathFragments) {

	    		if (!"".equals(fragment)) {
	    			try {
	    				result = result + "/" + URLEncoder.encode(fragment, "UTF-8");
	    			} catch (UnsupportedEncodingException e) {
	    	            throw new RuntimeException("UTF-8 not supported!", e);
	    			}
	    		}
    		}
		
			// URLEncoder writes spaces as '+', and this turns them into "%20". A literal '+' in a
			// name was already encoded as "%2B", so the replacement does not touch it.
			return result.replaceAll("\\+", "%20");
	}
	
	
	/**
	 * Encodes path string using URLEncoder but makes sure percent (%) chars are preserved.
	 * @param path the path to encode.
	 * @return the encoded path string.
	 */
	public static String encodeWithPercentReplacement(String path) {

		if (path == null){
			throw new IllegalArgumentException("path cannot be null");
		}

		// For example, "50%" becomes "50" plus the placeholder. The placeholder's own '?' and '$'
		// characters are then percent-encoded like any other text, and
		// decodeWithPercentReplacement reverses both steps.
		String tmpPath = path.replace("%", THIS_WAS_A_PERCENT);

		try {
			// URLEncoder produces form encoding, where a space is '+'. Path consumers expect
			// "%20", so the pluses are replaced after encoding.
			return URLEncoder.encode(tmpPath, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Could not encode string: " + tmpPath, e);
		}
	}

	
	/**
	 * Same as encodeWithPercentReplacement but without the placeholder, so '%' becomes "%25".
	 * getDownloadToken uses this form, while getUploadToken and notifyObserver use the placeholder
	 * form. The two give different URIs for a path that contains '%'.
	 */
	public static String encodeNoPercentReplacement(String path){
		if (path == null){
			throw new IllegalArgumentException("path cannot be null");
		}
		
		try {
			return URLEncoder.encode(path, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Could not encode string: " + path, e);
		}
	}
	
	
	/**
	 * URL-decoding first restores the placeholder text from its encoded characters, and the
	 * placeholder is then turned back into '%'. URLDecoder also turns any remaining '+' into a
	 * space.
	 */
	public static String decodeWithPercentReplacement(String path){
		
		try {
			return URLDecoder.decode(path, "UTF-8").replace(THIS_WAS_A_PERCENT, "%");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Could not decode string: " + path, e);
		}
	}
	
	
	/**
	 * Plain UTF-8 URL decode. It is the counterpart of encodeNoPercentReplacement.
	 */
	public static String decodeNoPercentReplacement(String path){
		try {
			return URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Could not decode string: " + path, e);
		}
	}
	
	
	/**
	 * The unit is chosen by strict comparison, so exactly 1024 bytes stays in the byte pattern
	 * while 1025 switches to KB. The count is converted to float, divided by the unit, formatted
	 * with the localized DecimalFormat pattern, and inserted into the localized size string. For
	 * example, 1572864 bytes is over 1 MB and is shown as 1.5 in the MB pattern.
	 */
	public static String getInfoStringSize(long bytes){
		Context context = SmartDriveApplication.getContext();
    	
    	String formatString = context.getString(R.string.resourceSizePatternByte);
		String numberFormatPattern = context.getString(R.string.numberFormatPatternFileSizeByte);
		
		float sizeFloat = Long.valueOf(bytes).floatValue();
		
    	if(bytes > BYTES_TB){
    		formatString = context.getString(R.string.resourceSizePatternTB);
    		numberFormatPattern = context.getString(R.string.numberFormatPatternFileSizeTB);
    		sizeFloat /= BYTES_TB;
    	}else if(bytes > BYTES_GB){
    		formatString = context.getString(R.string.resourceSizePatternGB);
    		numberFormatPattern = context.getString(R.string.numberFormatPatternFileSizeGB);
    		sizeFloat /= BYTES_GB;
    	}else if(bytes > BYTES_MB){
    		formatString = context.getString(R.string.resourceSizePatternMB);
    		numberFormatPattern = context.getString(R.string.numberFormatPatternFileSizeMB);
    		sizeFloat /= BYTES_MB;
    	}else if(bytes > BYTES_KB){
    		formatString = context.getString(R.string.resourceSizePatternKB);
    		numberFormatPattern = context.getString(R.string.numberFormatPatternFileSizeKB);
    		sizeFloat /= BYTES_KB;
    	}
    	
    	DecimalFormat decimalFormat = new DecimalFormat( numberFormatPattern );
    	
    	return String.format(formatString, decimalFormat.format(sizeFloat));
	}
	
	
	/**
	 * A non-remote destination returns "". The remote root "." gets its token from a server
	 * property request. Any other remote path reads the "uploadtoken" column of its cached
	 * provider entry, and the result stays "" when no row matches. The cursor is always closed in
	 * the finally block.
	 */
	public static String getUploadToken(String destination) {
		
		String uploadtoken = "";
		boolean isDestinationRemote = isRemoteFile(destination);

		if (isDestinationRemote) {
			if (destination.equals(".")) {
				JsonAccessStrategy jsonAccessStrategy = new JsonAccessStrategy();
				uploadtoken = jsonAccessStrategy.getUploadTokenFromProp(destination);
			}
			else {
				Cursor cr = null;
				try {
					cr = SmartDriveApplication.getContext().getContentResolver().query(Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodeWithPercentReplacement(destination)), null, null, null, null);
					if (cr != null){
						if (cr.moveToNext()){
							uploadtoken = cr.getString(cr.getColumnIndex("uploadtoken"));
						}
					}
				} finally {
					if (cr != null) {
						cr.close();
					}
				}
			}
		} 
		
		return uploadtoken;
	}
	

	/**
	 * Same provider lookup as getUploadToken, reading "downloadtoken". It has no special case for
	 * the root and encodes the path without the percent placeholder.
	 */
	public static String getDownloadToken(String source) {
		
		String downloadtoken = "";
		boolean isSourceRemote = isRemoteFile(source);

		if(isSourceRemote){
			Cursor cr = null;
			try{
				cr = SmartDriveApplication.getContext().getContentResolver().query(Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, encodeNoPercentReplacement(source)), null, null, null, null);
				if (cr != null){
					if (cr.moveToNext()){
						downloadtoken = cr.getString(cr.getColumnIndex("downloadtoken"));
					}
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
		} 
		
		return downloadtoken;
	}


	/**
	 * Asks the content resolver for the DATA column of the URI and returns the filesystem path
	 * stored in the first row. This is meant for media-store URIs.
	 */
	public static String getPathOfUri(Uri uri){
		Cursor cursor = null;
		try {
			cursor =  SmartDriveApplication.getContext().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor == null) return null;
			
			// An empty cursor gives null, as no cursor does.
			if (!cursor.moveToFirst()) return null;
			return cursor.getString(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	public static URI createURIfromPath(String source) {
		String tmpSource = SmartDriveUtils.preparePath(source);
		return URI.create("file://" + tmpSource);
	}


	/**
	 * Only the name part of the file argument is appended, so a full source path can be passed.
	 * For example, ("./Docs", "/sdcard/x.pdf") gives "./Docs/x.pdf".
	 */
	public static String buildDestPath(String folder, String file) {
		return folder + "/" + SmartDriveUtils.getFileName(file);
	}
	
	
	/**
	 * Returns an SQL ORDER BY fragment. "name" sorts by name only, ignoring case. "size" and
	 * "date" sort by filesize or lastmodified first, with the uppercased name as a tie-breaker.
	 * Any other value, including null, adds no first column, so the fragment is ", UPPER(name)
	 * ASC" with its leading comma.
	 */
	public static String generateSortOrder(String sortOrder){
		StringBuilder orderBy = new StringBuilder("");
		String sortOrderClause;
		if ("name".equals(sortOrder)) {
			orderBy.append("UPPER (").append("name").append(") ASC");
			sortOrderClause = orderBy.toString();
		}else {
			if ("size".equals(sortOrder)){
				orderBy.append("filesize").append(" ASC");
			}else if ("date".equals(sortOrder)) {
				orderBy.append("lastmodified").append(" ASC");
			}

			orderBy.append(", UPPER(").append("name").append(") ASC");

			sortOrderClause = orderBy.toString();
		}
		
		return sortOrderClause;
	}
	
	
	/**
	 * Returns everything after the last separator. Without a separator, lastIndexOf gives -1 and
	 * the whole string comes back. A trailing separator gives "".
	 */
	public static String getFileName(String path){
		return path.substring(path.lastIndexOf(SmartDriveConstants.FILESYSTEM_SEPARATOR) + 1);
	}
	
	
	/**
	 * Cuts at the last dot anywhere in the string, not just in the name. So "photo.jpg" gives
	 * "photo", "README" stays unchanged, and "dir.v2/file" gives "dir".
	 */
	public static String getFileNameBase(String path){
		String base;
		if (path.contains(".")) {
			base = path.substring(0, path.lastIndexOf("."));
		} else {
			base = path;
		}
		return base;
	}
	
	
	/**
	 * Both folder deletions are attempted even if the first fails, and the in-memory thumbnail
	 * cache is cleared either way. The result is true only when both folders were removed. It
	 * throws if the stored username is invalid.
	 */
	public static boolean deleteCachedFilesForCurrentUser(){
		boolean successThumbs = SmartDriveUtils.deleteDir(new File(getUserSpecificThumbFolder()));
		boolean successTemp = SmartDriveUtils.deleteDir(new File(getUserSpecificTempFolder()));
		
		ThumbCache.getInstance().clear();
		
		return successThumbs && successTemp;
	}
	
	
	/**
	 * Runs only when external storage is mounted, read-only included, because write access is not
	 * required here. Without storage it returns false without touching the thumbnail cache.
	 */
	public static boolean deleteThumbnailsFolderForCurrentUser(){
		
		boolean success = false;
		
		if(SmartDriveUtils.hasStorage(false)){
			success = SmartDriveUtils.deleteDir(new File(getUserSpecificThumbFolder()));
			
			ThumbCache.getInstance().clear();
		}
		
		return success;
	}
	
	
	/**
	 * The result reflects only whether storage was available. A failure in either mkdirs call is
	 * not reported.
	 */
	public static boolean createCacheFolders(){
		
		boolean created = false;
		
		if(SmartDriveUtils.hasStorage(false)){
			SmartDriveUtils.createTempFolder();
			SmartDriveUtils.createThumbnailsFolder();
			created = true;
		}
		
		return created;
		
	}
	
	
	/**
	 * mkdirs also returns false when the folder already exists, so that result is ignored.
	 */
	public static void createTempFolder(){
		if( !(new File(getUserSpecificTempFolder()).mkdirs()) ){
		}
	}
	
	
	public static void createThumbnailsFolder(){
		if( !(new File(getUserSpecificThumbFolder()).mkdirs()) ){
		}
	}
	
	
	/**
	 * Adds the temp and thumbnail folder sizes and truncates to whole megabytes. For example, 150
	 * MB plus 900 KB gives 150. The sync folder is not included.
	 */
	public static int getCacheFolderSize(){
		File dlFolder = new File(getUserSpecificTempFolder());
		long size = getFolderSize(dlFolder);
		File thFolder = new File(getUserSpecificThumbFolder());
		size += getFolderSize(thFolder);
		return (int)(size/1024/1024);
	}
	
	
	/**
	 * Recursively computes size of the folder based upon the size of its contents.
	 * @param file the folder to compute the size for.
	 * @return size of "file".
	 */
	private static long getFolderSize(File file) {
		long size = 0;

		// A null or missing file counts as 0. A plain file returns its own length, so the method
		// also works on single files.
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				final File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.isFile()){
						size = size + f.length();
					}else{
						size = size + getFolderSize(f);
					}
				}
			} else {
				size += file.length();
			}
		}

		return size;
	}
	
	
	public static boolean validateEmail(String emailAddresses){
		boolean valid;

		if (emailAddresses.contains(",")){
			valid = true;
			StringTokenizer st = new StringTokenizer(emailAddresses.trim(), ",");
			while (st.hasMoreTokens()){
				String token = st.nextToken();
				// Once a token fails, valid stays false for the rest of the loop, because the &&
				// short-circuits further checks.
				if( valid && SmartDriveUtils.validateSingleEmail(token)){
					valid = true;
				} else {
					valid = false;
				}
			}
		} else {
			valid = SmartDriveUtils.validateSingleEmail(emailAddresses.trim());
		}
		
		return valid;
	}
	
	
	/**
	 * Checks if external storage is available for read/write.
	 * @param requireWriteAccess requires write access.
	 * @return true if external storage is available, false otherwise.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		// A read-write mount always qualifies. A read-only mount qualifies only when the caller
		// does not need to write.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	
	/**
	 * Compares the "cachesize" preference, in megabytes, with the truncated megabyte usage from
	 * getCacheFolderSize. It is true only when usage is strictly above the limit, so 100.9 MB used
	 * against a limit of 100 gives false. A non-numeric preference throws NumberFormatException.
	 */
	public static boolean isCacheUsageTooMuch(){
		String maxCache = PreferenceUtils.getString("cachesize", "100");
		int max = Integer.valueOf(maxCache);
		int current = getCacheFolderSize();
		if(max < current){
			return true;
		}else{
			return false;
		}
	}
	
	
	private static boolean validateSingleEmail(String email){
		boolean valid;
		String regex = ".+@.+\\.[a-z]+";
		
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();
		
		StringTokenizer st = new StringTokenizer(email, ".");
		String lastToken = null;
		while (st.hasMoreTokens()) {
		    lastToken = st.nextToken();
		}
		
		if(	matchFound && 
			lastToken != null &&
			lastToken.length() >= 2 &&
			email.length() - 1 != lastToken.length()){
			
			valid = true;
		}else{
			
			valid = false;
		}
		return valid;
	}
	
	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	private static boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) SmartDriveApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    if (info != null && info.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	
	/**
	 * Reads the network from the global application context, not from ctx. It returns "3G" for
	 * mobile, "WLAN" for Wi-Fi, and null when offline or on any other network type.
	 */
	public static String getCurrentConnectionType(Context ctx){
	
	    String connectionType = null;
	    Context context = SmartDriveApplication.getContext();
	    if (isOnline()) {
	        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if(conManager != null){
		        NetworkInfo nInfo = conManager.getActiveNetworkInfo();
		        if(nInfo != null){
			        int type = nInfo.getType();
			        switch (type) {
			        case ConnectivityManager.TYPE_MOBILE:
			        	connectionType = CONNECTION_TYPE_3G;
			        	break;
			        case ConnectivityManager.TYPE_WIFI:
			        	connectionType = CONNECTION_TYPE_WLAN;
			        	break;
			        default: break;
			        }
		        }
	        }
	    }
	    
	    return connectionType;
	}
	
	
	/**
	 * False when offline or on a mobile or other network.
	 */
	public static boolean isActiveConnectionWlan(){
		
		String currentConnectionType = getCurrentConnectionType(SmartDriveApplication.getContext());
		if(currentConnectionType != null && currentConnectionType.equals(CONNECTION_TYPE_WLAN)){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Shorthand for the file case, where the size is shown in human-readable units.
	 */
	public static String getInfoString(Resources resources, long lastModifiedDate, long filesize){
		return getInfoString(resources, lastModifiedDate, filesize, false);
	}

	
	/**
	 * For a folder, the number is inserted unformatted with the folder pattern. For a file, it
	 * goes through getInfoStringSize and uses the file pattern. Only the date is shown, formatted
	 * with the dateFormat resource.
	 */
	public static String getInfoString(Resources resources, long lastModifiedDate, long filesize, boolean isFolder){
		String sizeString = String.valueOf(filesize);
    	if( !isFolder ){    		
    		sizeString = getInfoStringSize(filesize);
    	}

		Date date = new Date(lastModifiedDate);

		String formattedDate = SmartDriveUtils.formatDate(date);
		return isFolder
			? resources.getString(R.string.explorer_folder_info_pattern, formattedDate, sizeString)
			: resources.getString(R.string.explorer_file_info_pattern, formattedDate, sizeString);
	}
	
	
	/**
	 * Same as getInfoString, but the timestamp includes the time, using the dateTimeFormat
	 * resource.
	 */
	public static String getInfoStringDateTime(Resources resources, long lastModifiedDate, long filesize, boolean isFolder){
		String date = SmartDriveUtils.formatDateTime(new Date(lastModifiedDate));
		String sizeString = String.valueOf(filesize);
    	if( !isFolder ){    		
    		sizeString = getInfoStringSize(filesize);
    	}
    	
		return isFolder
    			? resources.getString(R.string.explorer_folder_info_pattern, date, sizeString)
    			: resources.getString(R.string.explorer_file_info_pattern, date, sizeString);
	}
	
	
	/**
	 * Rejects names that start or end with a dot, empty names (the pattern needs at least one
	 * character), and names containing any of ? | " : / < > * or a backslash. For example, "a.b"
	 * is accepted and ".hidden" is not.
	 */
	public static boolean validateFolderName (String folderName){
		
		if(folderName.startsWith(".") || folderName.endsWith("."))
			return false;
		
		
		return folderName.matches("[^?|\":/<>\\*\\\\]+");
		
	}
	
	
	/**
	 * Maps the stored "storageDomain" preference to a locale. "com" and "ca" both map to US
	 * English, and an unknown or empty domain keeps the current locale. It returns the locale that
	 * was in effect before, which a caller can later pass to switchToLocale.
	 */
	public static Locale switchToLocaleBasedOnDomain (Context context){
		Resources standardResources = context.getResources();
		AssetManager assets = standardResources.getAssets();
		DisplayMetrics metrics = standardResources.getDisplayMetrics();

        Configuration config = new Configuration(standardResources.getConfiguration());
        Locale origLocale = config.locale;
        String currentDomain = PreferenceUtils.getString("storageDomain", "");
        
        if(currentDomain.equals("de")){
        	config.locale = Locale.GERMAN;
        }else if(currentDomain.equals("uk")){
        	config.locale = Locale.UK;
        }else if(currentDomain.equals("com")){
        	config.locale = Locale.US;
        }else if(currentDomain.equals("ca")){
        	config.locale = Locale.US;
        }else if(currentDomain.equals("fr")){
        	config.locale = Locale.FRENCH;
        }else if(currentDomain.equals("es")){
        	config.locale = new Locale("es");
        }else if(currentDomain.equals("pl")){
        	config.locale = new Locale("pl");
        } 
        new Resources(assets, metrics, config);
        
        return origLocale;
	}
	
	
	/**
	 * Both factors are cast to long before multiplying, so storage with more than 2^31 bytes does
	 * not overflow int arithmetic.
	 */
	public static long getTotalExternalStorageSize(){
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long sdTotalSize = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        
        return sdTotalSize;
	}
		
	
	/**
	 * Counts only blocks available to apps. If StatFs rejects the path, an
	 * IllegalArgumentException is rethrown with the path in its message.
	 */
	public static long getFreeSpaceOnExternalStorage(){
        long sdAvailSize = 0;
        try {
        	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            sdAvailSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (IllegalArgumentException e){
        	throw new IllegalArgumentException("statfs did not like this: " + Environment.getExternalStorageDirectory().getPath());
        }
        return sdAvailSize;     
	}
	
	
	/**
	 * Adds the temp, sync and thumbnail folder sizes in bytes. Each folder getter throws when no
	 * valid username is stored.
	 */
	public static long getUsedSpaceBySmartdrive() {
		// Get the cache and sync size
		File tempFolder = new File(getUserSpecificTempFolder());
        long currentlyUsed = getFolderSize(tempFolder);
		File syncFolder = new File(getUserSpecificSyncFolder());
        currentlyUsed += getFolderSize(syncFolder);
        File thumbFolder = new File(getUserSpecificThumbFolder());
        currentlyUsed += getFolderSize(thumbFolder);
        return currentlyUsed;
	}
	
	
	/**
	 * Bytes in the per-user sync folder only.
	 */
	public static long getUsedSpaceForSync() {
		// Get the sync size
		File folder = new File(getUserSpecificSyncFolder());
        long currentlyUsed = getFolderSize(folder);
        return currentlyUsed;
	}
	
	
	/**
	 * Bytes in the temp and thumbnail folders, the same sum as getCacheFolderSizeAsLong.
	 */
	public static long getUsedSpaceForCache() {
		// Get the cache size
		File tempFolder = new File(getUserSpecificTempFolder());
        long currentlyUsed = getFolderSize(tempFolder);
        File thumbFolder = new File(getUserSpecificThumbFolder());
        currentlyUsed += getFolderSize(thumbFolder);
        return currentlyUsed;
	}
	
	
	/**
	 * Formats the cache usage with getInfoStringSize.
	 */
	public static String getUsedSpaceForCacheBySmartdriveAsString() {
		// Get the cache size
		long usedSpace = getUsedSpaceForCache();
		String usedSpaceString = getInfoStringSize(usedSpace);
		return usedSpaceString;
	}	
	
	
	public static String getUsedSyncSpaceBySmartdriveAsString() {
		// Get the sync size
		long usedSpace = getUsedSpaceForSync();
		String usedSpaceString = getInfoStringSize(usedSpace);
		return usedSpaceString;
	}	
	
	
	public static String getUsedSpaceBySmartdriveAsString() {
		// Get the cache and sync size
		long usedSpace = getUsedSpaceBySmartdrive();
		String usedSpaceString = getInfoStringSize(usedSpace);
		return usedSpaceString;
	}	
	
	
	/**
	 * Converts the megabyte preference to bytes and subtracts current temp and thumbnail usage.
	 * For example, a limit of 100 gives 104857600 bytes minus usage. The result goes negative once
	 * usage exceeds the limit.
	 */
	public static long getFreeUsableSpaceInCache(){
		// Calculate free usable space
		String maxCacheSizeStr = PreferenceUtils.getString("cachesize", "100");
		long maxCacheSize = Long.parseLong(maxCacheSizeStr);
		maxCacheSize = maxCacheSize * 1024 * 1024;
        long currentlyUsed = getCacheFolderSizeAsLong();
        long usableFreeSpace = maxCacheSize - currentlyUsed;
        
        return usableFreeSpace;
	}
	
	
	/**
	 * Uses the same "cachesize" limit, but subtracts the sync folder's usage instead of the
	 * cache's.
	 */
	public static long getFreeUsableSpaceInSyncFolder(){
		// Calculate free usable space
		String maxCacheSizeStr = PreferenceUtils.getString("cachesize", "100");
		long maxCacheSize = Long.parseLong(maxCacheSizeStr);
		maxCacheSize = maxCacheSize * 1024 * 1024;
        long currentlyUsed = getSyncFolderSizeAsLong();
        long usableFreeSpace = maxCacheSize - currentlyUsed;
        
        return usableFreeSpace;
	}
	
	
	public static long getCacheFolderSizeAsLong(){
		// Get the cache size
		File dlFolder = new File(getUserSpecificTempFolder());
        long currentlyUsed = getFolderSize(dlFolder);
        File thFolder = new File(getUserSpecificThumbFolder());
        currentlyUsed += getFolderSize(thFolder);
        
        return currentlyUsed;  
	}
	
	
	public static long getSyncFolderSizeAsLong(){
		// Get the sync folder size
		File dlFolder = new File(getUserSpecificSyncFolder());
        long currentlyUsed = getFolderSize(dlFolder);
        
        return currentlyUsed;  
	}
	
	
	/**
	 * Copies the current configuration, sets the given locale on it, and builds a Resources object
	 * from the shared assets and metrics, using the same steps as switchToLocaleBasedOnDomain.
	 */
	public static void switchToLocale(Context context, Locale locale){
		Resources standardResources = context.getResources();
		AssetManager assets = standardResources.getAssets();
		DisplayMetrics metrics = standardResources.getDisplayMetrics();

        Configuration config = new Configuration(standardResources.getConfiguration());
        config.locale = locale;
        new Resources(assets, metrics, config);
	}
	

	/**
	 * Both the device's free space and the remaining cache budget must be at least the file
	 * length. A negative budget always fails.
	 */
	public static boolean isDownloadToCacheFolderPossible(long lenghtOfFile){
		
		long sdAvailSize = SmartDriveUtils.getFreeSpaceOnExternalStorage();
		long cacheAvailSize = SmartDriveUtils.getFreeUsableSpaceInCache();
		if (cacheAvailSize < lenghtOfFile || sdAvailSize < lenghtOfFile){
			return false;
		}
		else return true;
	}
	
	
	/**
	 * Moves "cachesize" to the next entry of the cache_sizes array resource. For an array of "50",
	 * "100", "200" with a current value of "100", it saves "200" and returns true. It returns
	 * false when the current value is the last entry or not in the array.
	 */
	public static boolean increaseCacheSize(Context ctx){
		
		String[] cacheSizes = ctx.getResources().getStringArray(R.array.cache_sizes);
		
		String currentCacheSize = PreferenceUtils.getString("cachesize", "100");
		boolean found = false;
		boolean increased;

		for(String iteratedValue: cacheSizes){
			if(found){
				//current value was found in previous cycle => choose this value
				PreferenceUtils.saveString("cachesize", iteratedValue);
				increased = true;
				return increased;
			} else if(iteratedValue.equals(currentCacheSize)){
				//current value found in current cycle => choose next value in next cycle
				found = true;
			}
		}
		//no higher value found
		increased = false;
		return increased;
	}
	
	
	/**
	 * Delegates directories to deleteDir and deletes plain files directly. Failures are ignored,
	 * and a missing path does nothing.
	 */
	public static void deleteFileOrFolder(String destination){
		File file = new File(destination);
		if(file.exists()){
			if(file.isDirectory()){
				deleteDir(file);
			}else{
				boolean success = file.delete();
				if (!success){
				}
			}
		}
	}
	
	
	/**
     * Deletes files based on oldest modification date on the cache folder.
     * @param targetFreeSpace expected source size
     * @return true if requested source is enough to be cached after the method exits, false otherwise.
     */
    public static boolean deleteOldestCacheFiles(long targetFreeSpace) {
        boolean success = false;
        File downloadFolder = new File(getUserSpecificTempFolder());
        // Only the top level of the temp folder is listed. Subfolders are File objects too, and
        // File.delete succeeds on them only when they are empty.
        File[] files = downloadFolder.listFiles();
        long deletedAmount = 0;
        // The budget is read once, before any deletion, and the deleted bytes are added to it.
        long freeSpaceInCache = SmartDriveUtils.getFreeUsableSpaceInCache();
        // Sort in ascending order
        Arrays.sort(files, new Comparator<File>() {

			public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        for (File file : files) {
            final long tmpAmount = file.length();
            if (file.delete()) {
                deletedAmount += tmpAmount;
            } // else not much we can do

            // Checked after each deletion, so at least one file is removed whenever the folder has
            // entries. For example, with 10 MB free and a 30 MB target, deleting 15 MB then 8 MB
            // gives 33 > 30 and stops. If every file is gone and the sum still does not exceed the
            // target, the result is false.
            if (deletedAmount + freeSpaceInCache > targetFreeSpace) {
                success = true;
                break;
            }
        }

        return success;
    }
    
    
    /**
     * Starts the download service with the SPACE_FREED operation code. The service decides what to
     * resume.
     */
    public static void wakeDownloadService(Context context) {
        Intent service = new Intent(context, DownloadUploadService.class);
        service.putExtra("DownloadUploadService.Operation", Operation.SPACE_FREED.getType());
        context.startService(service);
    }
    
    
    /**
     * Copies without progress reporting.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
    	copyFile(sourceFile, destFile, null);
    } 
	
	
    /**
     * The destination is always recreated empty first. Data is then moved with
     * FileChannel.transferFrom in chunks of at most 20000 bytes at increasing positions. The
     * listener, if any, receives the cumulative and total byte counts after each chunk. Both
     * streams are closed in the finally block.
     */
    public static void copyFile(File sourceFile, File destFile, ProgressUpdate asyncDownload) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		} else {
			destFile.delete();
			destFile.createNewFile();
		}

		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			fileInputStream = new FileInputStream(sourceFile);
			FileChannel source = fileInputStream.getChannel();
			fileOutputStream = new FileOutputStream(destFile);
			FileChannel destination = fileOutputStream.getChannel();
			final long totalSourceSize = source.size();
			
			long countTotal = 0;
            
            while (countTotal < totalSourceSize) {
                final long count = destination.transferFrom(source, countTotal, 20000);
                countTotal += count;
                if (asyncDownload != null) {
                    asyncDownload.updateProgress(countTotal, totalSourceSize);
                }
            }
		} finally {
			if (fileInputStream != null) {
					fileInputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}
    
    
    /**
     * The hit rectangle is read when the Runnable runs, so it reflects the layout at that moment.
     * It grows by 50 pixels on every side, so a 40 by 40 box becomes 140 by 140, and the parent
     * forwards touches in that area to the delegate view.
     */
    public static Runnable getTouchDelegateActionForEntryCheckbox(final View parent, final View delegate){
    	return new Runnable() {

			public void run() {
								
				Rect touchRect = new Rect();
				delegate.getHitRect(touchRect);
				touchRect.top -= Math.max(0, 50);
				touchRect.bottom += Math.max(0, 50);
				touchRect.left -= Math.max(0, 50);
				touchRect.right += Math.max(0, 50);
				
				TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);
				parent.setTouchDelegate(touchDelegate);
			}
		};
    }
    
    
    /**
     * Wraps the single path in a set and applies the set rule.
     */
    public static boolean isBackupFolderReadOnly(String path) {
    	HashSet<String> set = new HashSet<String>();
    	set.add(path);
    	return isBackupFolderReadOnly(set);
    }
    
    
    /**
     * Returns true if any path is exactly "./Backup" or lies under another device's backup folder,
     * and false otherwise, including for an empty set. The device id is the first segment after
     * "./Backup". For example, "./Backup/dev1/photos" gives "/dev1/photos" and then "dev1", while
     * "./Backup/dev1" takes the else branch and also gives "dev1". Null paths are skipped.
     */
    public static boolean isBackupFolderReadOnly(Set<String> set) {
    	boolean readOnly = true;
		for (String path : set) {
			if ("./Backup".equals(path)) {
		    	return readOnly;
		    } else if (path != null && path.contains("./Backup")) {
		    	String deviceID;
				String tmp = path.replace("./Backup", "");
				if (tmp.lastIndexOf("/") != 0) {
			    	deviceID = tmp.substring(1);
			    	int nextSlashIndex = deviceID.indexOf("/");
			    	if (nextSlashIndex != -1 && nextSlashIndex <= deviceID.length()){
			    		deviceID = deviceID.substring(0, nextSlashIndex);
			    	}
			    } else {
			    	if(tmp.length() >= 1){
			    		deviceID = tmp.substring(1);
			    	}else {
			    		deviceID = tmp;
			    	}
			    }
				// An empty id or this device's own id is writable, so the loop goes on to the next
				// path. Any other id ends the check as read-only.
				if (deviceID == null || deviceID.length() == 0 || SmartDriveConstants.DEVICE_ID.equals(deviceID)) {
				} else {
					return readOnly;
				}
		    }
		}
		readOnly = false;
		return readOnly;
    }
    
      
    /**
     * True when the current layout contains the detail container and it is visible, meaning list
     * and detail are shown side by side.
     */
    public static boolean isDualPane(Activity activity) {
		View detailsFrame = activity.findViewById(R.id.explorer_detail_fragment);
		return detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	}
    
    
    /**
     * Clears the stored flag for the offline error dialog so that it can be shown again.
     */
    public static void resetSessionOfflineDialog(){
    	PreferenceUtils.saveBoolean("offlineErrorDialog", false);
    }


    public static SmartDriveApplication getSmartDriveApplication(Activity activity) {
    	SmartDriveApplication sda = (SmartDriveApplication)activity.getApplication();
    	return sda;
    }
    
	/**
	 * Looks up the remote entry of the file's parent folder and reports that folder's shared flag.
	 */
	public static boolean isFileInSharedFolder(RemoteFile file) {
		
		String folderPath = file.getFolder();
		RemoteFile remoteFiles = RemoteFileHelper.getRemoteFileFromPath(folderPath);
		
		return remoteFiles.isSharedFolder();	
	}
	
	
	/**
	 * Cuts at the last "/", so "./a/b" gives "./a" and "./a" gives ".". A path with no "/" makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	public static String getParent(String path){
		if (path == null){
            throw new IllegalArgumentException("uri cannot be null");
		}
		if(path.equals(".")){
			throw new IllegalArgumentException("path cannot be remote root");
		}
				
		String parentFolder = path.substring(0, path.lastIndexOf("/"));
		
		return parentFolder;
	}
	
	
	/**
	 * Same result as getFileName, with an explicit null check.
	 */
	public static String getFolderNameFromPath(String path){
		if (path == null){
            throw new IllegalArgumentException("path cannot be null");
		}
		
		return path.substring(path.lastIndexOf(SmartDriveConstants.FILESYSTEM_SEPARATOR) + 1, path.length());
	}
	
	
	/**
	 * Removes exactly one trailing separator, so "a//" becomes "a/".
	 */
	public static String removeTrailingSeparator(String path){
		
		if (path == null){
            throw new IllegalArgumentException("path cannot be null");
		}
		
		if(path.endsWith(SmartDriveConstants.FILESYSTEM_SEPARATOR)){
        	path = path.substring(0, path.length() - 1);
        }
		
		return path;
	}
    
	
	/**
	 * Goes through an encoded file URI, so names with spaces and special characters resolve to the
	 * same file.
	 */
	public static boolean fileExists(String filename) {
		URI fileUri = SmartDriveUtils.createURIfromPath(filename);
		File file = new File(fileUri);
		return file.exists();
	}
	
	
	/**
	 * Uses the dateFormat resource pattern. Formatting always uses the English locale, so month
	 * and day names do not follow the device language.
	 */
	public static String formatDate(Date date){
		
		String format = SmartDriveApplication.getContext().getString(R.string.dateFormat);
		
		return formatDate(date, format);
	}
	
	
	public static String formatDateTime(Date date){
		String format = SmartDriveApplication.getContext().getString(R.string.dateTimeFormat);
		return formatDate(date, format);
	}
	
	
	/**
	 * A null date, or a null or empty pattern, gives an empty string instead of throwing.
	 */
	private static String formatDate(Date date, String format){
		return (date == null || format == null || format.length() == 0) ? "" : (new SimpleDateFormat(format, Locale.ENGLISH)).format(date);
	}
	
	
	public static void throwRefactoredError() {
		throw new RuntimeException("this function should have been already refactored");
	}


	public static void throwNoUsageFoundError() {
		throw new RuntimeException("this function seems never to be used");
	}


	/**
	 * Builds the File through the encoded file URI, the same way fileExists does.
	 */
	public static File fileFromPath(String path) {

		URI fileUri = SmartDriveUtils.createURIfromPath(path);
		return new File(fileUri);
	}


	/**
	 * Broadcasts the "newfiles" action with "filedestination". notifyRemovedFile sends the same
	 * action with "rmfile", so receivers tell the two apart by which extra is present.
	 */
	public static void notifyNewFile(String absolutePath) {
		Intent intent = new Intent();
	    intent.setAction("newfiles");
	    intent.putExtra("filedestination", absolutePath);
	    SmartDriveApplication.getContext().sendBroadcast(intent);
	}
	
	
	/**
	 * Asks receivers of "refreshList" to reload the folder given in "broadcastRefreshFolder".
	 */
	public static void notifyRefreshList(String absolutePath) {
		Intent intent = new Intent();
	    intent.setAction("refreshList");
	    intent.putExtra("broadcastRefreshFolder", absolutePath);
	    SmartDriveApplication.getContext().sendBroadcast(intent);
	}
	
	/**
	 * Same action as notifyNewFile, but the path goes in the "rmfile" extra.
	 */
	public static void notifyRemovedFile(String absolutePath) {
		Intent intent = new Intent();
	    intent.setAction("newfiles");
	    intent.putExtra("rmfile", absolutePath);
	    SmartDriveApplication.getContext().sendBroadcast(intent);
	}
	
	
	/**
	 * Divides as doubles, then truncates, so 1 of 3 gives 33. A total of 0 yields
	 * Integer.MAX_VALUE for a positive transferred count and 0 when both are 0. A null argument
	 * throws NullPointerException on unboxing.
	 */
	public static int getProgressPercentage(Long transferred, Long total) {
        // Calculate percentage of bytes transferred.
        return (int) ((((double)transferred) / total) * 100);
    }
	
	
	/**
	 * False when there is no active network.
	 */
	public static boolean isConnectionRoaming(){
		ConnectivityManager cm = (ConnectivityManager) SmartDriveApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		return ni != null ? ni.isRoaming() : false;
	}
	
	
	/**
	 * Reads the "data_roaming" secure setting. If the setting is missing, the exception is printed
	 * and the result stays false.
	 */
	public static boolean isRoamingEnabled(){
		ContentResolver cr = SmartDriveApplication.getContext().getContentResolver();
		int result = 0;
		boolean check = false;
		
	    try {
	        result = Settings.Secure.getInt(
	            cr,
	            "data_roaming"
	        );
	    } catch (Settings.SettingNotFoundException e) {
	        e.printStackTrace();
	    }
	    if(result == 1){ 
	        check = true;
	    }
	    return check;
	}
	
	
	/**
	 * True when the "background_data" setting is 1. When that setting is missing, the result falls
	 * back to whether the active network is both available and connected.
	 */
	public static boolean isAutoRefreshEnabled(){
		ContentResolver cr = SmartDriveApplication.getContext().getContentResolver();
		boolean check = false;

	    try {
	    	if( Settings.Secure.getInt(cr, "background_data") == 1){
	    		check = true;
	    	}
	    } catch (Settings.SettingNotFoundException e) {
	    	ConnectivityManager cm = (ConnectivityManager) SmartDriveApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
	    		check = true;
	    	} else {
	    		check = false;
	    	}
	    }
	    return check;
	}
	
	
	/**
	 * Checks if a network connection may be used, i.e. the device is online and
	 * either not roaming or data roaming is enabled.
	 * 
	 * @return true if allowed otherwise false
	 */
	public static boolean isNetworkConnectionAllowed(){
		// Allowed when online and either not roaming, or roaming with data roaming switched on.
		// Offline is never allowed.
		boolean result;
		
		if(isOnline()){
			if(isConnectionRoaming() && isRoamingEnabled()){
				result = true;
			}else if(!isConnectionRoaming()){
				result = true;
			}else{
				result = false;
			}
		}else{
			result = false;
		}
		
		return result;
	}


	/**
	 * Both the general network rule and the background-data rule must pass.
	 */
	public static boolean isNetworkConnectionAutoRefreshAllowed() {
		boolean result = isNetworkConnectionAllowed() && isAutoRefreshEnabled();
		
		return result;
	}
	
	
	/**
	 * The stored connection-type preference must contain the current type string. Offline gives a
	 * null current type and therefore false.
	 */
	public static boolean isNetworkConnectionAllowedOnCurrentConnection() {
		
		boolean result;
		
		String connectionType = PreferenceUtils.getConnectionType();
		String currentConnectionType = SmartDriveUtils.getCurrentConnectionType(SmartDriveApplication.getContext());
		
		if (connectionType != null && currentConnectionType != null  && connectionType.contains(currentConnectionType)){
			result = true;
		}else{
			result = false;
		}
		
		return result;
		
	}
	
	
	/**
	 * Surrounding whitespace does not count, so "ab " is too short and "abc" is not. Null is too
	 * short.
	 */
	public static boolean isSearchQueryTooShort(String query){
		
		if(query == null || query.trim().length() < 3){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Registering a null receiver returns the last sticky battery intent without actually
	 * registering. The raw EXTRA_LEVEL value is returned without dividing by EXTRA_SCALE, and -1
	 * when the extra is missing.
	 */
	private static int getBatteryLevel(){
		
		// Set up the filter to only listen for battery related state changes
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		// Get the sticky battery intent and read the level from it
		Intent batteryStatus = SmartDriveApplication.getContext().registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		return level;
	}
	
	
	/**
	 * EXTRA_PLUGGED is 0 when running on battery and nonzero for any charger type.
	 */
	private static boolean isOnCharge(){		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = SmartDriveApplication.getContext().registerReceiver(null, ifilter);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		boolean isPlugged = false;
		// A nonzero plugged value means the device is charging.
		if(plugged != 0){
			isPlugged = true;
		}
		
		return isPlugged;
	}
	
	
	/**
	 * Checks if remaining battery level falls below {@link #BATTERY_LEVEL_LOWEST}.
	 * When the device is currently being charged, <code>false</code> is returned right away.
	 * @return <code>true</code>, if the device is not charging and the remaining battery level is at or below
	 * {@link #BATTERY_LEVEL_LOWEST}, <code>false</code> otherwise
	 */
	public static boolean isBatteryLevelTooLow(){
		
		// Device is charging, hence no need to check
		if (isOnCharge()) return false;
		
		// A missing level reads as -1, which is below the threshold, so it counts as too low.
		final int level = getBatteryLevel();
		
		// The current battery level is too low to perform service
		if (level <= BATTERY_LEVEL_LOWEST) return true;
		
		return false;
	}
	
	
	/**
	 * Gets the upload-sync thread singleton for the application context and starts it.
	 */
	public static void startUpSyncThread(){
		// init and start thread
		UpSyncThread.getInstance(SmartDriveApplication.getContext()).startThread();
	}
	
	
	public static void startDownSyncThread(){
		// init and start thread
		DownSyncThread.getInstance(SmartDriveApplication.getContext()).startThread();
	}
	
	
	/**
	 * Cancels the current operation of the upload-sync singleton.
	 */
	public static void stopUpSyncThread(){
		UpSyncThread.getInstance(SmartDriveApplication.getContext()).cancelOperation();
	}
	
	
	/**
	 * Cancels the current operation of the download-sync singleton.
	 */
	public static void stopDownSyncThread(){
		DownSyncThread.getInstance(SmartDriveApplication.getContext()).cancelOperation();
	}
	
	
	/**
	 * Each service starter passes an operation code in the "DownloadUploadService.Operation"
	 * extra, and the service branches on that code.
	 */
	public static void startOfflineAvailableThread(){
		
		Context ctx = SmartDriveApplication.getContext();
		
		Intent intent = new Intent(ctx, DownloadUploadService.class); 
		intent.putExtra("DownloadUploadService.Operation", Operation.DOWNLOAD_OFFLINE_AVAILABLE.getType());
		ctx.startService(intent);
	}
	
	
	public static void startUploadThread(){
		
		Context ctx = SmartDriveApplication.getContext();
		
		Intent intent = new Intent(ctx, DownloadUploadService.class); 
		intent.putExtra("DownloadUploadService.Operation", Operation.COPY_UPLOAD.getType());
		ctx.startService(intent);
	}
	
	
	public static void startDownloadThread(){
		
		Context ctx = SmartDriveApplication.getContext();
		
		Intent intent = new Intent(ctx, DownloadUploadService.class); 
		intent.putExtra("DownloadUploadService.Operation", Operation.COPY_DOWNLOAD.getType());
		ctx.startService(intent);
	}
	
	
	/**
	 * Directories are rejected. A cached value is used only when the file's length and
	 * modification time match the cached entry and the entry is under ten minutes old. Otherwise
	 * the checksum is computed and stored. A failed computation returns "", which putMd5ForFile
	 * does not store.
	 */
	public static String getMd5Checksum(File file) {
		if (file.isDirectory()){
			throw new IllegalArgumentException("file cannot be a directory: " + file.getAbsolutePath());
		}

		String md5 = MD5_CACHE.getMd5ForFile(file);
		if (md5 == null){
			md5 = computeMd5(file);
			MD5_CACHE.putMd5ForFile(file, md5);
		}
		
		return md5;
	}
	
	
	/**
	 * A missing algorithm, a missing file or a read error is logged and returns "". The file is
	 * read in 8096-byte chunks until read returns -1, and the input is closed in every case after
	 * opening.
	 */
	private static String computeMd5(File file) {
		MessageDigest md5;
		InputStream input;
		
		try {
			md5 = MessageDigest.getInstance("MD5");
			input = new FileInputStream(file.getAbsolutePath());
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOGTAG, e.getMessage());
			return "";
		} catch (FileNotFoundException e) {
			Log.e(LOGTAG, e.getMessage());
			return "";
		}
		
		byte[] buffer = new byte[8096];
		
		try{
			int numRead = 0;
			do {
				numRead = input.read(buffer);
				if (numRead > 0) {
					md5.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage());
			return "";
		} finally {
			try {
				input.close();
			} catch(Exception e){
				//ignore
			}
		}
		
		byte[] digest = md5.digest();
	    StringBuffer md5checksum = new StringBuffer(32);
	    for (int i=0; i<digest.length; i++) {
	    	// Adding 0x100 forces three hex digits, and dropping the first keeps two with a
	    	// leading zero. For example, byte 0x0a becomes 0x10a, then "10a", then "0a". Sixteen
	    	// digest bytes give 32 characters.
	    	md5checksum.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));  
	    }
		
		return md5checksum.toString();
	}
	
	
	/**
	 * Maps a path inside the user's sync folder onto the remote root. For example, "<sync
	 * folder>/docs/a.txt" becomes "./docs/a.txt". replace() swaps every occurrence of the folder
	 * text, not only the prefix. Paths outside the folder come back unchanged.
	 */
	public static String getExpectedRemotePath(String absoluteLocalPath) {
		
		if (absoluteLocalPath == null){
			throw new IllegalArgumentException("absoluteLocalPath cannot be null");
		}
		
		if(absoluteLocalPath.startsWith(getUserSpecificSyncFolder())){
			return absoluteLocalPath.replace(getUserSpecificSyncFolder(), ".");
		}
		
		return absoluteLocalPath;
	}
	

	/**
	 * Inverse of getExpectedRemotePath. For example, "./docs/a.txt" becomes "<sync
	 * folder>/docs/a.txt". It throws for paths that do not start with ".".
	 */
	public static String getExpectedLocalPath(String remotePath){
		
		String localPath = new String(remotePath);
		
		if (remotePath == null){
			throw new IllegalArgumentException("remotePath cannot be null");
		}
		
		if(!remotePath.startsWith(".")){
			throw new IllegalArgumentException("not a remote path");
		}
		
		// The pattern is an escaped dot, so only the first literal '.' is removed, leaving
		// "/docs/a.txt".
		localPath = localPath.replaceFirst("\\.", "");
		
		return getUserSpecificSyncFolder() + localPath;
	}


	/**
	 * Skips the leading "./" and returns the first segment, so "./Photos/trip/a.jpg" gives
	 * "Photos". The root "." (length 1) gives "".
	 */
	public static String getTopLevelFolder(String path) {
		
		String firstFolder = "";
		
		if(path.length() > 1){
			firstFolder = path.substring(2).split("/")[0];
		}
		
		return firstFolder;
	}
	
	
	/*
	 * Returns the file extension including the leading dot, or an empty string if there is none.
	 */
	public static String getSuffix(String filename){
		
		if(filename == null){
			throw new IllegalArgumentException("filename cannot be null");
		}
		
		String extension = getFileExtension(filename);
		String suffix = "";
		// The extension is trimmed and gets a dot in front. For example, "a.PDF" gives ".pdf",
		// because the first lookup in getFileExtension runs on the lowercased name.
		if (extension != null && !"".equals(extension.trim())){
			suffix = "." + extension.trim();
		}
		
		return suffix;
	}

	
	/**
	 * Inserts a backup-history row with the current time and INCOMPLETE status. The returned row
	 * URI is what finishLogBackupHistory expects.
	 */
	public static Uri startLogBackupHistory() {
		
		ContentValues values = new ContentValues();
		values.put("timestamp", System.currentTimeMillis());
		values.put("status", BackupHistoryState.INCOMPLETE.getType());
		Uri insert = SmartDriveApplication.getContext().getContentResolver().insert(BackupHistoryContentProvider.URI_BACKUP_HISTORY, values);
		return insert;
	}
	
	
	/**
	 * Sets the row's status to COMPLETE and returns the number of rows the provider updated.
	 */
	public static int finishLogBackupHistory (Uri uri){
		
		ContentValues values = new ContentValues();
		values.put("status", BackupHistoryState.COMPLETE.getType());
		int update = SmartDriveApplication.getContext().getContentResolver().update(uri, values, null, null);
		return update;
	}
	
	
	/**
	 * Produces "<base>/<versionName> (Android; Android <release>; <locale>)". The locale is taken
	 * from the current resource configuration, for example "de_DE".
	 */
	public static String getUserAgentString(){
		
		Configuration config = new Configuration( SmartDriveApplication.getContext().getResources().getConfiguration() );
		
		String userAgent = SmartDriveApplication.getContext().getString(R.string.user_agent_base);
		userAgent += "/" + getVersionName(SmartDriveApplication.getContext());
		userAgent += " (Android; Android " + Build.VERSION.RELEASE;
		userAgent += "; " + config.locale + ")"; 
		
		return userAgent;
	}
	
	
	/**
	 * Shown only when a positive last version code is stored, it differs from the running version,
	 * a user is logged in, and the changelog body is not blank. A stored value of 0 or less never
	 * shows it.
	 */
	public static boolean isChangelogShouldBeShown() { 
		
		boolean shouldBeShown = false;

		int lastVersionCode = PreferenceUtils.getLastAppVersionCode();
		if (lastVersionCode > 0) { 
			Context ctx = SmartDriveApplication.getContext();
			if ( ( lastVersionCode != getVersionCode(ctx) ) && (isUserLoggedIn()) ) {
				// Changes has been made since last start.
				// Check, if the change log is not empty
				if ( !ctx.getResources().getString(R.string.changelog_dialog_html_body).trim().equals("") ) {
					shouldBeShown = true;
				} else {
					shouldBeShown = false;
				}
			}
		}
		
		return shouldBeShown; 
	} 
	
	
	/**
	 * Both stored values must differ from "". A null value passes this test.
	 */
	public static boolean isUserLoggedIn() { 
		// Check if user is logged in (username and pwd is saved) 
		String username = PreferenceUtils.getUsername(); 
		String pwd = PreferenceUtils.getPwd(); 
		return (!"".equals(username) && !"".equals(pwd)); 
	}
	
	/**
	 * Collects readable and writable children of /mnt, then those of /storage, as canonical paths
	 * with symlinks resolved. A /storage entry whose canonical path is already listed is skipped.
	 * If canonicalisation fails, the absolute path is used instead.
	 */
	public static ArrayList<String> getLocalRootList() {
		ArrayList<String> localRootList = new ArrayList<String>();
		File mnt = new File("/mnt");
		String absolutePath;
		if (mnt.listFiles() != null) {
			for (File childOfMnt : mnt.listFiles()) {
				if (childOfMnt.canRead() && childOfMnt.canWrite()) {
					try {
						absolutePath = childOfMnt.getCanonicalPath();
					} catch (IOException e) {
						absolutePath = childOfMnt.getAbsolutePath();
					}
					localRootList.add(absolutePath);
				}
			}
		}
		File storage = new File("/storage");
		if (storage.listFiles() != null) {
			for (File childOfMnt : storage.listFiles()) {
				if (childOfMnt.canRead() && childOfMnt.canWrite()) {
					try {
						absolutePath = childOfMnt.getCanonicalPath();
					} catch (IOException e) {
						absolutePath = childOfMnt.getAbsolutePath();
					}
					if (!localRootList.contains(absolutePath))
						localRootList.add(absolutePath);
				}
			}
		}
		return localRootList;
	}


	/**
	 * Adds File.length for each path. Paths that do not exist add 0, and folder contents are not
	 * summed.
	 */
	public static long  getTotalFreeSpaceUsed(Set<String> tmpSelectedItems) {
		
		if (tmpSelectedItems == null){
			throw new IllegalArgumentException("tmpSelectedItems cannot be null");
		}
		long totalFreeSpaceRequired = 0;
		
		for (String path : tmpSelectedItems){
			File f = new File(path);
			
			totalFreeSpaceRequired += f.length();
		}
		
		return totalFreeSpaceRequired;
	}


	/**
	 * Exact string match against the canonical root list, so a trailing slash or a symlinked
	 * spelling does not match.
	 */
	public static boolean isLocalRoot(String path) {
		
		ArrayList<String> localRootList = getLocalRootList();
		
		if (localRootList.contains(path)){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Returns the first root in list order that is a plain string prefix of the path. If none
	 * matches, it uses the SD card root constant. Remote paths are rejected.
	 */
	public static String getLocalRoot(String path) {
		
		if(path == null){
			throw new IllegalArgumentException("path cannot be null");
		}
		
		if (path.startsWith(".")){
			throw new IllegalArgumentException("path cannot remote, must be local!");
		}
		
		ArrayList<String> localRootList = getLocalRootList();
		
		for (String root : localRootList){
			if (path.startsWith(root)){
				return root;
			}
		}
		
		// no matching root found, fall back to the SD card root
		return SmartDriveConstants.SDCARD_ROOT;
	}
	
	
	/**
	 * Throws when the stored username is shorter than four characters, which includes the empty
	 * value. Unlike the temp and thumbnail getters, the result has no trailing slash.
	 */
	public static String getUserSpecificSyncFolder(){
		if(PreferenceUtils.getUsername().length() < 4){
			throw new IllegalStateException("username is invalid: " +PreferenceUtils.getUsername());
		}
		
		String folder = SmartDriveConstants.SD_FOLDER_PATH + "/" + PreferenceUtils.getUsername();
		return folder;
	}
	
	
	/**
	 * Per-user folder under ".temp", ending with a slash.
	 */
	public static String getUserSpecificTempFolder(){
		if(PreferenceUtils.getUsername().length() < 4){
			throw new IllegalStateException("username is invalid: " +PreferenceUtils.getUsername());
		}
		
		String folder = SmartDriveConstants.SD_FOLDER_PATH + "/.temp/" + PreferenceUtils.getUsername() + "/";
		return folder;
	}
	
	
	/**
	 * Per-user folder under ".thumbnails", ending with a slash.
	 */
	public static String getUserSpecificThumbFolder(){
		if(PreferenceUtils.getUsername().length() < 4){
			throw new IllegalStateException("username is invalid: " +PreferenceUtils.getUsername());
		}
		
		String folder = SmartDriveConstants.SD_FOLDER_PATH + "/.thumbnails/" + PreferenceUtils.getUsername() + "/";
		return folder;
	}
	
	
	/**
	 * Creates the missing parent directories. The result of mkdirs is not checked.
	 */
	public static void createParentsIfNeeded(File f) {

		if(!f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
	}
	
	
	/**
	 * Asks the server for the size of "<remotePath>.part". FileNotFoundException means no partial
	 * upload, and the result is 0. An unparsable answer is retried up to four times, waiting 1.5,
	 * 3, 4.5 and 6 seconds, then gives 0. Interruptions during the wait are swallowed.
	 */
	public static int getFilesizeOnServer(JsonAccessStrategy jsonAccessStrategy, String remotePath){
		
		int serverSideFileSize = 0;
		int propErrors = 0;
		final int PROP_MAX_TRY = 4;
		final int PROP_RETRY_WAIT_TIME = 1500;
		
		while (propErrors < PROP_MAX_TRY) {
			try {
				
				final String path = remotePath + ".part";
				String fileSizeFromProp = jsonAccessStrategy.getFileSizeFromProp(path);
				serverSideFileSize = Integer.parseInt(fileSizeFromProp);
				break;
				
			} catch (NumberFormatException e) { 
				Log.w(LOGTAG, "Could not acquire file size from server.");
				propErrors++;
				final long sleepMillis = propErrors * PROP_RETRY_WAIT_TIME;
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e1) {
					// Doesn't matter
				}
			} catch (FileNotFoundException e) { 
				// No partial upload on the server
				break;
			}
		}
		
		return serverSideFileSize;
	}


	/**
	 * Compares free quota with the bytes still to send, which is the file length minus what
	 * already sits on the server as a partial upload. For example, quota 1000, used 900, file 150
	 * and partial 60 give 90 ≤ 100, so the result is true.
	 */
	public static boolean isEnoughFreespaceOnSmartdrive(JsonAccessStrategy jsonAccessStrategy,
			long lengthOfFile, String remotePath) {
		
		if(jsonAccessStrategy == null){
			throw new IllegalArgumentException("jsonAccessStrategy cannot be null");
		}
		
		Userinfo userinfo = jsonAccessStrategy.getUserinfo();
		
		long maxStorageQuota = userinfo.getMaxStorageQuota();
		long usedStorageQuota = userinfo.getUsedStorageQuota();
		
		long freeSpaceOnline = maxStorageQuota - usedStorageQuota;
		int serverSideFileSize = getFilesizeOnServer(jsonAccessStrategy, remotePath);
		long bytesToUpload = lengthOfFile - serverSideFileSize;
		
		return freeSpaceOnline >= bytesToUpload;
	}
	
	

	
	
	/*
	 * Helper to cache the MD5-checksum of a file with the file's absolute path and modification time/length.
	 * Caching of the last 2048 files with a time to live of 10 minutes, clear the cache completely every 2 hours.
	 */
	private static class MD5LRUCache {
		private static final int CAPACITY = 2048;
		/**
		 * Time of the first insert into an empty map. putMd5ForFile measures the two-hour flush
		 * from it.
		 */
		private static long CACHE_AGE = 0;
		/**
		 * The third constructor argument true makes the map access-ordered, so each get moves an
		 * entry to the end and the eldest is the least recently used. removeEldestEntry evicts it
		 * once the size exceeds 2048. The map is wrapped for synchronized access.
		 */
		private static final Map<String, CachedMd5File> CACHE = Collections.synchronizedMap(
				
				// Modified LinkedHashMap to remove files above capacity.
				new LinkedHashMap<String, CachedMd5File>(CAPACITY, 0.75f, true) {
		            private static final long serialVersionUID = 1L;
		
		            @Override
		            protected boolean removeEldestEntry(Map.Entry<String, CachedMd5File> eldest) {
		                return size() > CAPACITY;
		            }
		            
		            @Override
		            public CachedMd5File remove(Object key){
		            	CachedMd5File removed = super.remove(key);
		            	
		            	return removed;
		            }
		        }
		);
		
		
		/**
		 * Returns null on a miss or a stale entry, so the caller recomputes. A stale entry is one
		 * older than ten minutes, whose file length or modification time changed, or whose
		 * checksum is empty. Such entries are removed here.
		 */
		public String getMd5ForFile(File file){
			final CachedMd5File cached = CACHE.get(file.getAbsolutePath());
			String md5 = null;
			if (cached != null) {
				final boolean tooOld = (System.currentTimeMillis() - cached.insertionTime) > 600000;
				final boolean sizeChanged = file.length() != cached.length;
				final boolean lastModifiedDifferent = file.lastModified() != cached.lastModified;
				final boolean md5Invalid = cached.md5 == null || "".equals(cached.md5);

				// If file is too old (10min) or changed (last modified) or the size changed, re-cache and return null.
				if (tooOld || sizeChanged || lastModifiedDifferent || md5Invalid) {
					// Invalidate
					CACHE.remove(file.getAbsolutePath());
					Log.w(LOGTAG, "Invalidate old MD5 cache value");
				} else {
					md5 = cached.md5;
					Log.w(LOGTAG, "Using MD5 cache hit");
				}
			} 
			return md5;
		}
		
		
		/**
		 * The age check runs only on put. CACHE_AGE is set only when the map is empty at the start
		 * of a put, and the full flush compares against that time.
		 */
		public void putMd5ForFile(File file, String md5){
			if (CACHE.isEmpty()) {
				CACHE_AGE = System.currentTimeMillis();
			} else {
				// Check cache age and flush if needed after 2 hours.
				if (System.currentTimeMillis() - CACHE_AGE > 7200000) {
					CACHE.clear();
					Log.w(LOGTAG, "Invalidating MD5 cache");
				}
			}
			
			// A null file, an empty path, or a null or empty checksum is not stored, so failed
			// computations never become cache hits.
			if (file != null && file.getAbsolutePath() != null && !"".equals(file.getAbsolutePath()) && md5 != null && !"".equals(md5)) {
				final CachedMd5File toCache = new CachedMd5File(file, md5);
				CACHE.put(file.getAbsolutePath(), toCache);
			}
		}
	}

	
	/**
	 * Snapshot of the file's length and modification time at insertion, plus the insertion time,
	 * which getMd5ForFile compares against the live file.
	 */
	private static class CachedMd5File {
		private final long length;
		private final long lastModified;
		private final long insertionTime;
		public String md5;
		
		
		public CachedMd5File(File fileToCache, String md5){
			length = fileToCache.length();
			lastModified = fileToCache.lastModified();
			insertionTime = System.currentTimeMillis();
			this.md5 = md5;
		}
	}


	/**
	 * Starts the sync daemon service from the global application context.
	 */
	public static void startSyncDaemonService() {
		final Context context = SmartDriveApplication.getContext();
		final Intent i = new Intent(context, SmartdriveSyncDaemonService.class);
		context.startService(i);
	}


	/**
	 * Plain int multiplication: 2 hours gives 120.
	 */
	public static int convertHoursToMinutes(int hours) {
		int min = 60*hours;
		return min;
	}


	/**
	 * Int arithmetic: 5 minutes gives 300000. Values above 35791 minutes overflow int.
	 */
	public static int convertMinutesToMillisec(int minutes) {
		int ms = 60 * minutes * 1000;
		return ms;
	}


	/**
	 * Rebuilds a PendingIntent with the same action and request code 0 as overwriteTimerForSync,
	 * so it matches the alarm set there and cancel removes it.
	 */
	public static void cancelUpSyncTimerForFastSync() {
		Log.d(LOGTAG, "Cancelling in app upsync timer ");
    	Context context = SmartDriveApplication.getContext();
    	final Intent i = new Intent("de.sydevia.smartdrive.ALARM_UPSYNC_REPEATING_APPACTIVE");
    	final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
	}


	/**
	 * Counterpart for the download alarm action, matched the same way.
	 */
	public static void cancelDownSyncTimerForFastSync() {
		Log.d(LOGTAG, "Cancelling in app downsync timer ");
    	Context context = SmartDriveApplication.getContext();
    	final Intent i = new Intent("de.sydevia.smartdrive.ALARM_DOWNSYNC_REPEATING_APPACTIVE");
    	final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingIntent);
	}


	/**
	 * Repeating upload alarm every minute, first firing one minute from now.
	 */
	public static void overwriteTimerForUpSyncFast() {
		overwriteTimerForSync(1, "de.sydevia.smartdrive.ALARM_UPSYNC_REPEATING_APPACTIVE", true);
	}
	
	
	/**
	 * Repeating download alarm every minute, first firing one minute from now.
	 */
	public static void overwriteTimerForDownSyncFast() {
		overwriteTimerForSync(1, "de.sydevia.smartdrive.ALARM_DOWNSYNC_REPEATING_APPACTIVE", true);
	}
	
	
	/**
	 * Same action plus request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
	 * time, so setting an alarm replaces any earlier one for that action. The first trigger is the
	 * given number of minutes from now in wall-clock time and wakes the device. A repeating alarm
	 * uses an inexact interval of the same length.
	 */
	public static void overwriteTimerForSync(int minutes, String whichSync, boolean repeating) {
		Context context = SmartDriveApplication.getContext();
		Log.d(LOGTAG, "Creating alarm for " + whichSync + " with " + minutes + " minutes");
		final Intent i = new Intent(whichSync);
    	final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// The given number of minutes from now
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	cal.add(Calendar.MINUTE, minutes);
    	
    	final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	if (repeating) {
    		int millis = convertMinutesToMillisec(minutes);
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), millis, pendingIntent);
    	} else {
    		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    	}
	}





}
