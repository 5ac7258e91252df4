/*
 * Creates and upgrades the SQLite database holding one jobs table: an auto-incremented id, a time,
 * operation and status codes, source and destination, a name, upload and download tokens and a
 * mime type.
 */
package de.sydevia.smartdrive.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates and upgrades jobs.db, the queue of upload and download jobs that JobContentProvider serves.
 */
public class JobDatabaseHelper extends SQLiteOpenHelper
{
	private static final String LOGTAG = JobDatabaseHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "jobs.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Package-private, so only classes of this package open the database.
	 */
	JobDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE jobs (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime BIGINTEGER, operation INTEGER,"
				+ " status INTEGER, dest TEXT, src TEXT, name TEXT, uploadtoken TEXT, downloadtoken TEXT, mime TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(LOGTAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Any version change drops the table, losing every queued job, and builds it afresh.
		db.execSQL("DROP TABLE IF EXISTS jobs");
		onCreate(db);
	}
}
