/*
 * Tests the image viewer and the grid gallery on three small PNGs written into a Holiday folder on
 * external storage, two of which are also copied into the remote Pictures folder in one test. The
 * viewer is opened either through SmartDriveUtils.buildLocalGalleryIntent or from the remote file
 * list; the grid is started from the viewer for a result, and tests pass that result back with
 * receiveResult to see what the viewer does next. Helpers wait for the viewer's name label, wait
 * for a grid to lay out a given number of cells, and pick an item from a cell's long-press menu.
 * One test checks the zoom easing and bitmap fitting arithmetic directly.
 */
package de.sydevia.smartdrive.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.sydevia.smartdrive.AppHost;
import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.ImageZoomFragmentActivity;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.gallery.ui.GridGalleryActivity;
import de.sydevia.smartdrive.gallery.ui.imagezoom.easing.Cubic;
import de.sydevia.smartdrive.gallery.utils.BitmapUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

/**
 * Native graphics mode makes Bitmap drawing and PNG encoding real, so the files hold actual pixels
 * and decoded sizes can be compared.
 */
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
			// Each picture is 64 by 48 and filled with one colour; the files are named beach0.png
			// to beach2.png in array order.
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

		// The viewer has two image views; whichever one is visible holds the current picture.
		View image = viewer.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE
				? viewer.findViewById(R.id.imageView1) : viewer.findViewById(R.id.imageView2);
		long t = SystemClock.uptimeMillis();
		// The three events make a leftward swipe of 210 pixels, from x 250 to x 40 in 40
		// milliseconds with y barely changing, which should move the viewer to beach1.png.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 202, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 204, 0));
		waitForName(viewer, "beach1.png");

		// the picture that shows turns
		viewer.findViewById(R.id.btn_image_rotate_right).performClick();
		ImageView shown = (ImageView) (viewer.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE
				? viewer.findViewById(R.id.imageView1) : viewer.findViewById(R.id.imageView2));
		// A 64 by 48 picture turned a quarter turn is 48 wide, so this intrinsic width shows the
		// rotated drawable is the one displayed.
		assertEquals(48, shown.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aRemoteImageKeepsItsNameAfterAThumbnailDownloadAndTheGridDownloadOpensTheOriginal() throws Exception
	{
		AppHost.logIn();
		final File original = new File(AppHost.remoteHome(), "Pictures/b_green.png");
		Files.copy(new File(mFolder, "beach1.png").toPath(), original.toPath());
		Files.copy(new File(mFolder, "beach2.png").toPath(), new File(AppHost.remoteHome(), "Pictures/b_blue.png").toPath());
		final Activity app = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SmartDrive.class));
		final ListView list = (ListView) app.findViewById(R.id.file_list);
		AppHost.waitForRow(list, "Pictures");
		AppHost.row(list, "Pictures").performClick();
		AppHost.waitForRow(list, "b_green.png");
		AppHost.row(list, "b_green.png").performClick();
		AppHost.idle();
		// keep opened files in sync: no
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// With the sync question answered, the viewer is launched from the intent the file list
		// started.
		Activity viewer = AppHost.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		waitForName(viewer, "b_green.png");

		// download, not as the original: the viewer's thumbnail opens
		viewer.findViewById(R.id.btn_image_download).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return AppHost.dialog() != null;
			}
		});
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The ACTION_VIEW start signals that the thumbnail download finished and was handed on.
		AppHost.waitForStarted(Intent.ACTION_VIEW);
		// the star then keeps the image itself offline
		viewer.findViewById(R.id.btn_offlineAvailable).performClick();
		// Waits with services running until the remote file is flagged offline and its local
		// synced copy exists as a file; both must hold.
		AppHost.waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				RemoteFile image = RemoteFileHelper.getRemoteFileFromPath("./Pictures/b_green.png");
				return image.isOfflineAvailable() && new File(RemoteFileHelper.getLocalPathForSynchedRemoteFile(image)).isFile();
			}
		});

		viewer.findViewById(R.id.btn_image_grid).performClick();
		// The grid button starts the gallery for a result; the shadow hands back that intent so
		// the gallery can be started directly.
		Activity gallery = AppHost.start(shadowOf(viewer).getNextStartedActivityForResult().intent);
		// Two cells match the two pictures in the remote Pictures folder.
		chooseInGrid(gridOf(gallery, 2), 1, R.id.menu_grid_download);
		Intent view = AppHost.waitForStarted(Intent.ACTION_VIEW);
		assertEquals("b_green.png", new File(view.getData().getPath()).getName());
		// Byte equality with the remote file shows the grid's download delivered the original and
		// not the thumbnail fetched earlier.
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void anImageChosenForUploadInTheGridGoesToTheUpload() throws Exception
	{
		Activity viewer = AppHost.launch(SmartDriveUtils.buildLocalGalleryIntent(RuntimeEnvironment.getApplication(),
				new File(mFolder, "beach0.png").getAbsolutePath()));
		waitForName(viewer, "beach0.png");
		viewer.findViewById(R.id.btn_image_grid).performClick();
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		Activity gallery = AppHost.start(request.intent);
		// Cell 1 is expected to map to beach1.png, as the upload path asserted below requires.
		chooseInGrid(gridOf(gallery, 3), 1, R.id.menu_grid_upload);
		// Choosing upload finishes the gallery with its result.
		assertTrue(gallery.isFinishing());
		// Delivers the gallery's result code and intent to the viewer, whose handling starts the
		// upload on the main activity.
		shadowOf(viewer).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SmartDrive.EXTRA_UPLOADFILE_ACTION, upload.getAction());
		assertEquals(new File(mFolder, "beach1.png").getAbsolutePath(), upload.getStringExtra(SmartDrive.EXTRA_UPLOADFILE_FILEPATH));
	}

	@Test
	public void aPictureAddedWhileTheViewerShowsCanBeChosenInTheGrid() throws Exception
	{
		Activity viewer = AppHost.launch(SmartDriveUtils.buildLocalGalleryIntent(RuntimeEnvironment.getApplication(),
				new File(mFolder, "beach0.png").getAbsolutePath()));
		waitForName(viewer, "beach0.png");
		// beach3.png is written after the viewer opened, so the grid's four cells show that the
		// folder is read again when the grid starts.
		Files.copy(new File(mFolder, "beach2.png").toPath(), new File(mFolder, "beach3.png").toPath());
		viewer.findViewById(R.id.btn_image_grid).performClick();
		ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		Activity gallery = AppHost.start(request.intent);
		GridView grid = gridOf(gallery, 4);
		// Clicks the last cell, the picture added after the viewer opened.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		shadowOf(viewer).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		AppHost.idle();
		assertEquals("beach0.png", ((TextView) viewer.findViewById(R.id.image_name)).getText().toString());
	}

	/**
	 * Half of the 300 duration has passed and 2.75 is expected, above the linear midpoint of 2,
	 * because an ease-out covers most of its change early.
	 */
	@Test
	public void theZoomEasesBetweenItsScalesAndAPictureIsFittedIntoTheScreen()
	{
		// half-way through a double-tap zoom from 1x to 3x
		assertEquals(2.75f, Cubic.easeOut(150, 1, 2, 300), 0.001f);
		// a portrait picture wider than the screen but not as tall
		Bitmap fitted = BitmapUtils.resizeBitmap(Bitmap.createBitmap(400, 450, Bitmap.Config.ARGB_8888), 320, 470);
		// The 400 by 450 bitmap is scaled by 320 / 400 = 0.8 to fit the width, giving a height of
		// 450 × 0.8 = 360, which stays within the 470 allowed.
		assertEquals(320, fitted.getWidth());
		assertEquals(360, fitted.getHeight());
	}

	/** Long-presses the grid's cell and chooses the item of its menu. */
	private static void chooseInGrid(GridView grid, int cell, int itemId)
	{
		// The idle after the long press lets the cell's menu dialog appear before its list is
		// read.
		grid.getChildAt(cell).performLongClick();
		AppHost.idle();
		ListView items = ((AlertDialog) AppHost.dialog()).getListView();
		// Looks up menu items by id rather than position; every matching item is clicked, and
		// nothing is clicked if the id is absent.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(items.getChildAt(i), i, i);
			}
		}
	}

	/**
	 * Waits until the viewer's name label shows the given file name.
	 */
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
		// The grid can be opened without the viewer by passing the local flag and the folder path
		// directly; the three PNGs should give three cells.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridGalleryActivity.class)
				.putExtra(GridGalleryActivity.EXTRA_IS_LOCAL, true).putExtra(GridGalleryActivity.EXTRA_FOLDER, mFolder.getAbsolutePath());
		GridView grid = gridOf(AppHost.launch(intent), 3);
		assertEquals(3, grid.getAdapter().getCount());
	}

	/**
	 * Waits until an adapter is set and exactly the given number of children are laid out, then
	 * returns the grid; because child count counts laid-out views, callers can then reach cells
	 * with getChildAt.
	 */
	private static GridView gridOf(Activity gallery, final int cells) throws Exception
	{
		final GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		AppHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return grid.getAdapter() != null && grid.getChildCount() == cells;
			}
		});
		return grid;
	}
}
