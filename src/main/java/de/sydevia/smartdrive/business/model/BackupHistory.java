/*
 * Represents one row of the backup history table: a timestamp with a completion status. The cursor
 * constructor reads the current row by the BackupHistoryTableMetaData column names, and
 * asContentValues writes the same columns back. The no-argument constructor leaves every field
 * unset, and the class has no setters.
 */
package de.sydevia.smartdrive.business.model;

import android.content.ContentValues;
import android.database.Cursor;

import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.Date;

public class BackupHistory {
  public static int STATUS_COMPLETE = 1;

  /**
   * The status values are those of BackupHistoryState: 0 for incomplete, 1 for complete.
   */
  public static int STATUS_INCOMPELTE = 0;

  public static String CONTENT_URI = "";

  /**
   * Passed to new Date as milliseconds since the epoch by getTimeStampAsString.
   */
  private Long mTimeStamp;

  private int mStatus;

  private Long mId;

  public BackupHistory() {
    ;
  }

  public BackupHistory(Cursor cursor) {
    if (cursor == null) {
      throw new IllegalArgumentException("cursor cannot be null");
    }

    mId = cursor.getLong(cursor.getColumnIndex(BackupHistoryTableMetaData._ID));
    mTimeStamp = cursor.getLong(
        cursor.getColumnIndex(BackupHistoryTableMetaData.BACKUP_HISTORY_TIMESTAMP));
    mStatus =
        cursor.getInt(cursor.getColumnIndex(BackupHistoryTableMetaData.BACKUP_HISTORY_STATUS));
  }

  public ContentValues asContentValues() {
    final ContentValues answer = new ContentValues();
    // A null or non-positive id leaves _ID out of the values, so a new entry carries only its
    // timestamp and status.
    if (mId != null && mId > 0) {
      answer.put(BackupHistoryTableMetaData._ID, mId);
    }

    answer.put(BackupHistoryTableMetaData.BACKUP_HISTORY_TIMESTAMP, mTimeStamp);
    answer.put(BackupHistoryTableMetaData.BACKUP_HISTORY_STATUS, Integer.valueOf(mStatus));

    return answer;
  }

  /**
   * @return the mTimeStamp
   */
  public Long getTimeStamp() {
    return mTimeStamp;
  }

  public String getTimeStampAsString() {
    final Date date = new Date(mTimeStamp.longValue());
    return SmartDriveUtils.formatDateTime(date);
  }

  /**
   * @return the mStatus
   */
  public int getStatus() {
    return mStatus;
  }

  /**
   * @return the mId
   */
  public Long getId() {
    return mId;
  }
}
