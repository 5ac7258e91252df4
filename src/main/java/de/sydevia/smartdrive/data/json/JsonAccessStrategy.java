/*
 * Wraps the storage server's HTTP and JSON operations, such as listing, property reads, folder and
 * file changes, search, sharing and user info, plus resumable downloads and uploads through
 * ".part" files. Session data live in static fields filled by setSessionState, which login calls.
 * Nearly every operation first logs in when the storage URL is empty, then fills a URL pattern
 * with the user id and a prepared path, and tries up to three times, logging in again on
 * unexpected statuses. All requests pass through executeGet or executePost, which add the session
 * cookie and authentication headers. cancel sets a flag that stops transfer loops and refuses new
 * requests.
 */
package de.sydevia.smartdrive.data.json;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.http.CustomMultiPartEntity;
import de.sydevia.smartdrive.http.FilePart;
import de.sydevia.smartdrive.http.MultipartEntity;
import de.sydevia.smartdrive.http.Part;
import de.sydevia.smartdrive.http.StringPart;
import de.sydevia.smartdrive.service.ProgressUpdate;
import de.sydevia.smartdrive.service.UploadHandler;
import de.sydevia.smartdrive.task.asynctask.LoginTask;
import de.sydevia.smartdrive.task.command.Delete;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.Base64;
import de.sydevia.smartdrive.utils.HttpHelper;
import de.sydevia.smartdrive.utils.HttpURLConnectionUtil;
import de.sydevia.smartdrive.utils.JsonUtil;
import de.sydevia.smartdrive.utils.LoginUtil;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URL, user id, cookie and session state are static, so a login through any instance changes
 * them for every instance. The cancel flags, the shared-folder map, the blacklist and the single
 * cancellable connection belong to each instance separately.
 */
public class JsonAccessStrategy {

  private static final String LOGTAG                             = "JsonAccessStrategy";

  /**
   * These are keys of the JSON object returned by a propget request; getPropertyFromPath and the
   * get...FromProp helpers read them by name.
   */
  private static final String PROPERTY_MIME_TYPE                 = "mimeType";
  private static final String PROPERTY_FILE_SIZE                 = "fileSize";
  private static final String PROPERTY_UPLOAD_TOKEN              = "uploadtoken";
  private static final String PROPERTY_DOWNLOAD_TOKEN            = "downloadtoken";
  private static final String PROPERTY_LAST_MODIFIED             = "lastModified";
  public static final String PROPERTY_NAME                       = "name";

  /**
   * Each pattern is appended to sStorageUrl and filled with MessageFormat: {0} is always the user
   * id, {1} a prepared remote path or share name, and {2} (download only) the percent-encoded
   * download token.
   */
  private static final String PATTERN_LOGOUT                     = "op/{0}/logout";
  private static final String PATTERN_LS_STATEFUL                = "op/{0}/extendedList/{1}?thumbNailFormatIds=1,2";
  private static final String PATTERN_PROPGET                    = "op/{0}/propget/{1}";
  private static final String PATTERN_PROPPATCH                  = "op/{0}/proppatch/{1}";
  private static final String PATTERN_UPLOAD_STATELESS           = "data/{0}/upload/";
  private static final String PATTERN_DOWNLOAD_STATELESS         = "data/{0}/download/{1}?token={2}";
  private static final String PATTERN_RM_STATEFUL                = "op/{0}/delete/";
  private static final String PATTERN_MKDIR_STATEFUL             = "op/{0}/mkcol/{1}";
  /**
   * Existence is tested with the same propget request used for properties: a 200 means the path
   * exists and a 404 means it does not.
   */
  private static final String PATTERN_FILE_EXISTS_STATEFUL       = "op/{0}/propget/{1}";
  private static final String PATTERN_COPY_STATEFUL              = "op/{0}/copy/{1}";
  private static final String PATTERN_MOVE_STATELESS             = "/op/{0}/move/{1}";
  private static final String PATTERN_RENAME_STATEFUL            = "op/{0}/rename/{1}";
  private static final String PATTERN_SEARCH_STATEFUL            = "op/{0}/search/{1}";
  private static final String PATTERN_USERINFO                   = "op/{0}/user/userInfo";

  private static final String PATTERN_SHARE_CREATE_STATELESS     = "op/{0}/export/create/{1}";
  private static final String PATTERN_SHARE_GET_ALL              = "op/{0}/export/getAll";
  private static final String PATTERN_SHARE_ADD_GUESTS_STATELESS = "op/{0}/export/addGuests/{1}";
  private static final String PATTERN_REMOVE_SHARE               = "/op/{0}/export/remove/{1}";

  /**
   * download compares the reported mimeType property with this value to decide between a recursive
   * folder download and a single file stream.
   */
  private static final String MIME_TYPE_FOLDER                   = "application/directory";

  /**
   * Key of the JSON array that rm sends, e.g. {"names":["/a/x.txt","/a/y.txt"]}.
   */
  private static final String RM_FILES_TO_DELETE_NAME            = "names";

  /**
   * Used for the rm and setCreationDate bodies; the other JSON bodies are sent as StringEntity
   * without this content type being set.
   */
  private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

  /**
   * A null or empty storage URL is the signal every operation checks to log in before building its
   * request URL; setSessionState is the only place in this class that assigns these three fields.
   */
  private static String sStorageUrl                              = null;
  private static String sSessionToken;
  private static String sUserId;

  /**
   * Holds folder names, not paths: backupFolder compares it with File.getName(), so a name skips
   * every folder of that name at any depth. The top folder passed to backup is not checked.
   */
  private List<String> backupUploadBlacklist;
  /**
   * Maps a remote folder path without its leading "." to the name of its share, as returned by
   * getSharedFolders. It stays null until ls with refresh, search, share or removeShare has loaded
   * it, and it is handed to JsonUtil when listings are converted.
   */
  private Map<String, String> sharedFolders;

  /**
   * The one connection that cancel() can disconnect. setCurrentConnection refuses a second one, so
   * every cancellable request must clear it again, as the download and upload finally blocks and
   * the IOException paths of executeGet and executePost do.
   */
  private HttpURLConnection mConnection = null;

  /**
   * Nothing in this class sets this back to false, so after cancel() executeGet and executePost
   * throw for every later call on this instance.
   */
  private boolean isCanceled = false;
  /**
   * Reset at the start of each download and set by that download's broadcast receiver. Unlike
   * isCanceled, it ends only the current transfer and leads to a USER_CANCEL exception.
   */
  private boolean isUserCancelledDownload = false;
  /**
   * Retry loops run from 1 while below this value, so they make three attempts; in uploadFile the
   * counter loginTrials follows the same bound.
   */
  private static final int LOGIN_TRIALS                          = 4;

  /**
   * Connection timeouts in milliseconds, 20 s for POST and 10 s for GET, passed to
   * HttpURLConnectionUtil when the connection is configured.
   */
  private static final int TIMEOUT_HTTP_POST                     = 20 * 1000;
  private static final int TIMEOUT_HTTP_GET                      = 10 * 1000;

  /**
   * Downloads are written to destination plus this suffix and renamed when complete. Uploads go to
   * the remote name plus this suffix, whose size on the server tells uploadFile where to resume.
   */
  public static final String PART_FILE_POSTFIX                   =  ".part";

  /**
   * A cancel broadcast must use this action. Its string extra under BROADCAST_DOWNLOAD_CANCEL_PATH
   * must equal the remote path being downloaded, and any category it carries must be the local
   * destination path registered by download.
   */
  public static final String BROADCAST_ACTION_DOWNLOAD_CANCEL = "broadcast_cancel_download";

  public static final String BROADCAST_DOWNLOAD_CANCEL_PATH = "bc_download_cancel_path";

  /**
   * Read on every request for the Cookie and Authentication headers, so it must be set through
   * setSessionState before executeGet or executePost run.
   */
  private static LoginUtil.SessionState sessionState;
  /**
   * A remote file path is added when its upload starts and removed only when the server's ".part"
   * size equals the local length. Paths left here mark uploads that never reached that point;
   * getCorruptFiles exposes this live set.
   */
  private final Set<String> remoteFilePathsInProgress = new HashSet<String>();

  /**
   * Creates one remote folder and returns true only on 201 Created. Errors with a clear meaning
   * become exceptions at once, while IOExceptions and unknown statuses use up the three attempts
   * and end in false.
   */
  public boolean mkdir(final String newFolder, final boolean recursive) throws SmartDriveException {

    // check parameter storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    final String pattern = sStorageUrl + PATTERN_MKDIR_STATEFUL;
    String url;

    for (int i = 1; i < LOGIN_TRIALS; i++) {

      // The URL is rebuilt in each attempt because a login in the default branch can replace the
      // static user id.
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(newFolder));
      final HttpURLConnection connection = executeGet(url, false);

      if (connection != null) {

        try {
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {
          case HttpURLConnection.HTTP_OK:
            break;

          case HttpURLConnection.HTTP_BAD_METHOD:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_ALLOWED);
          case HttpURLConnection.HTTP_FORBIDDEN:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_FORBIDDEN);
          case HttpURLConnection.HTTP_CONFLICT:
            // With recursive set, a 409 is taken as a missing parent. The parent is created first,
            // and i is decremented so this retry does not use up an attempt. Example:
            // mkdir("/a/b/c", true) with only "/a" present gets 409, mkdir("/a/b") returns 201,
            // and the loop then sends "/a/b/c" again and gets 201.
            if (recursive) {
              i--;
              Log.d(LOGTAG, "parent does not seem to exist, trying to create it");
              mkdir(SmartDriveUtils.getParent(newFolder), recursive);
            } else {
              throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONFLICT);
            }
            break;
          // HTTP 507 Insufficient Storage has no constant in HttpURLConnection, hence the literal.
          case 507:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_INSUFFICIENTSTORAGE);

          case HttpURLConnection.HTTP_CREATED:
            return true;
          case HttpURLConnection.HTTP_BAD_GATEWAY:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);

          // Any other status, such as an expired session, triggers a fresh login and the next
          // attempt.
          default:
            login();
            break;
          }
        } catch (IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    }

    return false;
  }

  /**
   * Renames in place: only the last name segment of destination is sent, as {"newName": ...}, to
   * the rename URL of source, so the folder part of destination has no effect. Example:
   * rename("/docs/a.txt.part", "/docs/a.txt") posts {"newName":"a.txt"} for "/docs/a.txt.part".
   */
  public boolean rename(final String source, final String destination) throws SmartDriveException {
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      login();
    }
    final String pattern = sStorageUrl + PATTERN_RENAME_STATEFUL;
    final File oldFile = new File(source);
    final File newFile = new File(destination);
    final String newFileName = newFile.getName();
    String url;
    for (int i = 1; i < LOGIN_TRIALS; i++) {
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(oldFile.getPath()));
      AbstractHttpEntity entity;
      try {
        final JSONObject obj = new JSONObject();
        obj.put("newName", newFileName);
        entity = new StringEntity(obj.toString(), "UTF-8");
        entity.setContentType("");
      } catch (final JSONException e) {
        Log.w(LOGTAG, "rename -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.JSON_EXCEPTION, e);
      } catch (final IOException e) {
        Log.w(LOGTAG, "rename -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      }
      final HttpURLConnection connection = executePost(url, false, entity, null);
      if (connection != null) {
        try {
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {

          // 200, 201 and 204 are all success. Observers of the source's parent folder are notified
          // so listings refresh.
          case HttpURLConnection.HTTP_CREATED:
          case HttpURLConnection.HTTP_NO_CONTENT:
          case HttpURLConnection.HTTP_OK:
            final String parentPath = oldFile.getParent();
            SmartDriveUtils.notifyObserver(parentPath);
            return true;

          case HttpURLConnection.HTTP_FORBIDDEN:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_FORBIDDEN);
          case HttpURLConnection.HTTP_NOT_FOUND:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
          case HttpURLConnection.HTTP_CONFLICT:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONFLICT);
          // In this method a 502 is reported as DATA_INCONSISTENT, not as HTTP_BAD_GATEWAY as in
          // most other operations.
          case HttpURLConnection.HTTP_BAD_GATEWAY:
            throw new SmartDriveException(SmartDriveException.ErrorType.DATA_INCONSISTENT);
          // HttpURLConnection.HTTP_REQ_TOO_LONG is status 413; it maps to the
          // HTTP_REQUEST_URI_TOO_LONG error type.
          case HttpURLConnection.HTTP_REQ_TOO_LONG:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_REQUEST_URI_TOO_LONG);

          default:
            login();
            break;
          }
        } catch (final IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          if (null != connection) {
            connection.disconnect();
          }
        }
      }
    }
    return false;
  }

  /**
   * Deletes files or folders on the server.
   * 
   * @param paths
   *          the paths to remove
   */
  public synchronized boolean rm(final String[] paths) throws SmartDriveException {

    // check parameter storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    // The login above runs before this check, so a null or empty array can still cause a login but
    // never sends a delete request.
    if (paths == null || paths.length == 0) {
      Log.e(LOGTAG, "rm: paths cannot be null");
      return false;
    }
    final String pattern = sStorageUrl + PATTERN_RM_STATEFUL;
    String url;
    for (int i = 1; i < LOGIN_TRIALS; i++) {
      url = MessageFormat.format(pattern, sUserId);

      // All paths go into one JSON body, so a single request deletes the whole batch, e.g.
      // {"names":["/a/x","/a/y"]}.
      final JSONArray names = new JSONArray(Arrays.asList(paths));
      AbstractHttpEntity entity;
      try {
        final JSONObject obj = new JSONObject();
        obj.put(RM_FILES_TO_DELETE_NAME, names);

        entity = new StringEntity(obj.toString(), "UTF-8");
        entity.setContentType(JSON_CONTENT_TYPE);

        final HttpURLConnection connection = executePost(url, false, entity, null);
        if (connection != null) {
          try {
            switch (HttpURLConnectionUtil.getResponseCode(connection)) {

            case HttpURLConnection.HTTP_BAD_GATEWAY:
              throw new SmartDriveException(SmartDriveException.ErrorType.DATA_INCONSISTENT);
            case HttpURLConnection.HTTP_OK:
              // Only the parent folder of the first path is notified, so listings of other folders
              // touched by the same batch are not refreshed from here.
              final File directory = new File(paths[0]);
              SmartDriveUtils.notifyObserver(directory.getParent());
              return true;
            case HttpURLConnection.HTTP_NOT_FOUND:
              // http 404 also ok this time...should not throw exception

              return true;
            case HttpURLConnection.HTTP_BAD_REQUEST:
              throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);
            default:
              login();
              break;
            }
          } finally {
            if (null != connection) {
              connection.disconnect();
            }
          }
        }
      } catch (final JSONException e) {
        Log.w(LOGTAG, "rm -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.JSON_EXCEPTION, e);
      } catch (final IOException e) {
        Log.w(LOGTAG, "rm -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      }
    }
    return false;
  }


  /**
   * Copies the user name, cookie header and service URL into the static fields that all operations
   * read. executeGet and executePost check sSessionToken but send the cookie taken from
   * sessionState at request time.
   */
  public static void setSessionState(LoginUtil.SessionState sessionState) {
    JsonAccessStrategy.sessionState = sessionState;
    sUserId = sessionState.username;
    sSessionToken = sessionState.getCookieHeader();
    sStorageUrl = sessionState.serviceUrl;
  }

  /**
   * Logs in with the stored, trimmed user name and password and returns whether LoginUtil produced
   * a session. On success it stores the config and credentials, installs the session, then
   * refreshes the default folders and mount folder from the user info.
   */
  public boolean login() throws SmartDriveException {
    Log.i(LOGTAG, "starting login");

    String user = PreferenceUtils.getUsername().trim();
    String pwd = PreferenceUtils.getPwd().trim();
    LoginServiceConfig uasConfig;
    LoginTask.SmartCredentials credentials = new LoginTask.SmartCredentials(user, pwd);

    try {
      // If fetching the login service config fails, the "storage" and "uasUrl" preference values
      // from an earlier login are used instead; empty strings are passed on as they are.
      uasConfig = LoginUtil.fetchLoginServiceConfig(user, pwd);
    } catch (SmartDriveException e) {
      // use values from preferences as fallback
      String serviceId = PreferenceUtils.getString("storage", "");
      String uasUrl = PreferenceUtils.getString("uasUrl", "");
      uasConfig = new LoginServiceConfig(uasUrl, serviceId);
    }

    LoginUtil.SessionState result = LoginUtil.login(uasConfig, credentials);

    if (result != null) {
      PreferenceUtils.storeLogin(uasConfig, credentials);
      setSessionState(result);

      // This runs after setSessionState, so getUserinfoJson finds a storage URL and does not call
      // login again, unless the service URL in the session was empty.
      updateDefaultFolders();

      // update mount folder
      Userinfo userinfo = getUserinfo();
      if (userinfo != null && userinfo.getMountFolder() != null) {
        PreferenceUtils.setUserInfoMountFolder(userinfo.getMountFolder());
      }
    }

    return result != null;
  }

  /**
   * Get userinfo from SmartDrive server via connection and update stored
   * default folder paths.
   */
  public void updateDefaultFolders() {
    // Each folder value that is present overwrites its stored default; a missing value leaves the
    // earlier preference untouched. A malformed response only logs.
    String jsonString = getUserinfoJson();

    if (jsonString == null) {
      Log.e(LOGTAG, "received userInfo is empty");
      return;
    }

    try {
      Userinfo userinfo = new Userinfo(jsonString);

      if (userinfo.getDocumentFolder() != null) {
        PreferenceUtils.setDefaultDocumentsFolder(userinfo.getDocumentFolder());
      }
      if (userinfo.getPictureFolder() != null) {
        PreferenceUtils.setDefaultPictureFolder(userinfo.getPictureFolder());
      }
      if (userinfo.getVideoFolder() != null) {
        PreferenceUtils.setDefaultVideoFolder(userinfo.getVideoFolder());
      }
      if (userinfo.getMusicFolder() != null) {
        PreferenceUtils.setDefaultMusicFolder(userinfo.getMusicFolder());
      }
      if (userinfo.getTrashFolder() != null) {
        PreferenceUtils.setDefaultTrashFolder(userinfo.getTrashFolder());
      }
      if (userinfo.getMountFolder() != null) {
        PreferenceUtils.setUserInfoMountFolder(userinfo.getMountFolder());
      }
    } catch (JSONException e1) {
      Log.e(LOGTAG, "userInfo could not be updated: " + e1.getMessage());
      e1.printStackTrace();
    }
  }

  /**
   * Get userinfo from SmartDrive server.
   */
  public Userinfo getUserinfo() {
    String jsonString = getUserinfoJson();
    Userinfo userinfo;

    if (jsonString == null) {
      userinfo = null;
    } else {
      try {
        userinfo = new Userinfo(jsonString);
      } catch (JSONException e) {
        Log.e(LOGTAG, "Unable to create Userinfo instance.");
        userinfo = null;
      }
    }

    return userinfo;
  }

  /**
   * Returns the raw user-info JSON, or null for 404, 500, 502, any other status and any exception,
   * including connection errors thrown by executeGet, since the catch takes all Exceptions.
   */
  private String getUserinfoJson() {
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      // do a login to get the storage URL
      try {
        login();
      } catch (SmartDriveException e) {

        // if no storage url can be assigned, throw a runtime exception
        if (sStorageUrl == null || "".equals(sStorageUrl)) {
          throw new RuntimeException("Unable to perform login.");
        }
      }
    }

    final String pattern = sStorageUrl + PATTERN_USERINFO;
    final String url = MessageFormat.format(pattern, sUserId);
    HttpURLConnection connection = null;
    String jsonString;
    try {
      connection = executeGet(url, false);

      if (connection == null) {
        return null;
      }

      switch (HttpURLConnectionUtil.getResponseCode(connection)) {
      case HttpURLConnection.HTTP_OK:
        jsonString = convertStreamToString(connection);
        break;

      case HttpURLConnection.HTTP_NOT_FOUND:
      case HttpURLConnection.HTTP_INTERNAL_ERROR:
      case HttpURLConnection.HTTP_BAD_GATEWAY:
        return null;

      default:
        Log.e(LOGTAG, "Errorcode when getting userInfo: " + HttpURLConnectionUtil.getResponseCode(connection));
        return null;
      }
    } catch (Exception e) {
      Log.e(LOGTAG, "Couldn't get userInfo. Cause: " + e.getMessage());
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    return jsonString;
  }
  
  public boolean logout() throws SmartDriveException {
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      // do a login to get the storage URL
      login();
    }

    final String pattern = sStorageUrl + PATTERN_LOGOUT;
    final String url = MessageFormat.format(pattern, sUserId);

    HttpURLConnection connection = null;
    try {
      connection = executeGet(url, false);

      if (connection == null) {
        return false;
      }

      // Only 200 and statuses outside the listed cases give true; 404, 500 and 502 throw. The
      // static session fields are left as they are either way.
      switch (HttpURLConnectionUtil.getResponseCode(connection)) {
      case HttpURLConnection.HTTP_OK:
        return true;

      case HttpURLConnection.HTTP_NOT_FOUND:
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);

      case HttpURLConnection.HTTP_INTERNAL_ERROR:
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);

      case HttpURLConnection.HTTP_BAD_GATEWAY:
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);

      default:
        break;
      }
    } catch (IOException e) {
      Log.e(LOGTAG, "Error in backend processing", e);
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return true;
  }

  /**
   * Reads fileSize through propGet. A 404 becomes FileNotFoundException so uploadFile can tell "no
   * .part yet" from other errors, which return the string "error". optString yields "" when the
   * key is absent; parsing "" or "error" with Integer.parseInt throws NumberFormatException, which
   * uploadFile catches in its retry loops.
   */
  public synchronized String getFileSizeFromProp(final String path) throws FileNotFoundException {
    String fileSize;

    try {
      String propResponse = propGet(path);

      JSONObject json = new JSONObject(propResponse);
      fileSize = json.optString(PROPERTY_FILE_SIZE);
    } catch (final Exception e) {
      if (e instanceof SmartDriveException
          && ((SmartDriveException) e).getType() == SmartDriveException.ErrorType.HTTP_NOT_FOUND) {
        throw new FileNotFoundException(e.getMessage());
      } else {
        Log.e(LOGTAG, "error getting props for filesize: " + e.getMessage(), e);
      }

      fileSize = "error";
    }

    return fileSize;
  }

  /**
   * Gives "error" on any failure and "" when the property is missing. Both are non-null strings,
   * so callers checking only for null or empty treat "error" as a token.
   */
  public synchronized String getUploadTokenFromProp(final String path) {
    String uploadToken = "error";

    try {
      String propResponse = propGet(path);
      JSONObject json = new JSONObject(propResponse);
      uploadToken = json.optString(PROPERTY_UPLOAD_TOKEN);
    } catch (final Exception e) {}

    return uploadToken;
  }

  /**
   * Same pattern as the upload token: "error" on any failure, "" when no etag key is present.
   */
  public synchronized String getEtagFromProp(final String path) {
    String etag = "error";

    try {
      String propResponse = propGet(path);
      JSONObject json = new JSONObject(propResponse);
      etag = json.optString("etag");
    } catch (final Exception e) {}

    return etag;
  }

  /**
   * Returns the full propget JSON of a path. 502, 404 and 500 become typed exceptions at once,
   * other statuses relog and retry. After three attempts the method throws BAD_CREDENTIALS instead
   * of returning.
   */
  public synchronized String propGet(final String path) throws SmartDriveException {

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    String url;
    final String pattern = sStorageUrl + PATTERN_PROPGET;

    for (int i = 1; i < LOGIN_TRIALS; i++) {
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(path));
      final HttpURLConnection connection = executeGet(url, false);

      if (connection != null) {
        try {
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {
          case HttpURLConnection.HTTP_BAD_GATEWAY:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);

          case HttpURLConnection.HTTP_OK:
            String jsonString = convertStreamToString(connection);
            return jsonString;

          case HttpURLConnection.HTTP_NOT_FOUND:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);

          case HttpURLConnection.HTTP_INTERNAL_ERROR:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);

          default:
            login();
            break;
          }
        } catch (IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          if (null != connection) {
            connection.disconnect();
          }
        }
      }
    }

    throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
  }

  public synchronized RemoteFile[] ls(final String path) throws SmartDriveException {
    return ls(path, false);
  }

  public synchronized RemoteFile[] lsAndRefreshSharedFolders(final String path) throws SmartDriveException {
    return ls(path, true);
  }

  /**
   * The private variant behind ls and lsAndRefreshSharedFolders; only the latter reloads the
   * shared-folder map, otherwise the map from an earlier load (or null) is used for conversion.
   */
  private synchronized RemoteFile[] ls(final String path, boolean refreshSharedFolders) throws SmartDriveException {

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    if (refreshSharedFolders) {
      loadSharedFolders();
    }

    String url;
    final String pattern = sStorageUrl + PATTERN_LS_STATEFUL;
    for (int i = 1; i < LOGIN_TRIALS; i++) {
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(path));
      HttpURLConnection connection = null;
      try {
        connection = executeGet(url, false);

        if (connection != null) {
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {
          case HttpURLConnection.HTTP_BAD_GATEWAY:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);

          case HttpURLConnection.HTTP_OK:
            String jsonString = convertStreamToString(connection);
            // return the list of children
            return JsonUtil.convertToRemoteFileArray(jsonString, path, sharedFolders);

          case HttpURLConnection.HTTP_NOT_FOUND:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);

          case HttpURLConnection.HTTP_INTERNAL_ERROR:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);

          default:
            login();
            break;
          }
        }
      } catch (IOException e) {
        Log.e(LOGTAG, "Error in backend processing", e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    // Reached only when all three attempts ended in IOExceptions or unknown statuses.
    throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
  }

  /**
   * Fetches all shares of the user as a map from folder path to share name; a 200 with a blank
   * body yields an empty map. After three failed attempts it returns null, which loadSharedFolders
   * stores as the map.
   */
  public Map<String, String> getSharedFolders() throws SmartDriveException {
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      // do a login to get the storage URL
      login();
    }

    final String pattern = sStorageUrl + PATTERN_SHARE_GET_ALL;
    String url;
    boolean success = false;

    for (int i = 1; i < LOGIN_TRIALS && !success; i++) {
      url = MessageFormat.format(pattern, sUserId);
      HttpURLConnection connection = null;
      try {
        connection = executeGet(url, false);

        // executeGet throws rather than returning null, so this branch guards only the contract; a
        // skipped attempt still counts toward the three.
        if (null == connection) {
          continue;
        }
        switch (HttpURLConnectionUtil.getResponseCode(connection)) {
        case HttpURLConnection.HTTP_BAD_GATEWAY:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);

        case HttpURLConnection.HTTP_OK:
          final String jsonString = convertStreamToString(connection);
          final Map<String, String> files;
          if (null != jsonString && jsonString.trim().length() > 0) {
            files = JsonUtil.getSharedFoldersFromJson(jsonString);
          } else {
            files = new HashMap<String, String>();
          }
          // return the list of children
          return files;

        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);

        case HttpURLConnection.HTTP_INTERNAL_ERROR:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);

        default:
          login();
          break;
        }
      } catch (IOException e) {
        Log.e(LOGTAG, "Error in backend processing", e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    return null;
  }

  private void loadSharedFolders() throws SmartDriveException {
    sharedFolders = getSharedFolders();
  }

  /**
   * Moves source into destination. The URL names the target folder and the JSON body from
   * createCopyMoveBody names the source.
   */
  public void move(final String source, final String destination) throws SmartDriveException, IOException {
    // A plain substring test on the raw strings, done before any login or request.
    if (destination.contains(source)) {
      throw new IOException("the target folder is the source folder subordinate");
    }

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    final String pattern = sStorageUrl + PATTERN_MOVE_STATELESS;

    for (int i = 1; i < LOGIN_TRIALS; i++) {

      String url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(destination));

      HttpURLConnection connection = null;
      try {
        final String body = JsonUtil.createCopyMoveBody(source);
        final AbstractHttpEntity entity = new StringEntity(body, "UTF-8");

        connection = executePost(url, false, entity, null);
        if (connection == null) {
          continue;
        }

        switch (HttpURLConnectionUtil.getResponseCode(connection)) {
        case HttpURLConnection.HTTP_OK:
          return;
        // HTTP 207 Multi-Status reports a partial result; it is treated as a failed command.
        case 207:
          throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
        case HttpURLConnection.HTTP_BAD_GATEWAY:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);
        default:
          login();
          break;
        }

      } catch (IOException e) {
        Log.w(LOGTAG, "cp -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    // Running out of attempts ends in COMMAND_FAILED_EXCEPTION, as for the other calls.
    throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
  }

  /**
   * Copy a file or folder to another location on the SmartDrive server.
   * 
   * @param source
   *          to copy
   * @param destination
   *          directory
   * @throws IOException
   *          if the destination lies inside the source
   */
  public void copy(final String source, final String destination) throws SmartDriveException, IOException {
    // Same substring guard as move, checked before any network access.
    if (destination.contains(source)) {
      throw new IOException("the target folder is the source folder subordinate");
    }

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    final String pattern = sStorageUrl + PATTERN_COPY_STATEFUL;

    for (int i = 1; i < LOGIN_TRIALS; i++) {

      String url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(destination));

      HttpURLConnection connection = null;
      try {
        final String body = JsonUtil.createCopyMoveBody(source);
        final AbstractHttpEntity entity = new StringEntity(body, "UTF-8");

        connection = executePost(url, false, entity, null);
        if (connection == null) {
          continue;
        }

        switch (HttpURLConnectionUtil.getResponseCode(connection)) {
        case HttpURLConnection.HTTP_OK:
          return;
        case 207:
          throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
        case HttpURLConnection.HTTP_BAD_GATEWAY:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);
        // Copy can exceed the quota, so unlike move it maps 507 to HTTP_INSUFFICIENTSTORAGE.
        case 507:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_INSUFFICIENTSTORAGE);
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);
        default:
          login();
          break;
        }

      } catch (IOException e) {
        Log.w(LOGTAG, "cp -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
  }

  /**
   * Search all files for an md5 checksum
   * 
   * @param md5sum
   * @param contentLength
   */
  public synchronized RemoteFile[] md5Search(final String md5sum, final long contentLength)
                                                                                           throws SmartDriveException {
    // All files are searched from the remote root.
    return md5Search(".", md5sum, contentLength);
  }

  /**
   * search all files for an md5 checksum
   * 
   * @param pathToSearchIn
   * @param md5sum
   * @param contentLength
   */
  public synchronized RemoteFile[] md5Search(String pathToSearchIn, final String md5sum, final long contentLength)
                                                                                                                 throws SmartDriveException {

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    // The argument checks come after the login above, so a null argument can still cause a login
    // before the IllegalArgumentException.
    if (pathToSearchIn == null) {
      throw new IllegalArgumentException("pathToSearchIn cannot be null");
    }

    if (md5sum == null) {
      throw new IllegalArgumentException("md5sum cannot be null");
    }

    String url;
    final String pattern = sStorageUrl + PATTERN_SEARCH_STATEFUL;

    // This search path is encoded with encodePath, while other operations use preparePath; URL and
    // body are built once, outside the retry loop, since neither depends on a login.
    final String encodedPath = SmartDriveUtils.encodePath(pathToSearchIn);

    url = MessageFormat.format(pattern, sUserId, encodedPath);
    // The body carries both the checksum and the content length, so a server match needs the same
    // size as well.
    final String body = JsonUtil.createMd5SearchBody(md5sum, contentLength);

    for (int i = 1; i < LOGIN_TRIALS; i++) {
      HttpURLConnection connection = null;
      try {
        final AbstractHttpEntity entity = new StringEntity(body, "UTF-8");

        connection = executePost(url, false, entity, null);
        if (connection == null) {
          continue;
        }
        switch (HttpURLConnectionUtil.getResponseCode(connection)) {
        case HttpURLConnection.HTTP_OK:
          final String jsonString = convertStreamToString(connection);
          // return the list of files
          return JsonUtil.convertToRemoteFileArray(jsonString, pathToSearchIn, sharedFolders);
        case HttpURLConnection.HTTP_BAD_GATEWAY:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);
        // A 500 whose body contains the "Resource was not found for md5hash" text means no match
        // and returns an empty array; any other 500 body is a server error.
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
          // check response content
          final String response = convertStreamToString(connection);
          if (response != null && response.contains("Resource was not found for md5hash")) {
            return new RemoteFile[0];
          }
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
        default:
          login();
          break;
        }

      } catch (IOException e) {
        Log.w(LOGTAG, "md5Search -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
  }

  /**
   * Search the files below a path for a query text
   * 
   * @param path
   * @param queryText
   */
  public synchronized RemoteFile[] search(final String path, final String queryText) throws SmartDriveException {

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    // Search always reloads the shared-folder map, costing one extra request before each search.
    loadSharedFolders();

    String url;
    final String pattern = sStorageUrl + PATTERN_SEARCH_STATEFUL;

    for (int i = 1; i < LOGIN_TRIALS; i++) {
      // Unlike md5Search, the URL is rebuilt each attempt and the path goes through preparePath.
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(path));
      HttpURLConnection connection = null;
      try {
        final String body = JsonUtil.createSearchBody(queryText);
        final AbstractHttpEntity entity = new StringEntity(body, "UTF-8");

        connection = executePost(url, false, entity, null);
        if (connection == null) {
          continue;
        }
        switch (HttpURLConnectionUtil.getResponseCode(connection)) {
        case HttpURLConnection.HTTP_OK:
          final String jsonString = convertStreamToString(connection);
          final RemoteFile[] files = JsonUtil.convertToRemoteFileArray(jsonString, path, sharedFolders);
          // return the list of children
          return files;

        case HttpURLConnection.HTTP_BAD_GATEWAY:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_GATEWAY);
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_SERVER_ERROR);
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
        default:
          login();
          break;
        }

      } catch (IOException e) {
        Log.w(LOGTAG, "search -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    throw new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
  }

  /**
   * Downloads path into destination. Folders are handled recursively; files are streamed into a
   * ".part" file, resumed from its size with a Range header, and renamed when complete. Returns
   * true for an existing destination, a cache copy or a finished download, and false on an IO
   * error or a stop caused by cancel(). It throws USER_CANCEL for a cancel broadcast and
   * COMMAND_FAILED_EXCEPTION when attempts run out.
   */
  public synchronized boolean download(final String path, final String downloadToken, final String destination,
      final ProgressUpdate asyncDownload) throws SmartDriveException {

    // check user cancellation
    isUserCancelledDownload = false;

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    String url;
    final String pattern = sStorageUrl + PATTERN_DOWNLOAD_STATELESS;
    for (int i = 1; i < LOGIN_TRIALS; i++) {

      // first check if file exists and if it is a directory
      String reportedMimeType;
      // The type lookup decides folder versus file. A typed failure such as 404 refreshes the
      // parent listing and returns false; any other exception also refreshes it but returns true.
      // A missing mimeType comes back as "PROPERTY_NOT_FOUND" and is treated as a file.
      try {
        reportedMimeType = getPropertyFromPath(path, PROPERTY_MIME_TYPE);
      } catch (SmartDriveException e) {
        SmartDriveUtils.notifyRefreshList(SmartDriveUtils.getParent(path));
        return false;
      } catch (Exception e1) {
        SmartDriveUtils.notifyRefreshList(SmartDriveUtils.getParent(path));
        return true;
      }

      // check if its a folder not a file
      if (MIME_TYPE_FOLDER.equals(reportedMimeType)) {
        // download files and folders recursively
        final boolean handleFolderToDownload = handleFolderToDownload(path, destination, asyncDownload);
        return handleFolderToDownload;
      }

      // get complete file size
      long lengthOfFile = 0;
      long time = 0;
      try {
        // Android's JSONObject.getString turns numeric values into strings, so these parse. If the
        // size fails to parse, the time line is never reached, so lengthOfFile and time both stay
        // 0 and the download runs without a known length.
        lengthOfFile = Long.parseLong(getPropertyFromPath(path, PROPERTY_FILE_SIZE));
        time = Long.parseLong(getPropertyFromPath(path, PROPERTY_LAST_MODIFIED));
      } catch (Exception e1) {
        // Logging the failed value sends one more propget request.
        Log.d(LOGTAG, "parse error: " + getPropertyFromPath(path, PROPERTY_FILE_SIZE));
      }

      // Drops the first character, expected to be the leading "." of a remote path, before
      // preparing it for the URL.
      String preparedPath = path.substring(".".length());
      preparedPath = SmartDriveUtils.preparePath(preparedPath);


      /*
       * check if file is for offline availability
       */
      RemoteFile rfToDownload = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(path);
      // Files marked offline-available may already sit in the local cache; copying that file
      // avoids the network. A copy IOException falls through to a normal download.
      if (rfToDownload.isOfflineAvailable()) {
        // check if file device cache exists
        String expectedLocalPath = SmartDriveUtils.getExpectedLocalPath(rfToDownload.getUri());
        File f = new File(expectedLocalPath);
        if(f.exists()) {
        	
        	// file device storage exists, copy it to destination
        	File destFile = new File(destination);
			try {
				SmartDriveUtils.copyFile(f, destFile, asyncDownload);
				return true;
			} catch (IOException e) {
				// error copying file: fallback to download file
				e.printStackTrace();
			}
        }
        
        
      }

      /*
       * At this point, file is not in local device storage. Download from online-server
       */

      // check if file already was downloaded before
      final File fileToDownload = new File(destination);
      long resumeAt = 0;

      // An existing destination counts as done without comparing size or content, so a stale local
      // file is never replaced here.
      if (fileToDownload.exists()) {
        Log.w(LOGTAG, "File already exits, skiped download!");
        return true;
      } else {
        // file does not exist).
        // check if a .part file exists and resume the download
        final String destinationFilenamePart = destination + PART_FILE_POSTFIX;
        final File fileToDownloadTo = new File(destinationFilenamePart);
        // Resume point: the length of the leftover ".part". Example: a 300000-byte part makes
        // executeGet send "Range: bytes=300000-<lengthOfFile>".
        if (fileToDownloadTo.exists()) {
          // resume download
          resumeAt = fileToDownloadTo.length();
          Log.d(LOGTAG, "file exists, resuming download at " + resumeAt);
        } else {
          // A fresh empty ".part" is created and announced so that file observers see it while it
          // grows.
          SmartDriveUtils.createParentsIfNeeded(fileToDownloadTo);
          try {
            fileToDownloadTo.createNewFile();
            SmartDriveUtils.notifyNewFile(destinationFilenamePart);
          } catch (IOException e) {
            Log.e(LOGTAG, "new file could not be created: " + destinationFilenamePart);
          }
        }

        url = MessageFormat.format(pattern, sUserId, preparedPath,
            SmartDriveUtils.encodeWithPercentReplacement(downloadToken));

        HttpURLConnection connection = null;
        try {
          // Registered as cancellable so cancel() can disconnect it; the finally block below
          // clears mConnection again.
          connection = executeGet(url, true, resumeAt, lengthOfFile);

          if (connection != null) {
            switch (HttpURLConnectionUtil.getResponseCode(connection)) {
            // 200 and 206 are both accepted; in either case the stream is appended to the ".part"
            // file.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:

              // check free space
              if (destination.startsWith(SmartDriveUtils.getUserSpecificSyncFolder())) {
                if (!SmartDriveUtils.isDownloadToCacheFolderPossible(lengthOfFile - resumeAt)) {
                  Log.d(LOGTAG, "Not enough free space for downloading this file. Delete files or increase the maximum cache size");
                  throw new SmartDriveException(SmartDriveException.ErrorType.NO_FREE_SPACE, lengthOfFile - resumeAt);
                }
              }

              // everything is ok, stream data to file
              OutputStream out = null;
              InputStream input = null;
              BroadcastReceiver cancelReceiver = null;
                
              try {

              	// create parent directory if not exists
              	createDestinationFolder(fileToDownloadTo);
                // Append mode keeps the bytes already in the ".part" file ahead of the resumed
                // stream.
                out = new FileOutputStream(fileToDownloadTo, true);

                input = new BufferedInputStream(retrieveInputStream(connection));
                byte data[] = new byte[1024];
                // total, lastBytes and bytesSinceBroadcast all start at resumeAt. total is the
                // absolute position reported to listeners, and a resume past a threshold triggers
                // a report on the first chunk.
                long total = resumeAt;
                long lastBytes = resumeAt;
                long bytesSinceBroadcast = resumeAt;

                // init receiver to cancel download
                cancelReceiver = new BroadcastReceiver() {

                  @Override
                  public void onReceive(Context context, Intent intent) {

                    if (intent != null) {
                      String cancelPath = intent.getStringExtra(JsonAccessStrategy.BROADCAST_DOWNLOAD_CANCEL_PATH);
                      if (cancelPath != null && cancelPath.equals(path)) {
                        isUserCancelledDownload = true;
                      }
                    }
                  }
                };
 
                // register receiver
                IntentFilter iFilter = new IntentFilter();
                // The destination path is added as a category so the filter is tied to this one
                // download's local target.
                iFilter.addAction(BROADCAST_ACTION_DOWNLOAD_CANCEL);
                iFilter.addCategory(destination);
                SmartDriveApplication.getContext().registerReceiver(cancelReceiver, iFilter);                
                
                int count;
                // Stops at end of stream or when cancel() has set isCanceled. A user cancel is
                // noticed after a read and before the write, so that last chunk is not written.
                while ((count = input.read(data)) != -1 && !isCanceled) {
                  total += count;
                  lastBytes += count;
                  bytesSinceBroadcast += count;

                  if (isUserCancelledDownload) {
                    break;
                  }

                  out.write(data, 0, count);

                  // Progress is reported after more than 200 KiB (204800 bytes) since the last
                  // report. With 1024-byte reads and no resume that happens after the 201st read
                  // (205824 bytes).
                  if (asyncDownload != null && lastBytes > 200 * 1024) {
                    asyncDownload.updateProgress(total, lengthOfFile);
                    lastBytes = 0;
                  }

                  /*
                   * Broadcast downloading state
                   */
                  if (bytesSinceBroadcast > lengthOfFile / 100 * 2) {  
                  	broadcastTransferState(path, lengthOfFile, total);
                  	bytesSinceBroadcast = 0;
                  }
                }

                out.flush();
                out.close();

                // A user cancel removes the partial file, so the next download starts from zero. A
                // cancel() stop keeps the ".part" for resuming.
                if (isUserCancelledDownload) {
                  fileToDownloadTo.delete();
                } else {
                	broadcastTransferState(path, lengthOfFile, lengthOfFile);  
                }

              } catch (IOException e1) {
                Log.e(LOGTAG, "Error downloading content", e1);
                return false;
              } finally {

                // Unregistering is attempted even when registration never happened; the resulting
                // exception is caught and logged so cleanup continues.
                try {
                  // unregister receiver
                  SmartDriveApplication.getContext().unregisterReceiver(cancelReceiver);
                } catch (Exception e) {
                  // log exception
                  Log.w(LOGTAG, "Cannot unregister BroadcastReceiver", e);
                }

                try {
                  if (out != null) {
                    out.close();
                  }
                  if (input != null) {
                    input.close();
                  }
                } catch (IOException ex) {
                  Log.e(LOGTAG, "Error in backend processing", ex);
                }
              }

              // Thrown only after streams and receiver are released, so the caller sees
              // USER_CANCEL with nothing left open.
              if (isUserCancelledDownload) {
                throw new SmartDriveException(SmartDriveException.ErrorType.USER_CANCEL);
              }

              // A cancel of the strategy ends the stream early; the .part file stays for a resume.
              if (isCanceled) {
                return false;
              }

              // The final name appears only after the whole stream was written, so a visible
              // destination file always means a completed download; the existence check above
              // relies on that.
              removePartPostfixFromFilename(destinationFilenamePart, destination);
              
              // Copies the server's last-modified time, in milliseconds, to the local file; a time
              // of 0 after a parse failure leaves the local date unchanged.
              updateLastModifiedDateLocally(destination, time);

              SmartDriveUtils.notifyRemovedFile(destinationFilenamePart);
              SmartDriveUtils.notifyNewFile(destination);

              return true;

            case HttpURLConnection.HTTP_NOT_FOUND:
              throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
            // Any other status logs in again and the loop repeats the whole sequence, including
            // the type lookup and the ".part" check.
            default:
              login();
              break;
            }
          }
        } catch (IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          // Cleared because setCurrentConnection would refuse the next cancellable request while
          // this one is still registered.
          if (connection != null) {
            connection.disconnect();
            mConnection = null;
          }
        }

        // A cancelled instance leaves the retry loop, since further requests would throw anyway;
        // the method then ends in COMMAND_FAILED_EXCEPTION.
        if (isCanceled) {
          break;
        }
      }
    }
    throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
  }

  /**
   * lastModified of 0 or less means no server time was parsed, so nothing is set.
   */
  private void updateLastModifiedDateLocally(final String localPath, final long lastModified) {
  	
  	if(lastModified > 0) {
  		File localFile = new File(localPath);
  		if(localFile.exists()) {
  			localFile.setLastModified(lastModified);
  		}
  	}
  }

  /**
   * Sends a "transfer_progress" broadcast whose category is the remote path, so listeners filter
   * on the path; the extras carry bytes transferred so far and the total size.
   */
  private void broadcastTransferState(String path, long lenghtOfFile, long total) {
  	// broadcast progress
  	Intent progressIntent = new Intent("transfer_progress");
  	progressIntent.addCategory(path);
  	progressIntent.putExtra("broadcast_download_progress_transferred", total);
  	progressIntent.putExtra("broadcast_download_progress_total", lenghtOfFile);
  	SmartDriveApplication.getContext().sendBroadcast(progressIntent);
  }

  /**
   * Leaves an existing file untouched, which keeps resumed bytes. Otherwise it creates missing
   * parent folders and an empty file; failures are only logged, and the FileOutputStream opened
   * next then surfaces them.
   */
  private void createDestinationFolder(File fileToDownloadTo) throws IOException {

  	if(fileToDownloadTo.exists()) {
  		return;
  	}

  	// create parent directory if not exists
  	if (!fileToDownloadTo.getParentFile().exists()) {
  		File parent = fileToDownloadTo.getParentFile();
  		if (!parent.exists()) {
  			if (!parent.mkdirs()) {
  				Log.e(LOGTAG, "error creating folder: " + fileToDownloadTo.getParentFile());
  			}
  		}
  	}

  	if(!fileToDownloadTo.createNewFile()) {
  		Log.e(LOGTAG, "could not create new file: "+fileToDownloadTo.getAbsolutePath());
  	}
  	
  }

  /**
   * Renames the completed ".part" file to its final local name.
   */
  private void removePartPostfixFromFilename(String destinationFilenamePart, String destination) {

    // no error downloading, rename file
    File filePart = new File(destinationFilenamePart);
    File fileToRename = new File(destination);
    filePart.renameTo(fileToRename);
  }

  /**
   * Mirrors a remote folder: it creates the local folder, lists the remote children and downloads
   * each one through download, which recurses for subfolders. Once a child fails, success is false
   * and the short-circuit in the condition skips the download of every later child. An exception
   * from a child, such as USER_CANCEL, propagates out.
   */
  private boolean handleFolderToDownload(final String path, final String destination, final ProgressUpdate asyncDownload)
                                                                                                                          throws SmartDriveException {
    File f = new File(destination);
    // create local folder if necessary
    if (!f.exists()) {
      boolean foldersCreated = f.mkdirs();
      if (!foldersCreated) {
        Log.e(LOGTAG, "could not create folder");
        throw new SmartDriveException(SmartDriveException.ErrorType.DATA_INCONSISTENT);
      }
    }

    boolean success = true;
    String downloadToken;
    // get rfs for the folder to download
    final RemoteFile[] files = ls(path);
    // for each rfs get downloadToken and downlod file
    for (final RemoteFile file : files) {
      // Names from the server are checked against the canonical local folder, so a child name such
      // as "../x" or "." cannot write outside it; such a child is skipped and marks the result as
      // failed.
      if (!isInsideFolder(f, new File(destination + "/" + file.getName()))) {
        Log.e(LOGTAG, "skipping file with invalid name: " + file.getName());
        success = false;
        continue;
      }
      final String newFilePath = path + "/" + file.getName();
      // Each child needs its own download token, read from its properties before download runs.
      downloadToken = getPropertyFromPath(newFilePath, JsonAccessStrategy.PROPERTY_DOWNLOAD_TOKEN);
      String fullDestination = destination + "/" + file.getName();
      if (((success && download(newFilePath, downloadToken, fullDestination, asyncDownload))) == true) {
        success = true;
      } else {
        success = false;
      }
    }
    return success;
  }

  /**
   * Compares canonical paths, which resolves ".." and symbolic links. Example: folder "/sd/dl" and
   * candidate "/sd/dl/../x" resolve to "/sd/x", which does not start with "/sd/dl/", so the result
   * is false.
   */
  private static boolean isInsideFolder(final File folder, final File candidate) {
    try {
      final String base = folder.getCanonicalPath();
      // The trailing separator stops a sibling with a longer name from passing: "/sd/dlx/a" does
      // not start with "/sd/dl/".
      final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return candidate.getCanonicalPath().startsWith(prefix);
    } catch (IOException e) {
      Log.e(LOGTAG, "could not resolve path: " + candidate.getPath(), e);
      return false;
    }
  }

  /**
   * Backs up a local file or folder to a remote location given with a leading ".". Files go
   * through backupFile, which uploads only when the remote copy differs. Folders are created
   * remotely when no local record of them exists, then walked: subfolders via backupFolder, files
   * via backupFile with a fresh upload token of the new folder.
   */
  public synchronized boolean backup(String source, String destination, String uploadToken, UploadHandler uploadTask)
                                                                                                                     throws SmartDriveException {
    boolean result = false;

    try { // add source to destination folder
      final File localFile = SmartDriveUtils.fileFromPath(source);
      if (!localFile.isDirectory()) {
        // single file upload
        result = backupFile(source, destination.substring(".".length()), uploadToken, uploadTask);
      } else {
        // recursive folder upload
        result = true;
        // substring(1) removes the leading "." so the path is in the form that mkdir and the
        // upload calls use.
        String newDir = destination.substring(".".length()) + "/" + localFile.getName(); // without
																 // "."!
        RemoteFile newRFDir = RemoteFileHelper.getRemoteFileFromPath(newDir);
        // An id of 0 from RemoteFileHelper means no stored record for this path, so the folder is
        // created with recursive mkdir. A failure is only logged and leaves result as it is.
        if (newRFDir.getId() == 0) {
          if (result == true) {
            try {
              if (mkdir(newDir, true)) {
                result = true;
              } else {
                result = false;
              }
            } catch (SmartDriveException ex) {
              Log.e(LOGTAG, "Backup: can't create folder: " + newDir + " - " + ex.getType().toString());
            }
          } else {
            result = false;
          }
        }

        // listFiles returns null for unreadable folders, which leaves the loop out.
        final File[] files = localFile.listFiles();
        if (files != null) {
          for (final File file : files) {
            if (isCanceled) {
              break;
            }
            if (file.isDirectory()) {
              backupFolder(file, newDir, uploadTask);
            } else {
              // Once result is false, the short-circuit skips backupFile, and with it the token
              // lookup, for every remaining file.
              if ((result == true) && (backupFile(file.getAbsolutePath(), newDir,
                  getPropertyFromPath(newDir, PROPERTY_UPLOAD_TOKEN), uploadTask) == true)) {
                result = true;
              } else {
                result = false;
              }
            }
          }
        }
      }
    } catch (final IOException e) {
      throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
    }
    return result;
  }

  private boolean backupFolder(File folder, String parentDir, UploadHandler uploadTask) throws SmartDriveException,
                                                                                       IOException {

    if (folder == null) {
      throw new IllegalArgumentException("folder must not be null");
    }

    boolean result = false;

    // A blacklisted folder counts as a success and nothing in it is uploaded.
    if (backupUploadBlacklist != null && backupUploadBlacklist.contains(folder.getName())) {
      // skip black listed folders
      result = true;
    } else {
      // recursive folder upload
      result = true;
      String newDir = parentDir + "/" + folder.getName(); // without "."!
      RemoteFile newRFDir = RemoteFileHelper.getRemoteFileFromPath(newDir);
      if (newRFDir.getId() == 0) {
        if (result == true) {
          try {
            // Non-recursive mkdir is enough here because the caller has already created the parent
            // folder.
            if (mkdir(newDir, false)) {
              result = true;
            } else {
              result = false;
            }
          } catch (SmartDriveException ex) {
            Log.e(LOGTAG, "Backup: can't create folder: " + newDir + " - " + ex.getType().toString());
          }
        } else {
          result = false;
        }
      }

      final File[] files = folder.listFiles();
      if (files != null) {
        for (final File file : files) {
          if (isCanceled) {
            break;
          }
          
          
          if (file.isDirectory()) {
            backupFolder(file, newDir, uploadTask);
          } else {
            if ((result == true) && (backupFile(file.getAbsolutePath(), newDir,
                getPropertyFromPath(newDir, PROPERTY_UPLOAD_TOKEN), uploadTask) == true)) {
              result = true;
            } else {
              result = false;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Uploads one file only if the server copy differs. It returns false only when free space is
   * lacking, which also shows a notification.
   */
  private boolean backupFile(String source, String destination, String uploadToken, UploadHandler uploadTask)
                                                                                          throws SmartDriveException,
                                                                                          IOException {
    boolean result = false;
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      // do a login to get the storage URL
      login();
    }

    final File localFile = SmartDriveUtils.fileFromPath(source);
    long localLength = localFile.length();
    String remoteFilePath = destination + "/" + localFile.getName();

    // Freespace
    boolean enoughFreespace = SmartDriveUtils.isEnoughFreespaceOnSmartdrive(this, localLength, remoteFilePath);
    if (!enoughFreespace) {
      SmartDriveNotificationManager.showLowFreeSpaceForBackupNotification(SmartDriveApplication.getContext());
      result = false;
    } else {
      // Compare date and size
      String remoteLastUpdate = null;
      long lenghtOfFile = -1;
      try {
        // If either property read throws, the file has no usable server record and
        // remoteLastUpdate stays null or the length stays -1, which forces the upload below.
        remoteLastUpdate = getPropertyFromPath(remoteFilePath, JsonAccessStrategy.PROPERTY_LAST_MODIFIED);
        lenghtOfFile = Long.parseLong(getPropertyFromPath(remoteFilePath,
            JsonAccessStrategy.PROPERTY_FILE_SIZE));
      } catch (SmartDriveException e) {
        // Upload immediately since no info stored in Smartdrive
      }
      boolean isLocalfileNewer = false;
      // Long.parseLong throws NumberFormatException for null or "PROPERTY_NOT_FOUND", leaving
      // isLocalfileNewer false. Times are compared in whole seconds: local 5900 ms and remote 5000
      // ms both give 5, so the file does not count as newer.
      try {
        // in whole seconds, as setCreationDate gives the server the time
        if (localFile.lastModified() / 1000 > Long.parseLong(remoteLastUpdate) / 1000) {
          isLocalfileNewer = true;
        } else {
          isLocalfileNewer = false;
        }
      } catch (NumberFormatException e) {
        // no remote date available
      }
      // upload unless the remote file has the same size and is not older
      if ((remoteLastUpdate == null || lenghtOfFile == -1 || localFile.length() != lenghtOfFile || isLocalfileNewer)) {
        uploadFile(source, destination, uploadToken, uploadTask);
      }
      result = true;

    }
    return result;
  }

  /**
   * Uploads a file, or a folder tree, below a remote destination given with a leading ".". For a
   * folder it creates the remote folder, then uploads each file with the folder's current upload
   * token and recurses into subfolders through uploadFolder.
   */
  public synchronized boolean upload(String source, String destination, String uploadToken, UploadHandler uploadTask)
                                                                                                                     throws SmartDriveException {
    boolean result = false;


    try { // add source to destination folder
      final File localFile = SmartDriveUtils.fileFromPath(source);
      if (!localFile.isDirectory()) {
        // single file upload
        result = uploadFile(source, destination.substring(".".length()), uploadToken, uploadTask);

      } else {
        // recursive folder upload
        result = true;
        // The remote folder takes the local folder's name below the destination, without the
        // leading ".".
        String newDir = destination.substring(".".length()) + "/" + localFile.getName(); // without
																 // "."!
        try {
          if (result == true)
            if (mkdir(newDir, false)) {
              result = true;
            } else {
              result = false;
            }
        } catch (SmartDriveException ex) {
          // A 405 from mkdir is accepted and the files are still uploaded into that folder; any
          // other mkdir error propagates.
          if (ex.getType() == SmartDriveException.ErrorType.HTTP_NOT_ALLOWED) {
            result = true;
          } else {
            throw ex;
          }
        }
        final File[] files = localFile.listFiles();

        // The token passed in belongs to the destination, not to the new folder, so it is dropped
        // and read per file from newDir.
        uploadToken = null;

        for (final File file : files) {

          if (isCanceled) {
            break;
          }

          if (file.isDirectory()) {
            uploadFolder(file, newDir, uploadTask);
          } else {
            // getPropertyFromPath returns null after three failed attempts, which marks the result
            // as failed without an upload attempt.
            uploadToken = getPropertyFromPath(newDir, PROPERTY_UPLOAD_TOKEN);

            if (uploadToken == null) {
              result = false;
            } else {
              // After the first failure the short-circuit skips uploadFile for the remaining files
              // of this folder.
              if ((result == true) && (uploadFile(file.getAbsolutePath(), newDir, uploadToken, uploadTask) == true)) {
                result = true;
              } else {
                result = false;
              }
            }
          }
        }
      }
    } catch (final IOException e) {
      throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
    }
    return result;
  }

  private boolean uploadFolder(File folder, String parentDir, UploadHandler uploadTask)
                                                                               throws SmartDriveException,
                                                                               IOException {

    boolean result = false;

    // recursive folder upload
    result = true;
    String newDir = parentDir + "/" + folder.getName(); // without "."!
    // The folder is created without recursion, since upload or the parent uploadFolder call
    // created the parent first; a false result does not stop the files from being tried.
    if (result == true)
      if (mkdir(newDir, false)) {
        result = true;
      } else {
        result = false;
      }

    final File[] files = folder.listFiles();

    String uploadToken = null;

    for (final File file : files) {

      if (isCanceled) {
        break;
      }

      if (file.isDirectory()) {
        uploadFolder(file, newDir, uploadTask);
      } else {
        // The token is read from the new folder for each file.
        uploadToken = getPropertyFromPath(newDir, PROPERTY_UPLOAD_TOKEN);

        if (uploadToken == null) {
          result = false;
        } else {
          if ((result == true) && (uploadFile(file.getAbsolutePath(), newDir, uploadToken, uploadTask) == true)) {
            result = true;
          } else {
            result = false;
          }
        }
      }
    }
    return result;
  }

  /**
   * Uploads one local file into a remote folder through a ".part" file that can be resumed. Each
   * round reads the server's ".part" size. If that equals the local size, it verifies the MD5,
   * deletes the old target and renames the ".part". Otherwise it posts the rest with a Range
   * header and repeats. Returns true when done, false on cancel, and throws
   * COMMAND_FAILED_EXCEPTION when trials run out.
   */
  private boolean uploadFile(String source, String destination, String uploadToken, final UploadHandler uploadTask)
                                                                                   throws SmartDriveException,
                                                                                   IOException {
    // This lookup only gates the call; the token actually sent is read again further down.
    if (uploadToken == null || uploadToken.equals("")) {
      // try extracting the uploadToken from prop of file
      String uploadTokenFromProp = getUploadTokenFromProp(destination);
      if (uploadTokenFromProp == null || uploadTokenFromProp.equals("")) {
        // still null
        Log.e(LOGTAG, "uploadToken should not be null or empty");
        return false;
      }
    }

    final File localFile = SmartDriveUtils.fileFromPath(source);

    // A local file that no longer exists is treated as done and returns true without any request.
    if (localFile.exists()) {

      // do a login to get the storage URL if necessary
      if (sStorageUrl == null || "".equals(sStorageUrl)) {
        login();
      }

      String processingRemoteFilePath = destination + "/" + localFile.getName();

      // Added before any transfer and removed only once the server holds a ".part" of full size,
      // so an upload that fails midway leaves its path here.
      remoteFilePathsInProgress.add(processingRemoteFilePath);

      // The token is always refreshed from the destination folder's properties, replacing the one
      // passed in.
      uploadToken = getUploadTokenFromProp("/" + destination);

      Part uploadPart = new StringPart("uploadToken", uploadToken);

      Part destinationPart;
      String pattern, url;

      try {
        // The target folder is sent with the user id in front and a trailing slash: user "u1" and
        // destination "/Docs" give "/u1/Docs/".
        destinationPart = new StringPart("targetFolder", "/" + sUserId + destination + "/", "utf-8");
      } catch (IllegalArgumentException e) {
        String errorMessage;
        if (sUserId == null) {
          errorMessage = "sUserId is null";
        } else {
          errorMessage = ", destination not null. " + e.getMessage();
        }
        throw new IllegalArgumentException(errorMessage);
      }

      boolean isUploadComplete = false;
      int loginTrials = 1;
      Map<String, String> headers;
      int responseCode;

      // loginTrials is shared by this loop and the inner POST loop below, so failed POSTs also
      // shorten the number of outer rounds.
      while (loginTrials < LOGIN_TRIALS && !isUploadComplete && !isCanceled) {

        // 1. step check if file has been uploaded completley already
        // check size of the .part file on the server
        int localDestSize = 0;
        int propErrors = 0;
        // Up to four reads of the server's ".part" size, sleeping 1.5 s, 3 s, 4.5 s and 6 s after
        // successive parse failures. After four failures localDestSize stays 0 and the whole file
        // is sent again. A 404 means no ".part" exists, also 0.
        while (propErrors < 4) {
          try {
            localDestSize = Integer.parseInt(getFileSizeFromProp(processingRemoteFilePath
                + PART_FILE_POSTFIX));
          } catch (NumberFormatException e) {
            Log.e(LOGTAG, "NFE: " + e.getMessage());
            propErrors++;
            try {
              Thread.sleep(1500 * propErrors);
            } catch (InterruptedException e1) {}
            continue;
          } catch (FileNotFoundException e) {
            // no .part file on the server yet
          }
          break;
        }

        // The local size is compared with the server's ".part" size right below. A zero-length
        // local file with no ".part" matches 0 == 0 and takes the completion path without any
        // upload.
        final Long lengthOfFile = localFile.length();

        // normal progress check
        if (localDestSize == lengthOfFile) {
          isUploadComplete = true;
          remoteFilePathsInProgress.remove(processingRemoteFilePath);

          boolean sameMd5;

          // Files in the mount folder skip the MD5 comparison and count as matching.
          if (RemoteFileHelper.isInMountFolder("." + processingRemoteFilePath)) {
            sameMd5 = true;
          } else {
            sameMd5 = RemoteFileHelper.isLocalAndRemoteFilesHaveSameMd5(localFile.getAbsolutePath(), true,
                "." + destination);
          }

          // if checksum is equal rename .part to original name
          if (sameMd5) {
            final String partialRemoteFilePath = processingRemoteFilePath + PART_FILE_POSTFIX;
            try {
              // The existing remote file of the final name is deleted first so the rename of the
              // ".part" does not collide with it.
              Delete delTask = new Delete(SmartDriveApplication.getContext());
              delTask.deleteFile(new PathHolder[] { new PathHolder("." + processingRemoteFilePath,
                  PathHolder.PathType.FILE) }, false, false);

              // After the rename the server gets the local modification time as both creation and
              // last-modified date.
              if (rename(partialRemoteFilePath, processingRemoteFilePath)) {
                setCreationDate(processingRemoteFilePath, localFile.lastModified());
                return true;
              }
            } catch (SmartDriveException e) {
              // A 404 during delete or rename ends the upload as successful.
              if (e.getType() == SmartDriveException.ErrorType.HTTP_NOT_FOUND) {
                return true;
              }
            }
          }

        }

        // 2. step upload file
        FilePart filePart = new FilePart("file-1", localFile, null, "utf-8");
        // Only the bytes after the server's ".part" size are sent. Example: local 1000000 bytes
        // and server part 600000 skip 600000 and send 400000 with "Range: bytes=600000".
        filePart.setSkipBytes(localDestSize);

        MultipartEntity ent;
        if (uploadTask == null) {
          ent = new MultipartEntity(new Part[] { destinationPart, uploadPart, filePart });
        } else {
          // The listener starts at the resumed offset so the progress shown does not drop back to
          // zero on a resume.
          uploadTask.updateProgress((long) localDestSize, lengthOfFile);
          final int localDestSizeFinal = localDestSize;
          ent = new CustomMultiPartEntity(new Part[] { destinationPart, uploadPart, filePart },
              new CustomMultiPartEntity.ProgressListener() {

            private long lastBytes = 0;
            private long transferred = 0;
            @Override
            public void transferred(long num) {
              lastBytes = lastBytes + localDestSizeFinal + num;
              transferred = lastBytes;
              // Progress callbacks are throttled to batches above 200 KiB and suppressed once the
              // strategy is cancelled.
              if (lastBytes > 200 * 1024 && !isCanceled) {
              	
                uploadTask.updateProgress(transferred, lengthOfFile);
                lastBytes = 0;
              }
            }
          });
        }

        // The upload URL holds only the user id; the target folder and token travel as multipart
        // fields.
        pattern = sStorageUrl + PATTERN_UPLOAD_STATELESS;
        url = MessageFormat.format(pattern, sUserId);
        boolean isPartDone = false;

        while (loginTrials < LOGIN_TRIALS && !isCanceled && !isPartDone) {

          if (isCanceled) {
            return false;
          }

          // add range header
          headers = new HashMap<String, String>();
          // The Range and Accept headers are added only when resuming, telling the server to
          // append to the existing ".part".
          if (localDestSize > 0) {
            headers.put("Range", "bytes=" + localDestSize);
            headers.put("Accept", "appending");
          }

          HttpURLConnection connection = null;
          try {
            // Passing true registers this POST as the cancellable connection, so cancel() can
            // break an upload in progress.
            connection = executePost(url, true, ent, headers);

            if (connection == null) {
              continue;
            }

            responseCode = HttpURLConnectionUtil.getResponseCode(connection);
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:

              // The ETag of the new version is kept so the local record of the remote file can be
              // updated below.
              final String newEtag = connection.getHeaderField("ETag");
              final String absolutePath = localFile.getAbsolutePath();

              String testIfFileComplete = null;

              // check again if .part file is really completed on Server
              int serverFileSize = 0;
              propErrors = 0;
              // Same four-try read of the ".part" size as at the start. A 404 here sets the marker
              // "error", which skips the checksum test.
              while (propErrors < 4) {
                try {
                  testIfFileComplete = getFileSizeFromProp(processingRemoteFilePath + PART_FILE_POSTFIX);
                  serverFileSize = Integer.parseInt(testIfFileComplete);
                  
                } catch (NumberFormatException e) {
                  Log.e(LOGTAG, "NFE: " + e.getMessage());
                  propErrors++;
                  try {
                    Thread.sleep(1500 * propErrors);
                  } catch (InterruptedException e1) {}
                  continue;
                } catch (FileNotFoundException e) {
                  testIfFileComplete = "error";
                }
                break;
              }

              // Only a server ".part" of exactly the local length is checked by checksum. A
              // mismatch ends the upload with HTTP_CONFLICT, while a shorter part simply leads to
              // the next round.
              if (serverFileSize == localFile.length()) {
                if ((testIfFileComplete != null && !testIfFileComplete.equals("error"))) {
                  // check if remote checksum is the same as local checksum
                  boolean isSameMd5;
                  if (RemoteFileHelper.isInMountFolder("." + processingRemoteFilePath)) {
                    isSameMd5 = true;
                  } else {
                    isSameMd5 = RemoteFileHelper.isLocalAndRemoteFilesHaveSameMd5(absolutePath, true, destination);
                  }
                  if (!isSameMd5) {
                    Log.e(LOGTAG, "checksum after upload is WRONG");
                    throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONFLICT);
                  }
                }
              }

              if (newEtag != null) {
                // update shadow storage with new etag after successful upload
                RemoteFileHelper.updateRemoteFileAfterUpload("." + processingRemoteFilePath, localFile, newEtag);
              }
              SmartDriveUtils.notifyRefreshList("." + destination);
              // Finishing the POST ends only the inner loop. The next outer round sees a full-size
              // ".part" and runs the completion path, so a normal upload needs two rounds of the
              // outer loop.
              isPartDone = true;
              break;

            // A 401 counts a trial and re-reads the upload token from the destination folder.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              final String jsonString = convertStreamToString(connection);
              if (jsonString != null) {
                // uploadToken is not valid anymore, update uploadToken
                loginTrials++;
                uploadToken = getUploadTokenFromProp("/" + destination);
                uploadPart = new StringPart("uploadToken", uploadToken);
              } else {
                // relogin with normal session
                login();
              }
              break;
            case HttpURLConnection.HTTP_NOT_FOUND:
              throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
            // Any other status counts a trial and logs in again before the next POST.
            default:
              Log.d(LOGTAG, "upload error. status code: " + HttpURLConnectionUtil.getResponseCode(connection));
              loginTrials++;
              login();
              break;
            }
          } finally {
            if (connection != null) {
              connection.disconnect();
              mConnection = null;
            }
          }
        }

        // Checked after each round because the inner loop also ends when cancel() sets isCanceled.
        if (isCanceled) {
          return false;
        }
      }

      // All trials used up without a completed upload.
      throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION);
    } else {
      return true;
    }
  }

  /**
   * Reads a single property of a remote file or folder.
   *
   * @param path
   *          is this the full path to a folder or file
   * @param property
   *          name e.g. downloadToken or uploadToken
   */
  public String getPropertyFromPath(final String path, final String property) throws SmartDriveException {

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    // The URL is built once before the loop, since only the user id could change and a relogin
    // keeps it.
    final String pattern = sStorageUrl + PATTERN_PROPGET;
    String propertyValue = null;
    String url;
    String preparedPath = path;
    // Accepts paths with or without the leading "." of remote locations.
    if (path.startsWith(".")) {
      preparedPath = path.substring(".".length());
    }
    // Drops the first character of the prepared path before it goes into {1}; e.g. "./Docs/a.txt"
    // becomes "/Docs/a.txt" before preparation.
    preparedPath = SmartDriveUtils.preparePath(preparedPath).substring(1);
    url = MessageFormat.format(pattern, sUserId, preparedPath);
    // A null property name returns null without any request.
    if (property != null) {
      for (int i = 1; i < LOGIN_TRIALS; i++) {

        HttpURLConnection connection = null;
        try {
          connection = executeGet(url, false);
          if (connection != null) {
            switch (HttpURLConnectionUtil.getResponseCode(connection)) {
            case HttpURLConnection.HTTP_OK:
              try {
                // On Android, getString turns numbers into strings, so numeric properties such as
                // fileSize come back as text that callers parse.
                final JSONObject json = new JSONObject(convertStreamToString(connection));
                if (json.has(property)) {
                  propertyValue = json.getString(property);
                } else {
                  // A missing key gives this marker string, not null, so callers can tell an
                  // absent property from a failed request, which returns null.
                  propertyValue = "PROPERTY_NOT_FOUND";
                }
                return propertyValue;
              } catch (final JSONException e) {
                // A body that is not valid JSON uses up an attempt without a new login.
                Log.e(LOGTAG, e.getMessage(), e);
              }
              break;

            case HttpURLConnection.HTTP_NOT_FOUND:
              throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);

            default:
              login();
              break;
            }
          }
        } catch (IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          if (connection != null) {
            connection.disconnect();

          }
        }
      }
    }
    // Reached only when three attempts passed without a 200 or a 404, in which case the value is
    // null.
    return propertyValue;
  }

  /**
   * Writes a thumbnail to destination, either from an inline "data:image/" URL or from a GET
   * request. Returns true only after the bytes were written; connection setup failures and write
   * errors give false.
   */
  public synchronized boolean downloadThumb(String url, String destination, long lastModified) {

    HttpURLConnection connection = null;

    try {
      // Inline image URLs need no request, so the connection stays null for them.
      if (!url.startsWith("data:image/")) {
        connection = executeGet(url, false);
      }
    } catch (SmartDriveException e2) {
      return false;
    }

    BufferedOutputStream out = null;
    try {
      // create parent directory if not exists
      createDirectoryIfNeeded(destination);
      File dest = SmartDriveUtils.fileFromPath(destination);
      out = new BufferedOutputStream(new FileOutputStream(dest));

      // The payload after the first comma of the data URL is decoded as Base64 and written in one
      // piece.
      if (url.startsWith("data:image/")) {
        // Base64 to byte array
        String base64 = url.substring(url.indexOf(",") + 1);
        byte[] thumb = Base64.decode(base64);
        out.write(thumb);
      } else {
        InputStream in = null;
        try {
          in = new BufferedInputStream(connection.getInputStream());
          int temp;
          // Copies byte by byte; the BufferedInputStream and BufferedOutputStream keep this from
          // turning into a system call per byte.
          while (true) {
            temp = in.read();
            if (temp == -1) {
              break;
            }
            out.write(temp);
          }
        } finally {
          if (in != null) {
            in.close();
          }
        }
      }

      //
      // set last modified date of downloaded file on local storage
      //
      if (lastModified != 0) {
        // A lastModified of 0 means no server time and leaves the file's date as written.
        File downloadedFile = new File(destination);
        downloadedFile.setLastModified(lastModified);
      }

      return true;
    } catch (IllegalStateException e1) {
      Log.e(LOGTAG, e1.getMessage());
      return false;
    } catch (IOException e) {
      Log.e(LOGTAG, "Write error for file: " + destination);
      Log.e(LOGTAG, "Cause: " + e.getMessage());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception e) {
          Log.e(LOGTAG, e.getMessage());
        }
      }
    }

    return false;
  }

  /**
   * Creates parent folders and an empty file at destination when it does not exist yet.
   */
  private void createDirectoryIfNeeded(String destination) throws IOException {
    File file = new File(destination);
    if (!file.exists()) {
      // failures are ignored here
      if (!file.getParentFile().exists()) {
        if (!file.getParentFile().mkdirs()) {
        }
      }
      if (!file.createNewFile()) {
      }
    }
  }

  /**
   * Sends a POST with the session cookie, authentication header and optional extra headers, writes
   * the entity and returns the open connection without reading the status. It never returns null;
   * failures throw HTTP_CONNECTION_ERROR, and callers must disconnect the connection.
   */
  private HttpURLConnection executePost(final String urlString, final boolean connectionCancellable,
      final AbstractHttpEntity entity, final Map<String, String> headers) throws SmartDriveException {
    // The roaming check comes first here, and only after it the URL, session and cancel check;
    // executeGet checks in the opposite order.
    if (!HttpHelper.checkRoamingState()) {
      throw new SmartDriveException(SmartDriveException.ErrorType.ROAMING_NOT_ALLOWED);
    }

    if (urlString == null || "".equals(urlString) || sSessionToken == null || "".equals(sSessionToken) || isCanceled) {
      throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR);
    }

    OutputStream os;
    try {
      URL url = new URL(urlString);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      // Registering before connecting lets cancel() cut off even the request body upload;
      // setCurrentConnection throws IllegalStateException if another connection is still
      // registered.
      if (connectionCancellable) {
        setCurrentConnection(connection);
      }
      HttpURLConnectionUtil.setPostConnectionProperties(connection, TIMEOUT_HTTP_POST, entity);
      // Cookie and authentication values come from sessionState, so setSessionState must have run
      // or this line fails.
      connection.addRequestProperty("Cookie", sessionState.getCookieHeader());
      connection.addRequestProperty("Authentication", sessionState.getAuthenticationHeader());
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.addRequestProperty(header.getKey(), header.getValue());
        }
      }

      // The entity is written after connect(); closing the stream in finally completes the request
      // body before the caller asks for the status.
      connection.connect();

      os = new BufferedOutputStream(connection.getOutputStream());
      try {

      if (os != null) {
        entity.writeTo(os);
      }

      } finally {
          os.flush();
          os.close();
      }

      return connection;
    } catch (IOException e) {
      Log.e(LOGTAG, "Exception in executeGet: " + e);
      // the caller gets no connection to clear, so a registered one is cleared here
      if (connectionCancellable) {
        mConnection = null;
      }
      throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
    }
  }

  /**
   * 
   * @param path
   * @param timestamp
   *          in milliseconds
   */
  public boolean setCreationDate(final String path, final long timestamp) throws SmartDriveException {

    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }

    final String pattern = sStorageUrl + PATTERN_PROPPATCH;
    String url;
    String preparedPath = path;

    // Formats the timestamp as an English RFC 1123 style date in GMT, independent of the device
    // locale and time zone.
    final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    final String formattedDate = sdf.format(new Date(timestamp));

    for (int i = 1; i < LOGIN_TRIALS; i++) {
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(preparedPath));

      // add creation date in json format

      AbstractHttpEntity entity;
      try {
        final JSONObject obj = new JSONObject();
        // Creation and last-modified time are set to the same value.
        obj.put("Win32CreationTime", formattedDate);
        obj.put("Win32LastModifiedTime", formattedDate);

        entity = new StringEntity(obj.toString(), "UTF-8");
        entity.setContentType(JSON_CONTENT_TYPE);
      } catch (final JSONException e) {
        Log.w(LOGTAG, "rename -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.JSON_EXCEPTION, e);
      } catch (final IOException e) {
        Log.w(LOGTAG, "rename -> exception: " + e);
        throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
      }

      HttpURLConnection connection = executePost(url, false, entity, null);

      if (connection != null) {
        try {
          // 200 or 207 Multi-Status count as success. Every other status is retried without a new
          // login, and after three attempts the method returns false.
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {

          case HttpURLConnection.HTTP_OK:
          case 207:
            // 207 MultiStatus
            return true;
          default:
            break;
          }
        } catch (IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    }

    Log.e(LOGTAG, "Failed to update Win32CreationTime and Win32LastModifiedTime.");
    return false;
  }

  /**
   * Plain GET without a Range header.
   */
  public HttpURLConnection executeGet(final String url, final boolean connectionCancellable) throws SmartDriveException {
    return executeGet(url, connectionCancellable, 0L, 0L);
  }

  /**
   * Opens a GET with session headers and gzip allowed. The status is not read here; callers read
   * it and disconnect. When resumeAt is positive a Range header is added: resumeAt 300 and
   * lengthOfFile 1000 give "bytes=300-1000".
   */
  public HttpURLConnection executeGet(final String urlString, final boolean connectionCancellable, long resumeAt,
      long lengthOfFile) throws SmartDriveException {
    // A cancelled instance or missing session token refuses the request before any network access.
    if (urlString == null || "".equals(urlString) || sSessionToken == null || "".equals(sSessionToken) || isCanceled) {
      throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR);
    }

    if (!HttpHelper.checkRoamingState()) {
      throw new SmartDriveException(SmartDriveException.ErrorType.ROAMING_NOT_ALLOWED);
    }

    try {
      URL url = new URL(urlString);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      if (connectionCancellable) {
        this.setCurrentConnection(connection);
      }

      HttpURLConnectionUtil.setGetConnectionProperties(connection, TIMEOUT_HTTP_GET);

      connection.addRequestProperty("Cookie", sessionState.getCookieHeader());
      connection.addRequestProperty("Authentication", sessionState.getAuthenticationHeader());
      // Advertising gzip means responses may be compressed; retrieveInputStream unwraps them, so
      // bodies should be read through it rather than getInputStream.
      connection.addRequestProperty("Accept-Encoding", "gzip");

      if (resumeAt > 0) {
        connection.addRequestProperty("Range", "bytes=" + resumeAt + "-" + lengthOfFile);
      }

      connection.connect();

      return connection;
    } catch (IOException e) {
      Log.e(LOGTAG, "Exception in executeGet: " + e);
      // the caller gets no connection to clear, so a registered one is cleared here
      if (connectionCancellable) {
        mConnection = null;
      }
      throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
    }
  }

  /**
   * Reads the response of a connection into a string.
   * 
   * @param con
   *          the connection
   * @return the converted string, empty on read errors
   */
  public static String convertStreamToString(HttpURLConnection con) {
    // Lines are joined without separators, which keeps JSON intact but merges multi-line text.
    // Read failures, including a missing body, return "" instead of null.
    if (null == con) {
      throw new IllegalArgumentException("Connection must not be null!");
    }
    String result = "";
    try {
      InputStream is = retrieveInputStream(con);

      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line;
      StringBuilder sb = new StringBuilder();
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
      br.close();
      result = sb.toString();

    } catch (IllegalStateException e) {
      Log.e(LOGTAG, "Error consuming response stream!", e);
    } catch (IOException e) {
      Log.e(LOGTAG, "Error consuming response stream!", e);
    }

    return result;
  }

  /**
   * Get plain or zipped InputStream from connection
   */
  private static InputStream retrieveInputStream(HttpURLConnection con) throws IOException {
    InputStream instream;
    // Statuses of 400 and above deliver their body through getErrorStream, where getInputStream
    // would throw; error texts such as the md5 search message are read this way.
    if (con.getResponseCode() >= 400) {
      instream = con.getErrorStream();
    } else {
      instream = con.getInputStream();
    }
    // An error status may come without a body.
    if (instream == null) {
      throw new IOException("no response body");
    }
    // Wrap an InputStream, if the response is gzip ed
    if ("gzip".equals(con.getContentEncoding())) {
      instream = new GZIPInputStream(instream);
    }
    return instream;
  }

  /**
   * @param path
   *          to the file
   * @return true if File exists on the server
   * @throws SmartDriveException
   * 
   */
  public boolean remoteFileExists(final String path) throws SmartDriveException {
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      login();
    }

    // Unlike propGet, a 404 returns false rather than throwing; other statuses log in again, and
    // false is also returned after three failed attempts.
    final String pattern = sStorageUrl + PATTERN_FILE_EXISTS_STATEFUL;
    String url;

    for (int i = 1; i < LOGIN_TRIALS; i++) {

      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(path));

      HttpURLConnection connection = null;
      try {
        connection = executeGet(url, false);

        if (connection != null) {
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {
          case HttpURLConnection.HTTP_OK:
            return true;

          case HttpURLConnection.HTTP_NOT_FOUND:
            return false;

          default:
            login();
            break;
          }
        }
      } catch (IOException e) {
        Log.e(LOGTAG, "Error in backend processing", e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    return false;
  }

  /**
   * Sets the flag that stops download and upload loops and makes executeGet and executePost refuse
   * further calls. The registered connection is disconnected on an AsyncTask and the field is
   * cleared at once so no other path disconnects it twice.
   */
  public void cancel() {
    isCanceled = true;

    if (mConnection != null) {
      CancelTask ct = new CancelTask();
      ct.execute(mConnection);
      mConnection = null;
    }
  }

  /**
   * A non-static inner task; it disconnects every connection passed to execute.
   */
  public class CancelTask extends AsyncTask<HttpURLConnection, Void, Void> {

    // Don't use the UI thread to cancel, but a background one
    @Override
    protected Void doInBackground(HttpURLConnection... cons) {
      for (HttpURLConnection con : cons) {
        con.disconnect();
      }
      return null;
    }

  }

  /**
   * Stops sharing a remote folder given with its leading ".". The folder is looked up in the
   * freshly loaded share map; a folder without a share returns false without a request.
   */
  public synchronized boolean removeShare(final String folder) throws SmartDriveException {
    boolean result = false;
    // check parameter storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      // do a login to get the storage URL first
      login();
    }

    final String pattern = sStorageUrl + PATTERN_REMOVE_SHARE;
    // The share map is reloaded before the path check, so even a rejected path costs a login check
    // and a share request.
    loadSharedFolders();
    if (!folder.startsWith(".")) {
      throw new IllegalArgumentException("folder path must be a remote location starting with ROOT");
    }
    // Map keys are folder paths without the leading ".", e.g. "./Photos" is looked up as
    // "/Photos".
    final String sharedFolder = sharedFolders.get(folder.substring(1));
    if (null != sharedFolder) {
      String url;
      for (int i = 1; i < LOGIN_TRIALS; i++) {
        url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(sharedFolder));
        HttpURLConnection connection = null;
        try {
          // Removal uses a GET on the remove URL with the share name, not the folder path.
          connection = executeGet(url, false);
          if (null == connection) {
            continue;
          }
          switch (HttpURLConnectionUtil.getResponseCode(connection)) {
          case HttpURLConnection.HTTP_OK:
            return true;

          case HttpURLConnection.HTTP_NOT_FOUND:
            throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);

          default:
            login();
            break;
          }
        } catch (IOException e) {
          Log.e(LOGTAG, "Error in backend processing", e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    }

    return result;
  }

  /**
   * Shares a remote folder with the given addresses. A folder that is already shared gets the new
   * guests added to its existing share; otherwise a new share named shareName is created with the
   * pin.
   */
  public synchronized boolean share(final String emailAddresses, final String pin, final String folder,
      final String shareName) throws SmartDriveException, UnsupportedEncodingException {

    if (!folder.startsWith(".")) {
      throw new IllegalArgumentException("folder must be a remote path starting with ROOT");
    }

    // Reloaded so the decision between adding guests and creating a share uses the server's
    // current shares.
    loadSharedFolders();
    final String s = folder.substring(1);
    if (sharedFolders.containsKey(s)) {
      return addGuestsShare(emailAddresses, sharedFolders.get(s));
    }

    return createShare(emailAddresses, pin, s, shareName);
  }

  private boolean createShare(final String emailAddresses, final String pin, final String folder, final String shareName)
      throws SmartDriveException, UnsupportedEncodingException {
    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {

      // do a login to get the storage URL
      login();
    }
    final String pattern = sStorageUrl + PATTERN_SHARE_CREATE_STATELESS;
    final Context context = SmartDriveApplication.getContext();

    // The mail texts are read in the language chosen by the storage domain, then the earlier
    // locale is restored so the app's own language is unchanged.
    final Locale origLocale = SmartDriveUtils.switchToLocaleBasedOnDomain(context);
    final String mailSubject = context.getString(R.string.share_dialog_mail_subject);
    final String userText = context.getString(R.string.share_dialog_mail_text);
    SmartDriveUtils.switchToLocale(context, origLocale);

    // The body is built once outside the loop because it does not depend on the session.
    final String createExportBody = JsonUtil.createCreateExportBody(emailAddresses, pin, folder, mailSubject, userText);
    String url;
    for (int i = 1; i < LOGIN_TRIALS; i++) {
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(shareName));
      HttpURLConnection connection = null;
      try {
        final AbstractHttpEntity entity = new StringEntity(createExportBody, "UTF-8");
        connection = executePost(url, false, entity, null);
        if (connection == null) {
          continue;
        }
        switch (HttpURLConnectionUtil.getResponseCode(connection)) {
        case HttpURLConnection.HTTP_OK:
          // everything ok, share link was sent via e-mail
          return true;
        case HttpURLConnection.HTTP_BAD_REQUEST:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_BAD_REQUEST);
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
        // A 409 returns false at once without a retry or an exception.
        case HttpURLConnection.HTTP_CONFLICT:
          return false;
        default:
          login();
          break;
        }
      } catch (IOException e) {
        Log.e(LOGTAG, "Error in backend processing", e);
      } finally {
        if (null != connection) {
          connection.disconnect();
        }
      }
    }
    return false;
  }

  private boolean addGuestsShare(final String emailAddresses, final String shareName) throws SmartDriveException,
      UnsupportedEncodingException {
    // check parameter sessionToken and storageUrl
    if (sStorageUrl == null || "".equals(sStorageUrl)) {
      // do a login to get the storage URL
      login();
    }
    String url;
    final String pattern = sStorageUrl + PATTERN_SHARE_ADD_GUESTS_STATELESS;
    final Context context = SmartDriveApplication.getContext();
    final Locale originalLocale = SmartDriveUtils.switchToLocaleBasedOnDomain(context);
    final String mailSubject = context.getString(R.string.share_dialog_mail_subject);
    final String userText = context.getString(R.string.share_dialog_mail_text);
    SmartDriveUtils.switchToLocale(context, originalLocale);
    final String createShareBody = JsonUtil.createModifyExportBody(emailAddresses, mailSubject, userText);
    for (int i = 1; i < LOGIN_TRIALS; i++) {
      // The first character of the prepared share name is dropped before it goes into the URL.
      url = MessageFormat.format(pattern, sUserId, SmartDriveUtils.preparePath(shareName).substring(1));
      HttpURLConnection con = null;
      try {
        final AbstractHttpEntity entity = new StringEntity(createShareBody, "UTF-8");
        con = executePost(url, false, entity, null);
        if (null == con) {
          continue;
        }
        switch (HttpURLConnectionUtil.getResponseCode(con)) {
        case HttpURLConnection.HTTP_OK:
          return true;
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_NOT_FOUND);
        default:
          login();
          break;
        }
      } catch (IOException e) {
        Log.e(LOGTAG, "Error in backend processing", e);
      } finally {
        if (null != con) {
          con.disconnect();
        }
      }
    }
    return false;
  }

  /**
   * Stores the list reference as given; later changes to that list affect backups that follow.
   */
  public void setBackupUploadBlacklist(List<String> backupUploadBlacklist) {
    this.backupUploadBlacklist = backupUploadBlacklist;
  }

  /**
   * @return list of failed files
   */
  public Set<String> getCorruptFiles() {
    // Returns the live set, so entries added or removed by running uploads show up in it.
    return remoteFilePathsInProgress;
  }

  /**
   * @return 2 characters representing the language according to the domain of
   *         the SmartDrive server.
   */
  public static String getLanguageBasedOnDomain() {
    // Maps the stored domain of the storage server to a two-letter language code; "uk" and "com"
    // both give "en".
    final String currentDomain = PreferenceUtils.getString("storageDomain", "");
    String language;
    if (currentDomain.equals("de")) {
      language = "de";
    } else if (currentDomain.equals("uk")) {
      language = "en";
    } else if (currentDomain.equals("com")) {
      language = "en";
    } else if (currentDomain.equals("fr")) {
      language = "fr";
    } else if (currentDomain.equals("es")) {
      language = "es";
    } else if (currentDomain.equals("pl")) {
      language = "pl";
    } else {
      // An unknown or empty domain yields "-", not a language code.
      language = "-";
    }
    return language;
  }

  /**
   * Only one cancellable connection is tracked per instance; a second registration before the
   * first is cleared throws IllegalStateException.
   */
  private void setCurrentConnection(HttpURLConnection con) {
    if (mConnection != null) {
      throw new IllegalStateException("Cannot handle two HttpURLConnection instances in one JsonAccessStrategy!");
    }
    mConnection = con;
  }

}
