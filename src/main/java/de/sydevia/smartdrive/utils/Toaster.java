/*
 * Shows long-duration toasts through the application context, either from a string resource id or
 * from literal text; only the text variant skips the toast when no context is available.
 */
package de.sydevia.smartdrive.utils;

import android.content.Context;
import android.widget.Toast;

import de.sydevia.smartdrive.SmartDriveApplication;

public final class Toaster {
	private Toaster() {}

	public static void showLong(int id) {
		final Context ctx = SmartDriveApplication.getContext();
		Toast.makeText(ctx, id, Toast.LENGTH_LONG).show();
	}

	public static void showLong(String s) {
		final Context ctx = SmartDriveApplication.getContext();
		if (ctx != null) {
			Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
		}
	}
}
