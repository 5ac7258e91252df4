/*
 * Serves the backuphistory table of BackupHistoryDatabaseHelper through content URIs, one for the
 * whole table and one for a single row by numeric id. Every data method is synchronized on the
 * provider, opens the writable database and matches the URI with URI_MATCHER before acting.
 * Insert, update and delete run inside a transaction and report changes through notifyChange, and
 * query registers its cursor on the same URI so those changes reach it. onCreate must run first,
 * because the other methods use the helper it builds.
 */
package de.sydevia.smartdrive.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class BackupHistoryContentProvider extends ContentProvider
{

	private static final String LOGTAG = BackupHistoryContentProvider.class.getSimpleName();

	public static final String AUTHORITY = "de.sydevia.smartdrive.data.backuphistorycontentprovider";
	/**
	 * Matches the three columns that BackupHistoryDatabaseHelper creates.
	 */
	public static final String[] ALL_COLUMNS = { "_id", "timestamp", "status" };

	private static final String CONTENT_PATH = "backuphistory";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri URI_BACKUP_HISTORY = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

	private static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.sydevia."+CONTENT_PATH;
	private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sydevia."+CONTENT_PATH;

	private static final int BACKUP_HISTORY_DIR = 1;
	private static final int BACKUP_HISTORY_ID = 2;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * The '/#' pattern matches only a numeric last segment: backuphistory/7 maps to
	 * BACKUP_HISTORY_ID, and backuphistory/abc matches nothing.
	 */
	static
	{
		URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, BACKUP_HISTORY_DIR);
		URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/#", BACKUP_HISTORY_ID);
	}

	private BackupHistoryDatabaseHelper mDbHelper;

	@Override
	public boolean onCreate()
	{
		// Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
		// getWritableDatabase call.
		mDbHelper = new BackupHistoryDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		int uriType = URI_MATCHER.match(uri);
		switch (uriType)
		{
			case BACKUP_HISTORY_DIR:
				return CONTENT_DIR_TYPE;
			case BACKUP_HISTORY_ID:
				return CONTENT_ITEM_TYPE;
		}
		// Reached only when neither pattern matched.
		throw new IllegalArgumentException("Unknown URL");
	}

	@Override
	public final synchronized Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		long retComId = 0l;
		Uri insertUri;
		try
		{
			dbConnection.beginTransaction();

			boolean doInsert = false;
			// Any id in the URI is ignored; both patterns insert a new row, and the database
			// assigns its id.
			int val = URI_MATCHER.match(uri);
			switch (val)
			{
				case BACKUP_HISTORY_DIR:
				case BACKUP_HISTORY_ID:
					doInsert = true;
					break;
				default:
					Log.d(LOGTAG, "insert: Unknown Uri " + uri);
			}

			if (doInsert)
			{

				retComId = dbConnection.insertOrThrow("backuphistory", null,
						values);
				// Builds the returned row URI from the new id; for example, id 42 gives
				// .../backuphistory/42.
				insertUri = ContentUris.withAppendedId(URI_BACKUP_HISTORY,
						retComId);
				getContext().getContentResolver().notifyChange(insertUri, null);
				dbConnection.setTransactionSuccessful();
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			// Failures from insertOrThrow land here; the transaction was never marked successful,
			// so endTransaction rolls it back and the caller gets null.
			Log.e(LOGTAG, "Insert Exception", e);
			return null;
		}
		finally
		{
			dbConnection.endTransaction();
		}
		return insertUri;
	}

	@Override
	public final synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri))
		{
			// There is no break: the row case adds the id filter, then falls through to set the
			// table. SQLiteQueryBuilder joins that filter to the caller's selection with AND.
			case BACKUP_HISTORY_ID:
				queryBuilder.appendWhere("_id" + "="
						+ uri.getPathSegments().get(1));
			case BACKUP_HISTORY_DIR:
				queryBuilder.setTables("backuphistory");
				break;
			default:
				Log.d(LOGTAG, "query: Unknown Uri " + uri);
				break;
		}
		Cursor retCursor = queryBuilder.query(dbConnection, projection,
				selection, selectionArgs, null, null, sortOrder);
		// Lets the returned cursor observe notifyChange calls made for this URI.
		retCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return retCursor;
	}

	@Override
	public final synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs)
	{
		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		dbConnection.beginTransaction();
		int updateCnt = 0;

		try
		{
			switch (URI_MATCHER.match(uri))
			{
				case BACKUP_HISTORY_DIR:
					updateCnt = dbConnection.update("backuphistory", values,
							selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case BACKUP_HISTORY_ID:
					// The id comes from the last path segment and is joined to any caller
					// selection with AND; for example, id 7 with 'status=?' gives '_id=7 AND
					// (status=?)'.
					Long backuphistoryid = ContentUris.parseId(uri);
					updateCnt = dbConnection
							.update(
									"backuphistory",
									values,
									"_id"
											+ "="
											+ backuphistoryid
											+ (TextUtils.isEmpty(selection) ? ""
													: " AND (" + selection
															+ ")"),
									selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				default:
					Log.d(LOGTAG, "update: Unknown Uri " + uri);
			}
			// Sent on every call, even when no row changed or the URI matched nothing.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		finally
		{
			dbConnection.endTransaction();
		}
		return updateCnt;
	}

	@Override
	public final synchronized int delete(Uri uri, String selection,
			String[] selectionArgs)
	{

		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		dbConnection.beginTransaction();
		int delCount = 0;
		try
		{
			switch (URI_MATCHER.match(uri))
			{
				case BACKUP_HISTORY_DIR:
					delCount = dbConnection.delete("backuphistory", selection,
							selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case BACKUP_HISTORY_ID:
					// The row id is passed as a bound argument, and any caller selection is not
					// applied to single-row deletes.
					delCount = dbConnection.delete("backuphistory", "_id"
							+ "=?", new String[] { uri.getPathSegments()
							.get(1) });
					dbConnection.setTransactionSuccessful();
					break;
				default:
					Log.d(LOGTAG, "Delete: Unknown Uri " + uri);
			}
		}
		finally
		{
			dbConnection.endTransaction();
		}
		// Unlike update, delete tells observers only when at least one row was removed.
		if (delCount > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}
}
