/*
 * Serves the jobs table of JobDatabaseHelper through content URIs for the whole table and for one
 * row by numeric id. Every data method is synchronized, opens the writable database and dispatches
 * on URI_MATCHER. Writes run in a transaction that commits only after setTransactionSuccessful.
 * Observers learn of changes through notifyChange on the URI, which query registers its cursors
 * for.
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

public class JobContentProvider extends ContentProvider
{
	private static final String LOGTAG = "JobContentProvider";

	public static final String AUTHORITY = "de.sydevia.smartdrive.data.joblistcontentprovider";
	/**
	 * Query passes projections to the database unchanged, so any name listed here that the jobs
	 * table lacks fails when the query runs.
	 */
	public static final String[] ALL_COLUMNS = {"_id", "datetime", "operation",
		"status", "dest", "src", "name", "uploadtoken", "downloadtoken", "mime"};

	private static final String CONTENT_PATH = "job";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri URI_JOBS = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

	private static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.sydevia."+CONTENT_PATH;
	private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sydevia."+CONTENT_PATH;

	private static final int JOB_DIR = 1;
	private static final int JOB_ID = 2;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		// job/# accepts only a numeric id, so job/5 maps to JOB_ID and job/x matches nothing.
		URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, JOB_DIR);
		URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/#", JOB_ID);
	}

	private JobDatabaseHelper mDbHelper;

	@Override
	public boolean onCreate()
	{
		// Only builds the helper; the database opens on first use.
		mDbHelper = new JobDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		int uriType = URI_MATCHER.match(uri);
		switch (uriType)
		{
			case JOB_DIR:
				return CONTENT_DIR_TYPE;
			case JOB_ID:
				return CONTENT_ITEM_TYPE;
		}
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
			int val = URI_MATCHER.match(uri);
			switch (val)
			{
				case JOB_DIR:
				// Both patterns insert, and an id in the URI does not choose the new row's id.
				case JOB_ID:
					doInsert = true;
					break;
				default:
					Log.d(LOGTAG, "insert: Unknown Uri " + uri);
			}

			if (doInsert)
			{
				retComId = dbConnection.insertOrThrow("jobs", null, values);
				// For new id 5 the result is .../job/5, which is also the URI that gets notified.
				insertUri = ContentUris.withAppendedId(URI_JOBS, retComId);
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
			// Errors from insertOrThrow end up here; without setTransactionSuccessful, the finally
			// block rolls back and null is returned.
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
	public final synchronized Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		switch (URI_MATCHER.match(uri))
		{
			// Falls through so the row case also sets the table; the id filter is joined to the
			// caller's selection with AND.
			case JOB_ID:
				queryBuilder.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			case JOB_DIR:
				queryBuilder.setTables("jobs");
				break;
			default:
				Log.d(LOGTAG, "query: Unknown Uri " + uri);
				break;
		}
		Cursor retCursor = queryBuilder.query(dbConnection, projection,
			selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to this URI so later notifyChange calls reach it.
		retCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return retCursor;
	}

	@Override
	public final synchronized int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs)
	{
		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		dbConnection.beginTransaction();
		int updateCnt = 0;

		try
		{
			switch (URI_MATCHER.match(uri))
			{
				case JOB_DIR:
					updateCnt = dbConnection.update("jobs", values, selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case JOB_ID:
					// parseId reads the last segment, so a job/5 update with selection 'status=?'
					// runs with '_id=5 AND (status=?)', and selectionArgs fill only the caller's
					// placeholders.
					Long jobid = ContentUris.parseId(uri);
					updateCnt = dbConnection
							.update(
								"jobs",
								values,
								"_id"
								+ "="
								+ jobid
								+ (TextUtils.isEmpty(selection) ? ""
								: " AND (" + selection
								+ ")"), selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				default:
					Log.d(LOGTAG, "update: Unknown Uri " + uri);
			}
			// Notifies on every call, including calls that changed zero rows.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		finally
		{
			dbConnection.endTransaction();
		}
		return updateCnt;
	}

	@Override
	public final synchronized int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase dbConnection = mDbHelper.getWritableDatabase();
		dbConnection.beginTransaction();
		int delCount = 0;
		try
		{
			switch (URI_MATCHER.match(uri))
			{
				case JOB_DIR:
					delCount = dbConnection.delete("jobs", selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case JOB_ID:
					// Here the id is bound through '?' rather than concatenated, and any caller
					// selection is ignored.
					delCount = dbConnection.delete("jobs", "_id"
						+ "=?", new String[] {uri.getPathSegments()
						.get(1)});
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
		// Notifies only after the transaction ends, and only if rows were deleted.
		if (delCount > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return delCount;
	}
}
