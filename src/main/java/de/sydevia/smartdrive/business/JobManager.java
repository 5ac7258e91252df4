/*
 * Static helpers that store, read and delete Job records through the job content provider, using
 * the application context. Reads turn each cursor row into a Job. Writes go through
 * Job.asContentValues. Each job row is addressed by its id appended to the jobs URI. Rows are
 * filtered by operation with a selection built from the operation's type value. Inserting requires
 * a job without an id, and updating requires one with an id.
 */
package de.sydevia.smartdrive.business;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.model.Job;
import de.sydevia.smartdrive.business.state.Operation;
import de.sydevia.smartdrive.data.JobContentProvider;

import java.util.ArrayList;
import java.util.List;

public class JobManager {

	private static final String LOGTAG = JobManager.class.getSimpleName();

	public static boolean removeJobsForOperation(Operation type) {
		Context ctx = SmartDriveApplication.getContext();
		// Deletes every job whose operation column equals the type value. Returns true when at
		// least one row went.
		int result = ctx.getContentResolver().delete(JobContentProvider.URI_JOBS, "operation=" + type.getType(), null);
		return result > 0;
	}

	public static int getJobListSizeForOperation(Operation type) {
		Context ctx = SmartDriveApplication.getContext();
		Cursor cr = null;
		int result = 0;
		try {
			// Only _id is projected because just the row count is needed. An IllegalStateException
			// is logged and yields 0, so 0 can mean either no jobs or a failed query.
			cr = ctx.getContentResolver().query(JobContentProvider.URI_JOBS, new String[] { "_id" }, "operation=" + type.getType(), null, null);
			result = cr.getCount();
		} catch (IllegalStateException exception) {
			Log.e(LOGTAG, "connection pool is full?", exception);
		} finally {
			if (cr != null && !cr.isClosed()) {
				cr.close();
			}
		}
		return result;
	}

	public static List<Job> getJobListForOperation(Operation type) {
		Context ctx = SmartDriveApplication.getContext();
		Cursor cr = null;
		List<Job> jobs = new ArrayList<Job>();
		try {
			// If an IllegalStateException occurs mid-read, it is logged and the jobs collected so
			// far are returned.
			cr = ctx.getContentResolver().query(JobContentProvider.URI_JOBS, JobContentProvider.ALL_COLUMNS, "operation=" + type.getType(), null, null);
			while (cr.moveToNext()) {
				jobs.add(new Job(cr));
			}
		} catch (IllegalStateException exception) {
			Log.e(LOGTAG, "connection pool is full?", exception);
		} finally {
			if (cr != null && !cr.isClosed()) {
				cr.close();
			}
		}
		return jobs;
	}

	public static boolean addJob(Job job) {
		boolean result = false;

		// Jobs whose source ends in ".part" are not stored and return false. This check runs
		// before the id check, so such a job never throws.
		if (!job.getSource().endsWith(".part")) {
			ContentValues values = job.asContentValues();

			Context ctx = SmartDriveApplication.getContext();

			// Only a positive id is rejected. Null, zero and negative ids are inserted.
			if (job.getId() != null && job.getId() > 0) {
				throw new IllegalArgumentException("Job ID should be null or 0. Use updateJob() method to update a job.");
			}

			Uri uri = ctx.getContentResolver().insert(JobContentProvider.URI_JOBS, values);
			// True when the provider returned a URI for the new row.
			result = uri != null ? true : false;

		}
		return result;
	}

	/**
	 * Per-job results are ignored. An exception from addJob stops the loop, and jobs inserted
	 * before it remain.
	 */
	public static void addJobList(List<Job> jobs) {
		for (Job job : jobs) {
			addJob(job);
		}
	}

	public static boolean updateJob(Job job) {
		// An update needs an existing row. For example, id 7 targets URI_JOBS with 7 appended.
		if (job.getId() == null || job.getId() == 0) {
			throw new IllegalArgumentException("Job ID shouldn't be null or 0. Use addJob method to create a new job.");
		}
		ContentValues values = job.asContentValues();
		Context ctx = SmartDriveApplication.getContext();
		Uri updateUri = ContentUris.withAppendedId(JobContentProvider.URI_JOBS, job.getId());
		int result = ctx.getContentResolver().update(updateUri, values, null, null);
		return result > 0;
	}

	public static void updateJobList(List<Job> jobs) {
		for (Job job : jobs) {
			updateJob(job);
		}
	}

	public static boolean removeJob(Job job) {
		Context ctx = SmartDriveApplication.getContext();
		// Deletes the single row addressed by the job's id. Returns true if the provider reported
		// a removed row.
		Uri removeUri = ContentUris.withAppendedId(JobContentProvider.URI_JOBS, job.getId());
		int result = ctx.getContentResolver().delete(removeUri, null, null);
		return result > 0;
	}

	public static void removeJobList(List<Job> jobs) {
		for (Job job : jobs) {
			removeJob(job);
		}
	}

	public static List<Job> getAllJobs() {
		Context ctx = SmartDriveApplication.getContext();
		Cursor cr = null;
		List<Job> allJobs = new ArrayList<Job>();
		try {
			// Unlike the operation queries, this one has no IllegalStateException catch, so that
			// exception reaches the caller. The cursor is still closed in finally.
			cr = ctx.getContentResolver().query(JobContentProvider.URI_JOBS, JobContentProvider.ALL_COLUMNS, null, null, null);
			while (cr.moveToNext()) {
				allJobs.add(new Job(cr));
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return allJobs;
	}

	public static boolean isJobAlreadyExists(Operation operation, String source) {
		// Only jobs of the given operation are compared against source.
		List<Job> offlineAvailableJobList = getJobListForOperation(operation);
		boolean isJobAlreadyExists = false;
		for (Job job : offlineAvailableJobList) {
			if (job.getSource().equals(source)) {
				isJobAlreadyExists = true;
				break;
			}
		}
		return isJobAlreadyExists;
	}
}
