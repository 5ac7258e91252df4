/*
 * Carries one row of the jobs table: a name, source and destination, upload and download tokens,
 * MIME type, operation, status and a date-time value. The cursor constructor reads these from the
 * current row by the JobTableMetaData column names. Setters change them in memory, and
 * asContentValues turns them back into the values used to insert or update the row.
 */
package de.sydevia.smartdrive.business.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Job {

  /**
   * Boxed, so an unsaved job can hold null; asContentValues writes it only when it is positive.
   */
  private Long id;

  private String uploadToken;

  private String downloadToken;

  private String name;

  private String mimeType;

  private String destination;

  private String source;

  private int operation;

  private int status;

  private long dateTime;

  public Job() {
    ;
  }

  /**
   * Initializes a {@link Job} with a {@link Cursor}. The cursor must be at the ready position.
   * 
   * @param cursor
   * @throws {@link IllegalArgumentException} if cursor is null
   */
  public Job(Cursor cursor) {
    if (cursor == null) {
      throw new IllegalArgumentException("cursor cannot be null");
    }

    // Each column is found by name with getColumnIndex, so the read does not depend on the column
    // order of the query projection.
    id = cursor.getLong(cursor.getColumnIndex(JobTableMetaData._ID));

    name = cursor.getString(cursor.getColumnIndex(JobTableMetaData.JOB_NAME));

    dateTime = cursor.getLong(cursor.getColumnIndex(JobTableMetaData.JOB_DATETIME));

    downloadToken = cursor.getString(cursor.getColumnIndex(JobTableMetaData.JOB_DOWNLOADTOKEN));

    uploadToken = cursor.getString(cursor.getColumnIndex(JobTableMetaData.JOB_UPLOADTOKEN));

    mimeType = cursor.getString(cursor.getColumnIndex(JobTableMetaData.JOB_MIMETYPE));

    operation = cursor.getInt(cursor.getColumnIndex(JobTableMetaData.JOB_OPERATION));

    status = cursor.getInt(cursor.getColumnIndex(JobTableMetaData.JOB_STATUS));

    destination = cursor.getString(cursor.getColumnIndex(JobTableMetaData.JOB_DESTINATION));

    source = cursor.getString(cursor.getColumnIndex(JobTableMetaData.JOB_SOURCE));
  }

  public ContentValues asContentValues() {
    final ContentValues answer = new ContentValues();
    // Only a positive id is put, so values for a new job omit _ID, while values for an existing
    // row keep it.
    if (id != null && id > 0) {
      answer.put(JobTableMetaData._ID, id);
    }

    // Every other field is written even when null, so an update with these values overwrites each
    // of these columns.
    answer.put(JobTableMetaData.JOB_DATETIME, Long.valueOf(dateTime));
    answer.put(JobTableMetaData.JOB_DESTINATION, destination);
    answer.put(JobTableMetaData.JOB_DOWNLOADTOKEN, downloadToken);
    answer.put(JobTableMetaData.JOB_MIMETYPE, mimeType);
    answer.put(JobTableMetaData.JOB_NAME, name);
    answer.put(JobTableMetaData.JOB_OPERATION, Integer.valueOf(operation));
    answer.put(JobTableMetaData.JOB_SOURCE, source);
    answer.put(JobTableMetaData.JOB_STATUS, Integer.valueOf(status));
    answer.put(JobTableMetaData.JOB_UPLOADTOKEN, uploadToken);
    return answer;
  }

  /**
   * dateTime is a primitive long, so a job built with the no-argument constructor reports 0 until
   * it is set.
   */
  public final long getDateTime() {
    return this.dateTime;
  }

  public final void setDateTime(long dateTime) {
    this.dateTime = dateTime;
  }

  public final int getOperation() {
    return this.operation;
  }

  public final void setOperation(int operation) {
    this.operation = operation;
  }

  public final int getStatus() {
    return this.status;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final String getDestination() {
    return this.destination;
  }

  public final void setDestination(String destination) {
    this.destination = destination;
  }

  public final String getSource() {
    return this.source;
  }

  public final void setSource(String source) {
    this.source = source;
  }

  public final String getName() {
    return this.name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getUploadToken() {
    return this.uploadToken;
  }

  public final void setUploadToken(String uploadToken) {
    this.uploadToken = uploadToken;
  }

  public final String getDownloadToken() {
    return this.downloadToken;
  }

  public final void setDownloadToken(String downloadToken) {
    this.downloadToken = downloadToken;
  }

  public final String getMimeType() {
    return mimeType;
  }

  public final void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public final Long getId() {
    return id;
  }

  public final void setId(Long id) {
    this.id = id;
  }
}
