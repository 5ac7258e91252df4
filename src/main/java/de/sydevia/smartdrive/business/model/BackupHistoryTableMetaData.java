/*
 * Names the backup history table and its columns; the _ID column comes from BaseColumns.
 */
package de.sydevia.smartdrive.business.model;

import android.provider.BaseColumns;

public interface BackupHistoryTableMetaData extends BaseColumns {
  /**
   * The name of the table
   */
  String BACKUP_HISTORY_TABLENAME = "backuphistory";

  String BACKUP_HISTORY_TIMESTAMP = "timestamp";

  String BACKUP_HISTORY_STATUS = "status";
}
