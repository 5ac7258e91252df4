/*
 * Models one file or folder on the server as a row of the remote files table. The cursor
 * constructor reads the current row by the RemoteFileTableMetaData column names, and
 * asContentValues maps the fields back to those columns for insert or update. The int
 * offlineAvailable is compared with OfflineAvailableState types to report offline-sync progress.
 * The local-path methods pass this object to RemoteFileHelper to find a synced or temp copy on the
 * device. Identity in equals and hashCode rests on id, name and file size alone, and URI encoding
 * is left to SmartDriveUtils.
 */
package de.sydevia.smartdrive.business.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;

public class RemoteFile {
  private static final String LOGTAG = RemoteFile.class.getSimpleName();

  /**
   * MIME type that marks an entry as a folder; isDirectory compares mimeType against it.
   */
  public static final String TYPE_FOLDER = "application/directory";

  /**
   * Zero means the entry is not yet stored; asContentValues writes _ID only when the id is
   * positive.
   */
  private long id;

  private String name;

  private String folder;

  private String uri;

  private int fileSize;

  private long creationDate;

  private long lastModified;

  private String uploadToken;

  private String downloadToken;

  private String thumbnailUrl;

  private String viewerThumbnailUrl;

  private int childCount;

  private String mimeType;

  /**
   * Holds an OfflineAvailableState type value, with 0 meaning no state is set, which is how
   * toString and asContentValues treat it.
   */
  private int offlineAvailable;

  /**
   * Whether this file is a shared folder.
   */
  private boolean isSharedFolder;

  /**
   * Defaults to 0 for objects built without a cursor.
   */
  private int syncState = 0;

  private int dirType;

  private String etag;

  private String md5sum;

  private long lastSync;

  public RemoteFile() {
    id = 0;
  }

  /**
   * Reads the current cursor row column by column, by name. A null cursor throws
   * IllegalStateException, unlike the IllegalArgumentException thrown by the other model classes.
   */
  public RemoteFile(Cursor crs) {
    id = 0;
    if (crs != null) {
      id = crs.getLong(crs.getColumnIndex(RemoteFileTableMetaData._ID));

      name = crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_NAME));

      folder = crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_FOLDER));

      uri = crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_URI));

      fileSize = crs.getInt(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_FILESIZE));

      creationDate =
          crs.getLong(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_CREATIONDATE));

      lastModified =
          crs.getLong(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_LASTMODIFIED));

      downloadToken =
          crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_DOWNLOADTOKEN));

      uploadToken =
          crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_UPLOADTOKEN));

      thumbnailUrl =
          crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_THUMBNAILURL));

      childCount = crs.getInt(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_CHILDCOUNT));

      mimeType = crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_MIMETYPE));

      // The shared-folder column holds an integer, and any nonzero value becomes true;
      // asContentValues writes it back as a Boolean.
      isSharedFolder = (crs.getInt(crs
          .getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_SHARED_FOLDER)) == 0 ? false : true);

      offlineAvailable =
          crs.getInt(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_OFFLINE_AVAILABLE));

      viewerThumbnailUrl =
          crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_VIEWER_THUMBNAILURL));

      syncState = crs.getInt(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_SYNCSTATE));

      dirType = crs.getInt(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_DIRTYPE));

      etag = crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_ETAG));
      
      md5sum = crs.getString(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_MD5SUM));

      lastSync = crs.getLong(crs.getColumnIndex(RemoteFileTableMetaData.REMOTEFILE_LASTSYNCED));
    } else {
      throw new IllegalStateException("cursor cannot be null");
    }
  }

  /**
   * Converts the object to serialized form.
   * 
   * @return the object in serialized form.
   */
  public ContentValues asContentValues() {
    final ContentValues answer = new ContentValues();
    // A zero or negative id leaves _ID out, so values for a new entry carry no row id.
    if (id > 0) {
      answer.put(RemoteFileTableMetaData._ID, Long.valueOf(id));
    }

    // All fields except offlineAvailable are put even when null, so an update with these values
    // overwrites those columns.
    answer.put(RemoteFileTableMetaData.REMOTEFILE_MIMETYPE, getMimeType());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_FOLDER, getFolder());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_NAME, getName());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_URI, getUri());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_FILESIZE, Integer.valueOf(getFileSize()));
    answer
        .put(RemoteFileTableMetaData.REMOTEFILE_CREATIONDATE, Long.valueOf(getCreationDate()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_LASTMODIFIED, Long.valueOf(getLastModified()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_DOWNLOADTOKEN, getDownloadToken());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_UPLOADTOKEN, getUploadToken());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_THUMBNAILURL, getThumbnailUrl());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_CHILDCOUNT, Integer.valueOf(getChildCount()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_SYNCSTATE, Integer.valueOf(getSyncState()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_LASTSYNCED, Long.valueOf(getLastSync()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_SHARED_FOLDER,
        Boolean.valueOf(isSharedFolder()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_VIEWER_THUMBNAILURL,
        getViewerThumbnailUrl());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_DIRTYPE, Integer.valueOf(getDirType()));
    answer.put(RemoteFileTableMetaData.REMOTEFILE_ETAG, getEtag());
    answer.put(RemoteFileTableMetaData.REMOTEFILE_MD5SUM, md5sum );

    // An offlineAvailable of 0 is not put, so an update with these values leaves the stored column
    // as it was.
    if (getOfflineAvailable() != 0) {
      answer.put(RemoteFileTableMetaData.REMOTEFILE_OFFLINE_AVAILABLE,
          Integer.valueOf(getOfflineAvailable()));
    }

    return answer;
  }

  /**
   * @return if the file is set for offline syncing.
   */
  public boolean isOfflineAvailable() {
    // True only for the OFFLINE_AVAILABLE state; PREPARE and LOADING, which
    // isOfflineAvailableStarted covers, return false here.
    return offlineAvailable == OfflineAvailableState.OFFLINE_AVAILABLE.getType();
  }

  

  /**
   * @return if the file is currently preparing to be synced.
   */
  public boolean isOfflineAvailableStatePrepare() {
    return offlineAvailable == OfflineAvailableState.PREPARE.getType();
  }

  /**
   * @return if the file is currently in the state LOADING
   */
  public boolean isOfflineAvailableStateLoading() {
    return (offlineAvailable == OfflineAvailableState.LOADING.getType());
  }

  /**
   * @return if the file is currently in the state LOADING or PREPARE.
   */
  public boolean isOfflineAvailableStarted() {
    // True for LOADING or PREPARE; the OFFLINE_AVAILABLE state itself gives false.
    return (offlineAvailable == OfflineAvailableState.LOADING.getType())
        || (offlineAvailable == OfflineAvailableState.PREPARE.getType());
  }


  public long getId() {
    return id;
  }

  public void setId(long theId) {
    id = theId;
  }

  public boolean isDirectory() {
    return TYPE_FOLDER.equals(mimeType);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getFileSize() {
    return fileSize;
  }

  public void setFileSize(int fileSize) {
    this.fileSize = fileSize;
  }

  public long getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public String getDownloadToken() {
    return downloadToken;
  }

  public void setDownloadToken(String downloadToken) {
    this.downloadToken = downloadToken;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public int getChildCount() {
    return childCount;
  }

  public void setChildCount(int childCount) {
    this.childCount = childCount;
  }

  public String getUploadToken() {
    return uploadToken;
  }

  public void setUploadToken(String uploadToken) {
    this.uploadToken = uploadToken;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getFolder() {
    return folder;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public int getSyncState() {
    return syncState;
  }

  public void setSyncState(int syncState) {
    this.syncState = syncState;
  }

  public boolean isSharedFolder() {
    return isSharedFolder;
  }

  public void setSharedFolder(boolean isSharedFolder) {
    this.isSharedFolder = isSharedFolder;
  }

  public int getOfflineAvailable() {
    return offlineAvailable;
  }

  public void setOfflineAvailable(int offlineAvailable) {
    this.offlineAvailable = offlineAvailable;
  }

  public void setOfflineAvailable(OfflineAvailableState state) {
    if (state == null) {
      throw new IllegalArgumentException("state cannot be null");
    }
    // Stores the enum's type value, so isOfflineAvailable and the related checks compare against
    // the same ints.
    offlineAvailable = state.getType();
  }

  public String getViewerThumbnailUrl() {
    return viewerThumbnailUrl;
  }

  public void setViewerThumbnailUrl(String viewerThumbnailUrl) {
    this.viewerThumbnailUrl = viewerThumbnailUrl;
  }

  public int getDirType() {
    return dirType;
  }

  public void setDirType(int dirType) {
    this.dirType = dirType;
  }

  public long getLastSync() {
    return lastSync;
  }

  public void setLastSync(long lastSync) {
    this.lastSync = lastSync;
  }

  public String getEtag() {
    return etag;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public String getMd5sum() {
    return md5sum;
  }
  
  public void setMd5sum(String md5sum) {
    this.md5sum = md5sum;
  }
  
  public String getAbsolutePath() {
    // Joins folder and name with the app's filesystem separator. For folder "/docs" and name
    // "a.txt", the result is "/docs", then the separator, then "a.txt"; there is no check for a
    // trailing separator on folder.
    return folder + SmartDriveConstants.FILESYSTEM_SEPARATOR + name;
  }

  public String getUriEncoded() {
    // The three URI getters differ only in which SmartDriveUtils encoder they apply to uri.
    return SmartDriveUtils.encodePath(uri);
  }

  public String getUriEncodedWithPercentReplacement() {
    return SmartDriveUtils.encodeWithPercentReplacement(uri);
  }

  public String getUriEncodedNoPercentReplacement() {
    return SmartDriveUtils.encodeNoPercentReplacement(uri);
  }

  /**
   * A sum of the hashes of the fields that equals compares, id, name and file size, where zero and
   * null fields add nothing.
   */
  @Override
  public int hashCode() {
    // For example, id 5, name "a" and fileSize 0 give 5 + 97 + 0 = 102, since
    // Long.valueOf(5).hashCode() is 5 and "a".hashCode() is 97.
    int hashcode = 0;
    hashcode += id != 0 ? Long.valueOf(id).hashCode() : 0;
    hashcode += name != null ? name.hashCode() : 0;
    hashcode += fileSize != 0 ? Integer.valueOf(fileSize).hashCode() : 0;
    return hashcode;
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof RemoteFile) {
      final RemoteFile rf = (RemoteFile) o;
      // Equal only when id, name and fileSize all match. Uri, folder, tokens and sync fields are
      // ignored, so two copies of a row that differ only in etag or syncState are equal.
      if (rf.getId() == id) {
        if (rf.getName().equals(name)) {
          if (rf.fileSize == fileSize) {
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * @return Local path to this file on this device.
   */
  public String getCurrentLocalPath() {
    // "-" marks that no local copy was found, and it is what the method returns if neither check
    // succeeds.
    String path = "-";
    String tempPath = null;

    // check if file has status "offline available"
    if (isOfflineAvailable()) {

      tempPath = RemoteFileHelper.getLocalPathForSynchedRemoteFile(this);
      if (new File(tempPath).exists()) {
        path = tempPath;
      } else {
        Log.e(LOGTAG, "File is off available, but not found in the expected path: " + tempPath);
      }
    }

    // check if there is a tempfile
    if (path.equals("-")) {
      tempPath = RemoteFileHelper.getLocalPathForTempRemoteFile(this);
      if (new File(tempPath).exists()) {
        path = tempPath;
      }
    }

    return path;
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();

    sb.append("RemoteFile [");
    sb.append("id: " + id);
    sb.append(", uri: " + uri);
    sb.append(", folder: " + folder);
    sb.append(", name: " + name);
    // A zero state prints "-" rather than being passed to getEnumFromInt.
    sb.append(", offlineAvailable: "
        + (offlineAvailable == 0 ? "-" : OfflineAvailableState.getEnumFromInt(offlineAvailable)));
    sb.append(", fileSize: " + fileSize);
    sb.append(", isSharedFolder: " + isSharedFolder);
    sb.append(", creationDate: " + creationDate);
    sb.append(", lastModified: " + lastModified);
    sb.append(", downloadToken: " + downloadToken);
    sb.append(", uploadToken: " + uploadToken);
    sb.append(", thumbnailUrl: " + thumbnailUrl);
    sb.append(", childCount: " + childCount);
    sb.append(", mimeType: " + mimeType);
    sb.append(", syncState: " + syncState);
    sb.append(", lastSync: " + lastSync);
    sb.append(", etag: " + etag);
    sb.append(", md5sum: " + md5sum );
    sb.append(" ]");

    return sb.toString();
  }

  public boolean isPartFile() {
    // Recognises partial downloads by the ".part" suffix; endsWith is case-sensitive, so ".PART"
    // does not match.
    return name.endsWith(".part");
  }

  public File getLocalSynchedFile() {
    // The File is built from whatever getLocalPathToSynchedFile returns, including the empty
    // string it gives for files that are not offline available; existence is not checked here.
    final String localPath = getLocalPathToSynchedFile();
    final File f = new File(localPath);
    return f;
  }

  public String getLocalPathToSynchedFile() {
    // Unlike getCurrentLocalPath, this returns the expected synced path without checking that the
    // file exists. It returns an empty string rather than "-" when the file is not offline
    // available.
    return isOfflineAvailable() ? RemoteFileHelper.getLocalPathForSynchedRemoteFile(this) : "";
  }
}
