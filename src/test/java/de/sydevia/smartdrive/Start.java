package de.sydevia.smartdrive;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Starts the app as its users do: the stub server, then the launcher activity under Robolectric,
 * following each activity it starts. Prints the texts of the last screen and saves it as
 * target/start-screen.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		AppHost.server();
		// The launch intent from the manifest, the one a home screen uses.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = AppHost.launch(launcher);
		Dialog dialog = AppHost.dialog();
		// The texts come from the dialog if one shows. The picture below is drawn from the
		// activity's window only.
		View screen = dialog != null ? dialog.getWindow().getDecorView() : shown.getWindow().getDecorView();

		System.out.println("Screen: " + shown.getClass().getSimpleName() + (dialog != null ? " (dialog)" : ""));
		for (String text : AppHost.texts(screen)) {
			System.out.println("  " + text);
		}
		View decor = shown.getWindow().getDecorView();
		// Needs a laid-out window, as a width or height of 0 makes createBitmap throw. NATIVE
		// graphics mode draws real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The picture goes into the folder above the one named by stub.data.
		File png = new File(System.getProperty("stub.data")).getParentFile().getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(new File(png, "start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + new File(png, "start-screen.png"));
	}
}
