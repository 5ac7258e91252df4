package de.sydevia.smartdrive.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.ImageZoomFragmentActivity;
import de.sydevia.smartdrive.gallery.ui.GridGalleryActivity;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest
{
	private File mFolder;

	@Before
	public void pictures() throws Exception
	{
		mFolder = new File(Environment.getExternalStorageDirectory(), "Holiday");
		mFolder.mkdirs();
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < colours.length; i++) {
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colours[i]);
			try (FileOutputStream out = new FileOutputStream(new File(mFolder, "beach" + i + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	@Test
	public void localImageShowsInTheViewerAndAFlingMovesToTheNextImage() throws Exception
	{
		final Activity viewer = AppHost.launch(SmartDriveUtils.buildLocalGalleryIntent(RuntimeEnvironment.getApplication(),
				new File(mFolder, "beach0.png").getAbsolutePath()));
		assertTrue(viewer instanceof ImageZoomFragmentActivity);
		waitForName(viewer, "beach0.png");

		View image = viewer.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE
				? viewer.findViewById(R.id.imageView1) : viewer.findViewById(R.id.imageView2);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 202, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 204, 0));
		waitForName(viewer, "beach1.png");
	}

	private static void waitForName(final Activity viewer, final String name) throws Exception
	{
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return name.equals(((TextView) viewer.findViewById(R.id.image_name)).getText().toString());
			}
		});
	}

	@Test
	public void gridGalleryShowsOneCellPerImage() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridGalleryActivity.class)
				.putExtra(GridGalleryActivity.EXTRA_IS_LOCAL, true).putExtra(GridGalleryActivity.EXTRA_FOLDER, mFolder.getAbsolutePath());
		final Activity gallery = AppHost.launch(intent);
		final GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return grid.getAdapter() != null && grid.getChildCount() == 3;
			}
		});
		assertEquals(3, grid.getAdapter().getCount());
	}
}
