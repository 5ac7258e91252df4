package de.sydevia.smartdrive;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

/**
 * The application object: gives the application context to static helpers, services and threads,
 * holds the clipboard of paths waiting to be pasted and the global folder-sync lock.
 */
public class SmartDriveApplication extends Application
{
	/**
	 * One lock object for the whole process, so every folder sync that synchronizes on it runs one
	 * at a time.
	 */
	private static final Object FOLDER_SYNC_LOCK = new Object();

	/**
	 * Null until onCreate has run; static helpers must not be called before the application is
	 * created.
	 */
	private static Context sContext;

	/**
	 * Paths waiting to be pasted; a set, so a path selected twice is held once.
	 */
	private final Set<String> mClipboard = new HashSet<String>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext()
	{
		return sContext;
	}

	/**
	 * The pre-live system is chosen by a folder named "prelive" on the SD card; removing it switches
	 * back to the live system.
	 */
	public static boolean isPreLive()
	{
		// Checked on every call, so creating or removing the folder takes effect without
		// reinstalling.
		return new File(Environment.getExternalStorageDirectory(), "prelive").isDirectory();
	}

	public static Object getLockForFolderSync()
	{
		return FOLDER_SYNC_LOCK;
	}

	public Set<String> getClipboard()
	{
		return mClipboard;
	}

	/**
	 * Keeps a copy of the given items, so clearing the caller's selection leaves the clipboard as it is.
	 */
	public void setClipboard(Set<String> items)
	{
		mClipboard.clear();
		mClipboard.addAll(items);
	}
}
