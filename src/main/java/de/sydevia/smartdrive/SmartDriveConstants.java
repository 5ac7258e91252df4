package de.sydevia.smartdrive;

import android.os.Build;
import android.os.Environment;

/**
 * Paths and time spans shared by the whole app.
 */
public final class SmartDriveConstants
{
	public static final String FILESYSTEM_SEPARATOR = "/";

	/** Root of the primary external storage, without a trailing separator. */
	public static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

	/** The app's own folder on the SD card. */
	public static final String SD_FOLDER_PATH = SDCARD_ROOT + FILESYSTEM_SEPARATOR + "SmartDrive";

	/** Name of this device's backup folder: the device model, with no separator in it. */
	public static final String DEVICE_ID = Build.MODEL.replace(FILESYSTEM_SEPARATOR, "_");

	/** Remote backup folder of this device. */
	public static final String SMARTDRIVE_BACKUP_DEVICE_FOLDER = "./Backup" + FILESYSTEM_SEPARATOR + DEVICE_ID;

	public static final long SECOND_IN_MS = 1000L;
	/**
	 * 3,600,000 ms; the long literals keep every product in long arithmetic.
	 */
	public static final long HOUR_IN_MS = 60L * 60L * SECOND_IN_MS;
	public static final long DAY_IN_MS = 24L * HOUR_IN_MS;
	/**
	 * 604,800,000 ms.
	 */
	public static final long WEEK_IN_MS = 7L * DAY_IN_MS;

	private SmartDriveConstants()
	{
	}
}
