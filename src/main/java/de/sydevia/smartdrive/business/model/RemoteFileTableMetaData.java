package de.sydevia.smartdrive.business.model;

import android.provider.BaseColumns;

/**
 * Column names for the remotefiles table; _ID comes from BaseColumns and is the row id used by
 * RemoteFile.
 */
public interface RemoteFileTableMetaData extends BaseColumns {
  /**
   * The name of the table
   */
  String REMOTEFILE_TABLE_NAME = "remotefiles";

  /**
   * the name of the RemoteFile
   */
  String REMOTEFILE_NAME = "name";

  /**
   * the folder where the RemoteFile is located
   */
  String REMOTEFILE_FOLDER = "folder";

  /**
   * the path to the object on the server
   */
  String REMOTEFILE_URI = "uri";

  /**
   * the filesize of the remotefile in bytes.
   */
  String REMOTEFILE_FILESIZE = "filesize";

  /**
   * Creation date of this remote entry.
   */
  String REMOTEFILE_CREATIONDATE = "creationdate";

  /**
   * last modification date of this remote entry.
   */
  String REMOTEFILE_LASTMODIFIED = "lastmodified";

  /**
   * Shared Folder booelean value converted into an integer: 0 = false, 1 = true
   */
  String REMOTEFILE_SHARED_FOLDER = "sharedfolder";

  /**
   * The download token which must be queried, in order to be able to download the file.
   */
  String REMOTEFILE_DOWNLOADTOKEN = "downloadtoken";

  /**
   * The upload token which must be queried, in order to be able to upload a file.
   */
  String REMOTEFILE_UPLOADTOKEN = "uploadtoken";
  
  /**
   * The MD5 sum of the file
   */
  String REMOTEFILE_MD5SUM = "md5sum";
  

  /**
   * Whether the file is available via offline sync
   */
  String REMOTEFILE_OFFLINE_AVAILABLE = "offavailable";

  /**
   * The thumbnail url.
   */
  String REMOTEFILE_THUMBNAILURL = "thumbnailurl";

  /**
   * The thumbnail for the images viewer.
   */
  String REMOTEFILE_VIEWER_THUMBNAILURL = "viewerthumbnailurl";

  /**
   * The number of child objects, i.e. number of items in folders
   */
  String REMOTEFILE_CHILDCOUNT = "childcount";

  /**
   * The mime type of this object.
   */
  String REMOTEFILE_MIMETYPE = "mimetype";

  /**
   * The mime type of the thumbnail
   */
  String REMOTEFILE_THUMB_MIME = "thumbmimetype";

  /**
   * The db field name for the syncState field.
   */
  String REMOTEFILE_SYNCSTATE = "syncstate";

  /**
   * The db table field name for the dirtype field.
   */
  String REMOTEFILE_DIRTYPE = "dirtype";

  /**
   * Database field for the ETag of the directory or file.
   */
  String REMOTEFILE_ETAG = "etag";

  /**
   * Database field for the last sync date.
   */
  String REMOTEFILE_LASTSYNCED = "lastsynced";

}
