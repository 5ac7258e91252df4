/*
 * Exposes the remotefiles table of RemoteFileDatabaseHelper through content URIs of three shapes:
 * one entry, addressed by row id or by its uri column value; all entries, filtered by a caller
 * selection; and the entries of one folder. Except bulkInsert, each data call first maps the URI
 * through sURIMatcher to a match code and then switches on it. URIs that match no pattern are
 * rejected with an exception. Writes run inside a transaction that commits only when
 * setTransactionSuccessful is reached. Folder queries register their cursor on the folder URI, and
 * single-entry inserts notify exactly that URI.
 */
package de.sydevia.smartdrive.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * provider for remote file entries
 */
public class RemoteFileContentProvider extends ContentProvider {

    private static final String LOGTAG = RemoteFileContentProvider.class.getSimpleName();
   
    /**
     * sURIMatcher registers every pattern under this same authority, so a URI built from any other
     * authority never matches.
     */
    public static final String AUTHORITY = "de.sydevia.smartdrive.data.remotefilecontentprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri URI_THUMB = Uri.withAppendedPath(AUTHORITY_URI, "thumb");
    public static final Uri URI_SINGLE_ENTRY = Uri.withAppendedPath(AUTHORITY_URI, "entry");
    public static final Uri URI_ENTRIES = Uri.withAppendedPath(AUTHORITY_URI, "entries");
    public static final Uri URI_ENTRIES_OF_FOLDER = Uri.withAppendedPath(URI_ENTRIES, "in_folder");
    /**
     * Names 17 of the 20 columns that RemoteFileDatabaseHelper creates; dirtype, md5sum and etag
     * are not listed.
     */
    public static final String[] ALL_COLUMNS = new String[] { "_id", "name", "folder", "uri", "filesize",
            "creationdate", "lastmodified", "downloadtoken", "uploadtoken", "thumbnailurl", "childcount",
            "mimetype", "syncstate", "lastsynced", "sharedfolder", "offavailable", "viewerthumbnailurl" };

    public static final int SYNC_STATE_SYNCED = 0;
    public static final int SYNC_STATE_MARKED_NEW = 1;
    public static final int SYNC_STATE_MARKED_DELETE = 2;
    public static final int SYNC_STATE_MARKED_RENAMED = 3;

    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sydevia.remotefile";
    private static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.sydevia.remotefile";
    
    /**
     * These are arbitrary distinct codes returned by sURIMatcher.match. A URI matching no pattern
     * yields UriMatcher.NO_MATCH, which lands in a switch's default branch or in the exception in
     * getType.
     */
    private static final int MATCH_SINGLE_ENTRY = 10;
    private static final int MATCH_ENTRIES = 20;
    private static final int MATCH_ENTRIES_OF_FOLDER = 30;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Allows only comma-separated lists of identifier words, each optionally applied to one column
     * such as "UPPER (name)", as in "filesize ASC, UPPER(name) ASC".
     * It is checked because the sort order is concatenated straight into raw SQL.
     */
    private static final Pattern SORT_ORDER_PATTERN = Pattern.compile(
            "\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s*\\(\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*\\))?(\\s+[A-Za-z_][A-Za-z0-9_.]*(\\s*\\(\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*\\))?)*\\s*(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s*\\(\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*\\))?(\\s+[A-Za-z_][A-Za-z0-9_.]*(\\s*\\(\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*\\))?)*\\s*)*");

    /**
     * Created in onCreate, which runs before any other provider call. The helper opens the
     * database on the first getWritableDatabase call and keeps it open after that.
     */
    private RemoteFileDatabaseHelper mDbHelper;
    static {
        // A numeric and a text last segment both map to the single-entry code. Each method tells
        // them apart itself by trying Long.valueOf on the segment.
        sURIMatcher.addURI(AUTHORITY, "entry/#", MATCH_SINGLE_ENTRY);
        sURIMatcher.addURI(AUTHORITY, "entry/*", MATCH_SINGLE_ENTRY);
        sURIMatcher.addURI(AUTHORITY, "entries/in_folder/*", MATCH_ENTRIES_OF_FOLDER);
        sURIMatcher.addURI(AUTHORITY, "entries", MATCH_ENTRIES);
        // A trailing # or * segment after entries is ignored by every method; only the caller's
        // selection filters the rows.
        sURIMatcher.addURI(AUTHORITY, "entries/#", MATCH_ENTRIES);
        sURIMatcher.addURI(AUTHORITY, "entries/*", MATCH_ENTRIES);
        
    }

    @Override
    public String getType(Uri uri) {
        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (sURIMatcher.match(uri)) {

            case MATCH_ENTRIES:
            	return CONTENT_DIR_TYPE;
            case MATCH_ENTRIES_OF_FOLDER:
            	return CONTENT_DIR_TYPE;
            case MATCH_SINGLE_ENTRY:
            	return CONTENT_ITEM_TYPE; 
        }
        throw new IllegalArgumentException("Unknown URL");
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new RemoteFileDatabaseHelper(getContext());
        return true;
    }
    
    /**
     * Every row goes into remotefiles within one transaction, whatever the URI, which is never
     * matched. insertOrThrow throws on the first failing row, setTransactionSuccessful is then
     * skipped, and endTransaction rolls back every row inserted so far. The return value is the
     * array length, so an empty array returns 0 and still notifies the URI.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = db.insertOrThrow("remotefiles", null, cv);
                if (newID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } finally {
        	db.endTransaction();
        }
    }

    /**
     * Only the single-entry and folder URIs are accepted. Only the single-entry branch sends a
     * change notification, to the folder URI built from the inserted folder value; an insert
     * through a folder URI notifies no one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
	        switch (sURIMatcher.match(uri)) {
		    	// The returned URI carries the new row id, so a caller can address the row through
		    	// the single-entry form. A failed insert returns null and rolls back.
		    	case MATCH_ENTRIES_OF_FOLDER: {
		    		long id = db.insert("remotefiles", null, values);
		    		if (id == -1) {
		    			return null;
		    		}
		    		uri = Uri.withAppendedPath(URI_SINGLE_ENTRY, String.valueOf(id));
		    		db.setTransactionSuccessful();
		    		break;
		    	}
		        case MATCH_SINGLE_ENTRY: {
			        long id = db.insert("remotefiles", null, values);
			        if (id == -1) {
			        	return null;
			        }
			        // The folder value passes through encodeWithPercentReplacement and becomes the
			        // last segment after entries/in_folder. This is the URI that folder cursors
			        // from query are registered on.
			        Uri notifyUri = Uri.withAppendedPath(URI_ENTRIES_OF_FOLDER, SmartDriveUtils.encodeWithPercentReplacement(values.getAsString("folder")));
			        getContext().getContentResolver().notifyChange(notifyUri, null);
			        uri = Uri.withAppendedPath(URI_SINGLE_ENTRY, String.valueOf(id));
					db.setTransactionSuccessful();
					break;
		        }
		        default: {
		            throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented - have you forgotten to use UrlEncode.encode on paths?");
		        }
	        }
        } finally {
        	db.endTransaction();
        }
        return uri;
    }

    /**
     * projection is never applied: every branch selects all columns. Only the folder branch
     * honours sortOrder and sets a notification URI, so cursors from the other two branches are
     * not refreshed by notifyChange.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = null;
        List<String> segmentList = uri.getPathSegments();
        switch (sURIMatcher.match(uri)) {
	        case MATCH_SINGLE_ENTRY: {
	            // single entry? build where clause
	        	boolean isId = true;
	        	long id = -1;
	        	// The last segment decides the lookup. entry/42 parses to 42 and gives the filter
	        	// _id=42, while a segment that is not a whole long, such as entry/abc, falls
	        	// through to the uri-column lookup.
	        	String entryId = segmentList.get(segmentList.size() - 1);
	        	try {
	        		id = Long.valueOf(entryId);
	        	} catch (NumberFormatException nfe) {
	        		isId = false;
	        	}
	        	if (isId) {
	        		selection = "_id=" + id;
	        	} else {
	        		// The segment is decoded from its encoded form, as update and delete decode it,
	        		// and compared with the uri column; any caller selection is replaced.
	        		String encodedPath = uri.getEncodedPath();
	        		String path = SmartDriveUtils.decodeWithPercentReplacement(encodedPath.substring(encodedPath.lastIndexOf('/') + 1));
	        		if (path != null && path.contains("%2F")) {
	        		}
	        		// sqlEscapeString wraps the value in single quotes and doubles any quote
	        		// inside it, so a path it's becomes 'it''s' in the SQL.
	        		selection = "uri=" + DatabaseUtils.sqlEscapeString(path);	        	
	        	}
	            cursor = db.query("remotefiles", null, selection, selectionArgs, null, null, null);
	            break;
	        }
	        case MATCH_ENTRIES: {
	        	cursor = db.query("remotefiles", null, selection, selectionArgs, null, null, null);
	        	break;
	        }
	        case MATCH_ENTRIES_OF_FOLDER: {
	        	// getPathSegments returns decoded segments, so the folder name is already decoded
	        	// here. It is bound as the ? parameter rather than spliced into the SQL.
	        	String folder = segmentList.get(segmentList.size() - 1);
	        	String query = "SELECT * FROM remotefiles WHERE folder = ?";
	        	if (sortOrder != null) {
	        		// matches() requires the whole string to fit the pattern. For example, "name
	        		// DESC; DROP TABLE x" fails at the semicolon, and "name ASC LIMIT 5" fails
	        		// because 5 does not start with a letter or underscore.
	        		if (!SORT_ORDER_PATTERN.matcher(sortOrder).matches()) {
	        			throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
	        		}
	        		query += (" ORDER BY " +  sortOrder);
	        	}
	        	cursor = db.rawQuery(query, new String[] { folder });
	        	// Observers of this cursor fire when notifyChange is called on this folder URI, as
	        	// insert does for a new entry in the folder.
	        	cursor.setNotificationUri(getContext().getContentResolver(), uri);
	        	break;
	        }
	        default: {
	            throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented - have you forgotten to use UrlEncode.encode on paths?");
	        }
        }
        return cursor;
    }

    /**
     * Accepts the single-entry and entries URIs; a folder URI throws UnsupportedOperationException
     * and nothing is committed. In both accepted branches the change is committed only after the
     * update and the notification have run.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = null;
        int count = 0;
        
        db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
	        List<String> segmentList = uri.getPathSegments();
	        String id = null;
	        switch (sURIMatcher.match(uri)) {
		        case MATCH_SINGLE_ENTRY: {
		            // single entry? build where clause
		        	boolean isId = true;
		        	long idLong = -1;
		        	String entryId = segmentList.get(segmentList.size() - 1);
		        	try {
		        		idLong = Long.valueOf(entryId);
		        	} catch (NumberFormatException nfe) {
		        		isId = false;
		        	}
		        	String decodedPath = "";
		        	if (isId) {
		        		id = String.valueOf(idLong);
		        		// Unlike query and delete, this branch binds the id or path as a ?
		        		// parameter instead of splicing it into the SQL. Any selection from the
		        		// caller is replaced.
		        		selection = "_id=?";
		        		selectionArgs = new String[] { id };
		        	} else {
		        		try {
		        			// entryId comes from getPathSegments, so Uri has already decoded it
		        			// once, and it is decoded again here. If that second decode throws
		        			// IllegalArgumentException, the segment is used as it stands.
		        			decodedPath = SmartDriveUtils.decodeWithPercentReplacement(entryId);
		        		} catch (IllegalArgumentException iae) {
		        			decodedPath = entryId;
		        		}
		        		selection = "uri=?";
		        		selectionArgs = new String[] { decodedPath };
		        	}
		            count = db.update("remotefiles", values, selection, selectionArgs);
		    		getContext().getContentResolver().notifyChange(uri, null);
					db.setTransactionSuccessful();
		            break;
		        }
		        case MATCH_ENTRIES: {
		        	// multiple entries? use selection and selectionArgs
		        	count = db.update("remotefiles", values, selection, selectionArgs);
		    		getContext().getContentResolver().notifyChange(uri, null);
					db.setTransactionSuccessful();
		    		break;
		        }
		        default: {
		            throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented - have you forgotten to use UrlEncode.encode on paths?");
		        }
	        }
        } finally {
        	db.endTransaction();
        }
        return count;
    }    
 
    /**
     * All branches share one transaction, committed by setTransactionSuccessful after the switch.
     * The default branch throws before reaching it, so an unknown URI deletes nothing. In the
     * entries branch a null selection goes to db.delete unchanged, and SQLiteDatabase.delete then
     * removes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = null;
        int affected = 0;
        
        db = mDbHelper.getWritableDatabase();
        
        List<String> segmentList = uri.getPathSegments();
        db.beginTransaction();
        try {
	        switch (sURIMatcher.match(uri)) {
		        case MATCH_SINGLE_ENTRY: {
		        	String id = segmentList.get(segmentList.size() - 1);
		        	boolean isId = true;
		        	long idLong = -1;
		        	try {
		        		idLong = Long.valueOf(id);
		        	} catch (NumberFormatException nfe) {
		        		isId = false;
		        	}
		        	if (isId) {
		               selection = "_id=" + idLong;  
		        	} else {
		        		// Unlike update, there is no IllegalArgumentException fallback here. Any
		        		// exception from decodeWithPercentReplacement propagates out of delete,
		        		// and the transaction rolls back.
		        		String decodedPath = SmartDriveUtils.decodeWithPercentReplacement(id);
		        		selection = "uri=" + DatabaseUtils.sqlEscapeString(decodedPath);
		        	}
		            affected = db.delete("remotefiles", selection, null);
		            
		            break;
		        }
		        case MATCH_ENTRIES: {
		            affected = db.delete("remotefiles", selection, selectionArgs);
		            
		            break;
		        }
		        case MATCH_ENTRIES_OF_FOLDER: {
		        	String folder = segmentList.get(segmentList.size() - 1);
		        	
		        	// restrict the deletion to the given folder
		        	if ((selection == null) || ("".equals(selection))) {
		        		selection = "folder = " + DatabaseUtils.sqlEscapeString(folder);
		        	} else {
		        		selection = "folder = " + DatabaseUtils.sqlEscapeString(folder) + " AND " + selection;
		        	}		   
		        	affected = db.delete("remotefiles", selection, selectionArgs);
		        	
		            break;
		        }
		        default: {
		        	throw new UnsupportedOperationException("URI: '" + uri + "' not yet implemented - have you forgotten to use UrlEncode.encode on paths?");
		        }
	        }
	        db.setTransactionSuccessful();
        } finally {
        	db.endTransaction();
        }
        // Only the URI that was passed in is notified, as for update.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
}
