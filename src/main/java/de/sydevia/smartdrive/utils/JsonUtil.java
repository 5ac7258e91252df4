package de.sydevia.smartdrive.utils;

import android.util.Log;

import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to build and parse the JSON bodies of the webservice.
 */
public class JsonUtil {
	private static final String LOGTAG = JsonUtil.class.getSimpleName();
	/**
	 * Returned by the body builders when building the JSON fails, so callers always get a parsable
	 * body rather than null.
	 */
	private static final String EMPTY_JSON_OBJECT = "{}";

	/**
	 * Constructor which should be render private. Only static access to the provided methods should be
	 * used.
	 */
	private JsonUtil() {
	}

	/**
	 * Create and sets up a {@link Scheme} object for SSL/TLS based connections!
	 * 
	 * @return HTTPS scheme object.
	 */
	public static Scheme getHttpsScheme() {
		Scheme https = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
		return https;
	}

	/**
	 * Trace hook for the given {@link HttpResponse}. Tracing is disabled, so nothing is logged.
	 * 
	 * @param response
	 *            The {@link HttpResponse} object to trace
	 */
	public static void TRACELOG(HttpResponse response) {
		TRACELOG(response, null);
	}

	/**
	 * Trace hook for the given {@link HttpResponse} and its already read body. Tracing is disabled, so
	 * nothing is logged.
	 * 
	 * @param response
	 *            The {@link HttpResponse} to trace
	 * @param entityValue
	 *            The JSON string
	 */
	public static void TRACELOG(HttpResponse response, String entityValue) {
	}

	/**
	 * Trace hook for the given {@link HttpRequestBase}. Tracing is disabled, so nothing is logged.
	 * 
	 * @param request
	 *            The {@link HttpRequestBase} object to trace
	 */
	public static void TRACELOG(HttpRequestBase request) {
	}

	/**
	 * Creates a JSON body for the copy or move {@link HttpPost} request.
	 * 
	 * @param fileOrFolderPath
	 *            The path to the source file or folder.
	 * 
	 * @return JSON body object.
	 */
	public static String createCopyMoveBody(String fileOrFolderPath) {
		// The webservice takes a list of names relative to srcPath; here the whole path goes in as
		// the single name under root "/", e.g. "/a/b.txt" becomes srcPath "/" and names
		// ["/a/b.txt"].
		String[] srcs = { fileOrFolderPath };
		JSONObject obj = new JSONObject();
		String s = EMPTY_JSON_OBJECT;
		try {
			obj.put("srcPath", "/");
			obj.put("names", new JSONArray(Arrays.asList(srcs)));
			// Always overwrites an existing entry at the target.
			obj.put("overWrite", true);
			s = obj.toString();
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Creates a json string for a md5sum {@link HTTPPost} request.
	 * 
	 * @param md5sum
	 *            The md5sum to search for.
	 * @param contentLength
	 *            The length of the file to search for.
	 * 
	 * @return Requested json string
	 */
	public static String createMd5SearchBody(String md5sum, long contentLength) {
		// Checked up front because JSONObject.put with a null value removes the key instead of
		// adding it, which would send a checksum query without a checksum.
		if ( null == md5sum ) {
			throw new IllegalArgumentException("md5sum cannot be null");
		}
		JSONObject obj = new JSONObject();
		String s = EMPTY_JSON_OBJECT;
		try {
			obj.put("queryType", "checksum");
			obj.put("contentMD5", md5sum);
			// Sent as a JSON number, not a string.
			obj.put("contentLength", contentLength);
			s = obj.toString();
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Create a search body for a regular search request!
	 * 
	 * @param queryText
	 *            The query to search for.
	 * 
	 * @return Request body for the search request.
	 */
	public static String createSearchBody(String queryText) {
		JSONObject obj = new JSONObject();
		String s = EMPTY_JSON_OBJECT;
		try {
			obj.put("queryType", "names");
			// A null queryText leaves the key out of the body, since put with null removes it.
			obj.put("queryText", queryText);
			s = obj.toString();
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Creates a JSON body to modify a published export. i.e. update one or more email addresses.
	 * 
	 * @param emailAddresses
	 *            The email address list to be used within the modify request.
	 * @param mailSubject
	 *            The new mail subject to be used within the modify request. Can be <code>NULL</code>.
	 * @param userText
	 *            The new userText to be used within the modify request. Can be <code>NULL</code>.
	 * 
	 * @return JSON body for modify of export request.
	 */
	public static String createModifyExportBody(String emailAddresses, String mailSubject, String userText) {
		// Passing null for pin and folder leaves out "pin" and "uri", so a modify only replaces
		// guests, locale, subject and text.
		return createCreateExportBody(emailAddresses, null, null, mailSubject, userText);
	}

	/*
	 * Creates a JSON body for a new export; folder and pin are only added when given.
	 */
	public static String createCreateExportBody(String emailAddresses, String pin, String folder,
			String mailSubject, String userText) {
		JSONObject jsonShare = new JSONObject();
		String s = EMPTY_JSON_OBJECT;
		try {
			// emailAddresses must not be null; createGuestsArray dereferences it before the try
			// can catch anything.
			jsonShare.put("guests", createGuestsArray(emailAddresses));
			if ( null != folder ) {
				jsonShare.put("uri", folder);
			}
			// A blank or whitespace-only pin is treated as no pin and left out.
			if ( null != pin && ! "".equals(pin.trim()) ) {
				jsonShare.put("pin", pin);
			}
			JSONObject jsonURLParams = new JSONObject();
			jsonURLParams.put("locale", JsonAccessStrategy.getLanguageBasedOnDomain());
			jsonURLParams.put("viewType", 0); // TODO Is this still necessary?
			jsonShare.put("urlParams", jsonURLParams);
			// A null mailSubject or userText drops that key from the body rather than sending
			// null.
			jsonShare.put("mailSubject", mailSubject);
			jsonShare.put("mailText", userText);
			s = jsonShare.toString();
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Converts the given json response string to a {@link RemoteFile} array.<br>
	 * <br>
	 * Call this method e.g. after a getListing request.
	 * 
	 * @param jsonString
	 * @param path
	 * @return
	 * @throws SmartDriveException
	 */
	public static RemoteFile[] convertToRemoteFileArray(String jsonString, String path,
			Map<String, String> sharedFolders) throws SmartDriveException {
		RemoteFile[] ret = null;
		try {
			// Any malformed entry, or a missing creationDate, lastModified, etag or name, fails
			// the whole listing with a SmartDriveException; optional fields fall back to "" or 0.
			JSONArray obj = new JSONArray(jsonString);
			ret = new RemoteFile[obj.length()];
			for ( int i = 0; i < obj.length(); i++ ) {
				JSONObject jsonObject = obj.getJSONObject(i);
				RemoteFile remoteFile = new RemoteFile();
				remoteFile.setChildCount(0);
				remoteFile.setCreationDate(jsonObject.getLong("creationDate"));
				remoteFile.setDownloadToken(jsonObject.optString("downloadtoken"));
				remoteFile.setUploadToken(jsonObject.optString("uploadtoken"));
				// optInt truncates sizes above Integer.MAX_VALUE.
				remoteFile.setFileSize(jsonObject.optInt("fileSize", 0));
				remoteFile.setLastModified(jsonObject.getLong("lastModified"));
				remoteFile.setEtag(jsonObject.getString("etag"));
				remoteFile.setName(jsonObject.getString("name"));
				remoteFile.setMimeType(jsonObject.optString("mimeType"));
				// path is expected without a trailing slash; for path "/docs" and name "a.txt" the
				// uri is "/docs/a.txt".
				remoteFile.setUri(path + "/" + remoteFile.getName());
				remoteFile.setFolder(path);
				if ( null != sharedFolders ) {
					// The shared folder map is keyed without the leading slash, so "/docs/a.txt"
					// is looked up as "docs/a.txt". A null map leaves the shared flag at the
					// RemoteFile default.
					remoteFile.setSharedFolder(sharedFolders.containsKey(remoteFile.getUri().substring(1)));
				}
				if ( ! jsonObject.isNull("deadProperties") ) {
					JSONObject deadProperties = jsonObject.getJSONObject("deadProperties");
					if ( deadProperties.has("dirtype") ) {
						remoteFile.setDirType(deadProperties.getInt("dirtype"));
					}
				}
				JSONObject thumbs = jsonObject.optJSONObject("thumbNails");
				if ( thumbs != null ) {
					// The list thumbnail prefers size "1" and falls back to "2".
					if ( ! thumbs.isNull("1") ) {
						remoteFile.setThumbnailUrl(thumbs.getJSONObject("1").getString("url"));
					}
					else if ( ! thumbs.isNull("2") ) {
						remoteFile.setThumbnailUrl(thumbs.getJSONObject("2").getString("url"));
					}
					// The viewer thumbnail prefers size "2" and falls back to "1"; with neither it
					// stays unset.
					if ( thumbs.optJSONObject("2") != null ) {
						remoteFile.setViewerThumbnailUrl(thumbs.getJSONObject("2").getString("url"));
					}
					else if ( thumbs.optJSONObject("1") != null ) {
						remoteFile.setViewerThumbnailUrl(thumbs.getJSONObject("1").getString("url"));
					}
				}
				ret[i] = remoteFile;
			}
		} catch (JSONException e) {
			Log.e(LOGTAG, "error: ", e);
			throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
		}
		return ret;
	}

	/**
	 * Converts the shared folder json string to a map of uri to name.
	 * 
	 * @param jsonString
	 *            The shared folder json string to convert to a map.
	 * 
	 * @return The converted shared folder json response or an empty map.
	 */
	public static Map<String, String> getSharedFoldersFromJson(String jsonString) {
		// Only null or blank input is rejected; a body that cannot be parsed yields an empty or
		// partial map, because errors are only logged.
		if ( null == jsonString || "".equals(jsonString.trim()) ) {
			throw new IllegalArgumentException("Response or entity/body must not be null!");
		}
		Map<String, String> tmpSharedFolders = new HashMap<String, String>();
		try {
			JSONObject jsonObj = null;
			JSONArray jsonArray = new JSONArray(jsonString);
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				jsonObj = jsonArray.getJSONObject(i);
				// A duplicate uri keeps the last name seen.
				tmpSharedFolders.put(jsonObj.getString("uri"), jsonObj.getString("name"));
			}
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "Error consuming response stream!", e);
		} catch (ParseException e) {
			Log.e(LOGTAG, "Error consuming response stream!", e);
		} catch (JSONException e) {
			Log.e(LOGTAG, "Error consuming response stream!", e);
		}
		return tmpSharedFolders;
	}

	/**
	 * Creates the JSONArray object which contains the guest email addresses.
	 * 
	 * @param emailAddresses
	 *            The email addresses the array should contain. Could be a single address or a comma
	 *            separated list of addresses.
	 * 
	 * @return JSONArray of guest email addresses.
	 */
	private static JSONArray createGuestsArray(String emailAddresses) {
		JSONArray array = new JSONArray();
		String trimmedMailAddresses = emailAddresses.trim();

		// The original string is checked for a comma but the trimmed one is split. Empty items
		// such as in "a,,b" are skipped by StringTokenizer.
		if ( emailAddresses.contains(",") ) {
			StringTokenizer tokenizer = new StringTokenizer(trimmedMailAddresses, ",");
			while ( tokenizer.hasMoreTokens() ) {
				array.put(tokenizer.nextToken().trim());
			}
		}
		else {
			array.put(trimmedMailAddresses);
		}
		return array;
	}
}
