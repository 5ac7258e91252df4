/*
 * Names the jobs table and its columns for Job's cursor reads and ContentValues writes; _ID is
 * inherited from BaseColumns.
 */
package de.sydevia.smartdrive.business.model;

import android.provider.BaseColumns;

public interface JobTableMetaData extends BaseColumns {

  /**
   * The name of the table
   */
  String JOB_TABLENAME = "jobs";

  String JOB_NAME = "name";

  String JOB_UPLOADTOKEN = "uploadtoken";

  String JOB_DOWNLOADTOKEN = "downloadtoken";

  String JOB_MIMETYPE = "mime";

  String JOB_DESTINATION = "dest";

  String JOB_SOURCE = "src";

  String JOB_OPERATION = "operation";

  String JOB_STATUS = "status";

  String JOB_DATETIME = "datetime";


}
