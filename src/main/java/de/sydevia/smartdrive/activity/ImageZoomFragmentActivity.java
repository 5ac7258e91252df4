package de.sydevia.smartdrive.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.fragment.CommonDetailFragment;
import de.sydevia.smartdrive.fragment.ImageZoomFragment;
import de.sydevia.smartdrive.gallery.utils.CopyFileTask;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.utils.RemoteFileHelper;

/**
 * The full-screen image viewer: hosts ImageZoomFragment with the gallery intent's extras as its
 * arguments. Uploads are handed to SmartDrive, which picks the target folder.
 */
public class ImageZoomFragmentActivity extends SherlockFragmentActivity implements
		ImageZoomFragment.ImageClickListener, CommonDetailFragment.DetailFragmentListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on the first start; a restored fragment keeps its own arguments.
		if (savedInstanceState == null) {
			ImageZoomFragment fragment = new ImageZoomFragment();
			fragment.setArguments(getIntent().getExtras());
			// the fullscreen button would open this very screen again
			fragment.setFullscreenIconDisabled();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * Always true; the tap needs no further handling here.
	 */
	@Override
	public boolean onImageClick()
	{
		return true;
	}

	@Override
	public void onMakeOfflineAvailable(RemoteFile remoteFile)
	{
		// Nothing on screen depends on the result, so the callback does nothing.
		RemoteFileHelper.makeOfflineAvailable(this, new RemoteFile[] { remoteFile }, getSupportFragmentManager(),
				new BooleanAsyncCallback() {
					@Override
					public void onSuccess(Boolean result)
					{
					}
				});
	}

	@Override
	public void onOpenFile(RemoteFile remoteFile)
	{
		// the viewer shows the picture itself
	}

	@Override
	public void onOpenFile(String path)
	{
		// the viewer shows the picture itself
	}

	@Override
	public void onShareFile(RemoteFile remoteFile)
	{
		new CopyFileTask(this, true).execute(remoteFile);
	}

	@Override
	public void onUploadFile(String path)
	{
		// SmartDrive reads this action and path and chooses the upload folder itself.
		Intent upload = new Intent(this, SmartDrive.class);
		upload.setAction(SmartDrive.EXTRA_UPLOADFILE_ACTION);
		upload.putExtra(SmartDrive.EXTRA_UPLOADFILE_FILEPATH, path);
		startActivity(upload);
	}

	/**
	 * No confirmation step exists in this viewer, so there is nothing to do.
	 */
	@Override
	public void onActionConfirm()
	{
	}
}
