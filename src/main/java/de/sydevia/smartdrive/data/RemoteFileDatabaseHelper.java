/*
 * Owns the SQLite file behind the remote file provider and keeps its remotefiles table at schema
 * version 18. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version
 * is older. onUpgrade either runs every incremental step in order or, for stored versions below
 * 11, drops the table and rebuilds it, losing its rows. Each step tolerates its change being in
 * place already, so a database at any version from 11 up can run the whole chain.
 */
package de.sydevia.smartdrive.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to handle the database
 *
 */
public class RemoteFileDatabaseHelper extends SQLiteOpenHelper {

	private static final String LOGTAG = RemoteFileDatabaseHelper.class.getSimpleName();
	
    private static final String DATABASE_NAME = "remotefiles.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version on the next
     * open. A new column therefore needs both an entry in getCreateString and a new step chained
     * in onUpgrade.
     */
    private static final int DATABASE_VERSION = 18;

    /**
     * Creates instance and ensures that database exists and contains actual table layout
     *
     * @param context A valid {@link Context} reference.
     */
    public RemoteFileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createString = getCreateString();
        db.execSQL(createString);
    }

    /**
     * gets the string to create the remotefile table in the database
     * @return string to create the remotefiles table
     */
    private String getCreateString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE remotefiles");
        builder.append(" (");
        // AUTOINCREMENT keeps an _id from being handed out again after its row is deleted.
        builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("name TEXT, ");
        builder.append("folder TEXT, ");
        builder.append("uri TEXT, ");
        builder.append("filesize INTEGER, ");
        // BIGINTEGER is not a type of its own in SQLite. Because the name contains INT, SQLite's
        // affinity rules give it INTEGER affinity.
        builder.append("creationdate BIGINTEGER, ");
        builder.append("lastmodified BIGINTEGER, ");
        builder.append("downloadtoken TEXT, ");
        builder.append("uploadtoken TEXT, ");
        builder.append("thumbnailurl TEXT, ");
        builder.append("childcount INTEGER, ");
        builder.append("mimetype TEXT, ");
        builder.append("syncstate INTEGER, ");
        builder.append("lastsynced BIGINTEGER, ");
        // Under SQLite's affinity rules BOOLEAN gets NUMERIC affinity, so true and false are
        // stored as 1 and 0.
        builder.append("sharedfolder BOOLEAN, ");
        builder.append("offavailable INTEGER, ");
        builder.append("viewerthumbnailurl TEXT, ");
        builder.append("dirtype INTEGER, ");
        builder.append("md5sum TEXT, ");
        builder.append("etag TEXT"); 
        builder.append(");");
        return builder.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Example: stored version 16 runs all five steps. The first three find their columns
    	// present, fail with "duplicate column name" and are skipped; upgrade16To17 adds md5sum
    	// and upgrade17To18 adds the indexes.
    	if(oldVersion >= 11) {
    		upgrade11To12(db);
    		upgrade12To14(db);
    		upgrade14To16(db);
    		upgrade16To17(db);
    		upgrade17To18(db);
    	} else {
    		// All cached rows are discarded before onCreate recreates the table with the current
    		// layout.
    		db.execSQL("DROP TABLE IF EXISTS remotefiles");
            onCreate(db);
    	}
    }
    
    private void upgrade11To12(SQLiteDatabase db) {
    	// Add viewerthumbnailurl column
        try {
            db.execSQL("ALTER TABLE remotefiles ADD COLUMN viewerthumbnailurl TEXT");
        } catch (SQLException sqle) {
        	throwExceptionIfNotDuplicate(sqle);
        }
    }
    
    private void upgrade12To14(SQLiteDatabase db) {
    	// Add dirtype column
        try {
            db.execSQL("ALTER TABLE remotefiles ADD COLUMN dirtype INTEGER");
        } catch (SQLException sqle) {
        	throwExceptionIfNotDuplicate(sqle);
        }
    }
    
    private void upgrade14To16(SQLiteDatabase db) {
    	// Add etag column
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("ALTER TABLE remotefiles");
            builder.append(" ADD COLUMN etag TEXT");
            db.execSQL(builder.toString());
        } catch (SQLException sqle) {
        	throwExceptionIfNotDuplicate(sqle);
        }
    }
    
    private void upgrade16To17(SQLiteDatabase db) {
    	// Add md5sum column
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("ALTER TABLE remotefiles");
            builder.append(" ADD COLUMN md5sum TEXT");
            db.execSQL(builder.toString());
        } catch (SQLException sqle) {
        	throwExceptionIfNotDuplicate(sqle);
        }
    }
    
    private void upgrade17To18(SQLiteDatabase db) {
    	// Create indexes on columns
        try {
        	StringBuilder builder = new StringBuilder();
            // IF NOT EXISTS lets a rerun pass without error. A clash here would not produce the
            // "duplicate column name" text that throwExceptionIfNotDuplicate tolerates.
            builder.append(" CREATE INDEX IF NOT EXISTS uri_IDX ON remotefiles(uri);");
            builder.append(" CREATE INDEX IF NOT EXISTS folder_IDX ON remotefiles(folder);");
            builder.append(" CREATE INDEX IF NOT EXISTS creationdate_IDX ON remotefiles(creationdate);");
            builder.append(" CREATE INDEX IF NOT EXISTS lastmodified_IDX ON remotefiles(lastmodified);");
            builder.append(" CREATE INDEX IF NOT EXISTS syncstate_IDX ON remotefiles(syncstate);");
            builder.append(" CREATE INDEX IF NOT EXISTS lastsynced_IDX ON remotefiles(lastsynced);");
            builder.append(" CREATE INDEX IF NOT EXISTS offavailable_IDX ON remotefiles(offavailable);");
            builder.append(" CREATE INDEX IF NOT EXISTS dirtype_IDX ON remotefiles(dirtype);");
            builder.append(" CREATE INDEX IF NOT EXISTS md5sum_IDX ON remotefiles(md5sum);");
            builder.append(" CREATE INDEX IF NOT EXISTS etag_IDX ON remotefiles(etag);");
            // execSQL runs a single statement only, so run each one separately
            for (String statement : builder.toString().split(";")) {
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        } catch (SQLException sqle) {
        	throwExceptionIfNotDuplicate(sqle);
        }
    }
    
    private void throwExceptionIfNotDuplicate(SQLException e) {
    	// Recognises an already applied column by SQLite's error text. Any other failure,
    	// including one with a null message, is rethrown as a new SQLException that carries only
    	// the original message text, not the original exception as its cause.
    	if (e.getMessage() != null && e.getMessage().contains("duplicate column name")) {
    		// ok - means that upgrade already has been performed
    	} else {
    		throw new SQLException("error on upgrade: " + e.getMessage());
    	}
    }
}
