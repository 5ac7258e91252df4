/*
 * Parses a JSON text once into an object and reads the user's folder paths and quota figures from
 * it by fixed keys. Folder getters return the string stored under their key, while quota and limit
 * getters pass that same string through getString and then Long.parseLong. Neither kind of getter
 * throws: a failed lookup yields an empty string, and a value that does not parse as a whole
 * number yields 0, so callers cannot tell a missing entry from a real empty or zero value.
 */
package de.sydevia.smartdrive.data.json;

import org.json.JSONException;
import org.json.JSONObject;

public class Userinfo
{
	public static final String KEY_FOLDER_ROOT = "ROOT";
	public static final String KEY_FOLDER_ATTACHMENT = "ATTACHMENT";
	public static final String KEY_FOLDER_DOCUMENTS = "DOC";
	public static final String KEY_FOLDER_PICTURE = "PICTURE";
	public static final String KEY_FOLDER_VIDEO = "VIDEO";
	public static final String KEY_FOLDER_MUSIC = "MUSIC";
	public static final String KEY_FOLDER_MOUNT = "MOUNT";
	public static final String KEY_FOLDER_TRASH = "TRASH";
	
	/**
	 * Top-level JSON keys for traffic, storage and limit figures, each read as a long through
	 * getLong.
	 */
	public static final String KEY_MAX_OWNER_TRAFFIC_UPLOAD = "TrafficUploadQuota";
	public static final String KEY_USED_OWNER_TRAFFIC_UPLOAD = "TrafficUpload";
	public static final String KEY_MAX_OWNER_TRAFFIC_DOWNLOAD = "TrafficOwnerQuota";
	public static final String KEY_MAX_GUEST_TRAFFIC = "TrafficGuestQuota";
	public static final String KEY_USED_GUEST_TRAFFIC = "TrafficGuestUsed"; 
	public static final String KEY_USED_OWNER_TRAFFIC_DOWNLOAD = "TrafficOwnerUsed";
	public static final String KEY_MAX_STORAGE_QUOTA = "StorageQuota";
	public static final String KEY_USED_STORAGE_QUOTA = "StorageUsed";
	public static final String KEY_MAX_FILE_COUNT = "MaxFileCount";
	public static final String KEY_USED_FILE_COUNT = "StorageFileCount";
	public static final String KEY_MAX_FILE_SIZE = "MaxFileSize";
	public static final String KEY_MAX_PATH_LENGTH = "MaxFileNameLength";
	public static final String KEY_MAX_RESOURCES_PER_FOLDER = "MaxFilesPerFolder";
	
	/**
	 * Holds the parsed object; it is set only in the constructor and read only through getString.
	 */
	private final JSONObject jsonObject;
	
	public Userinfo(final String jsonString) throws JSONException
	{
		// A null text is rejected with IllegalArgumentException, while text that is not a valid
		// JSON object makes the JSONObject constructor throw JSONException to the caller.
		if(jsonString == null)
		{
			throw new IllegalArgumentException("jsonString cannot be null");
		}
		else
		{
			this.jsonObject = new JSONObject(jsonString);
		}
	}
	
	public String getRootFolder() { return this.getString(Userinfo.KEY_FOLDER_ROOT); }
	public String getAttachmentFolder() { return this.getString(Userinfo.KEY_FOLDER_ATTACHMENT); }
	public String getDocumentFolder() { return this.getString(Userinfo.KEY_FOLDER_DOCUMENTS); }
	public String getPictureFolder() { return this.getString(Userinfo.KEY_FOLDER_PICTURE); }
	public String getVideoFolder() { return this.getString(Userinfo.KEY_FOLDER_VIDEO); }
	public String getMusicFolder() { return this.getString(Userinfo.KEY_FOLDER_MUSIC); }
	public String getMountFolder() { return this.getString(Userinfo.KEY_FOLDER_MOUNT); }
	public String getTrashFolder() { return this.getString(Userinfo.KEY_FOLDER_TRASH); }
	public long getMaxUserDownloadTraffic() { return this.getLong(Userinfo.KEY_MAX_OWNER_TRAFFIC_DOWNLOAD); }
	public long getUsedUserUploadTraffic() { return this.getLong(Userinfo.KEY_USED_OWNER_TRAFFIC_UPLOAD); }
	public long getMaxUserUploadTraffic() { return this.getLong(Userinfo.KEY_MAX_OWNER_TRAFFIC_UPLOAD); }
	public long getUsedUserDownloadTraffic() { return this.getLong(Userinfo.KEY_USED_OWNER_TRAFFIC_DOWNLOAD); }
	public long getMaxStorageQuota() { return this.getLong(Userinfo.KEY_MAX_STORAGE_QUOTA); }
	public long getUsedStorageQuota() { return this.getLong(Userinfo.KEY_USED_STORAGE_QUOTA); }
	public long getMaxGuestTraffic() { return this.getLong(Userinfo.KEY_MAX_GUEST_TRAFFIC); }
	public long getUserGuestTraffic() { return this.getLong(Userinfo.KEY_USED_GUEST_TRAFFIC); }
	public long getMaxFileCount() { return this.getLong(Userinfo.KEY_MAX_FILE_COUNT); }
	public long getUsedFileCount() { return this.getLong(Userinfo.KEY_USED_FILE_COUNT); }
	public long getMaxFileSize() { return this.getLong(Userinfo.KEY_MAX_FILE_SIZE); }
	public long getMaxPathLength() { return this.getLong(Userinfo.KEY_MAX_PATH_LENGTH); }
	public long getMaxResourcesPerFolder() { return this.getLong(Userinfo.KEY_MAX_RESOURCES_PER_FOLDER); }
	
	private String getString(final String key)
	{
		// Empty string is the fallback returned when the key is absent or the lookup otherwise
		// throws JSONException, which is swallowed here.
		String toReturn = "";
		
		try
		{
			toReturn = this.jsonObject.getString(key);
		}
		catch(final JSONException je)
		{
			
		}
		
		return toReturn;
	}
	
	private long getLong(final String key)
	{
		// Zero is the fallback for a missing key, since the empty string from getString fails
		// Long.parseLong; for example a stored "1024" gives 1024, but "12.5" or "" gives 0.
		long toReturn = 0;
		
		try
		{
			toReturn = Long.parseLong(this.getString(key));
		}
		catch(final NumberFormatException nfe)
		{
			
		}
		
		return toReturn;
	}
}
