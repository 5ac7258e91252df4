/*
 * Creates the backup history database with its single table and indexes on timestamp and status;
 * on any version change it drops the table and builds it again.
 */
package de.sydevia.smartdrive.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BackupHistoryDatabaseHelper extends SQLiteOpenHelper
{
	private static final String LOGTAG = BackupHistoryDatabaseHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "backup_history.db";
	/**
	 * Raising this runs onUpgrade on the next open, which deletes every stored history row.
	 */
	private static final int DATABASE_VERSION = 1;

	BackupHistoryDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column names here are _id, timestamp and status, as the provider lists them. execSQL runs
		// one statement per call.
		db.execSQL("CREATE TABLE backuphistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp BIGINTEGER,status INTEGER);");
		db.execSQL("  CREATE INDEX IF NOT EXISTS timestamp_IDX ON backuphistory(timestamp);");
		db.execSQL("  CREATE INDEX IF NOT EXISTS status_IDX ON backuphistory(status);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(LOGTAG, "Upgrading database from version " + oldVersion + " to " 
				+ newVersion + ", which will destroy all old data");
		// Nothing is migrated: old rows are discarded before onCreate rebuilds the schema.
		db.execSQL("DROP TABLE IF EXISTS backuphistory");
		onCreate(db);
	}
}
