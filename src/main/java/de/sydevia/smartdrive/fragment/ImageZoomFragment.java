/*
 * Shows one picture at a time from a folder, taken either from the device or from remote files,
 * and lets the user step through the folder's pictures, rotate, share, download, upload or mark
 * them offline-available. onCreate reads the fragment arguments. A remote id starts
 * LoadingRemoteImageList, which builds the sorted list of sibling images and then runs
 * LoadingRemoteImage. A local path starts LoadingLocalImageList, which lists the parent folder and
 * then runs LoadingLocalImage. Both image loaders pass their bitmap to slideInNewImage, which
 * alternates two image views to animate the change. The lists, mCurrentPosition and the
 * current-image fields are written by these background tasks and read by the swipe, button and
 * broadcast handlers on the UI thread.
 */
package de.sydevia.smartdrive.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.DialogListener;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.gallery.ui.GridGalleryActivity;
import de.sydevia.smartdrive.gallery.ui.imagezoom.ImageViewTouch;
import de.sydevia.smartdrive.gallery.ui.imagezoom.PictureActionHandler;
import de.sydevia.smartdrive.gallery.utils.CopyImageTask;
import de.sydevia.smartdrive.gallery.utils.ImageLoader;
import de.sydevia.smartdrive.task.command.Open;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives taps and swipes from both ImageViewTouch views through PictureActionHandler, and clicks
 * and long clicks from the bar buttons. onCreate casts the hosting activity to ImageClickListener
 * and to CommonDetailFragment.DetailFragmentListener, so an activity that implements neither fails
 * with a ClassCastException.
 */
public class ImageZoomFragment extends SherlockFragment implements PictureActionHandler, View.OnLongClickListener, View.OnClickListener {

	private static final String	LOGTAG = ImageZoomFragment.class.getSimpleName();
	/**
	 * Action of the broadcast that RECEIVER_OFFLINE_AVAILABLE_UPDATE listens for. The extra named
	 * below carries the path of the updated file.
	 */
	public static final String EXTRA_ACTION_OFF_AVAILABLE_UPDATED = "offline_available_updated";
	public static final String EXTRA_OFF_AVAIL_UPDATED_FILENAME = "filename";
	/**
	 * Argument keys start with the simple class name, so this key reads
	 * "ImageZoomFragment.local.filepath".
	 */
	public static final String EXTRA_LOCAL_FILE_PATH = LOGTAG + ".local.filepath";
	public static final String EXTRA_REMOTEFILE_ID = LOGTAG + ".remote.fileid";
	/**
	 * Result extras from the grid gallery. The first holds the index of the picture picked for
	 * display, the second the index of the local picture to upload.
	 */
	public static final String GRID_SELECTION = LOGTAG + ".grid.selection";
	public static final String GRID_SELECTION_UPLOAD = LOGTAG + ".grid.selection.upload";
	private static final int ANIMATION_DURATION = 400;
	/**
	 * Request code passed to startActivityForResult in showGridGallery. onActivityResult acts only
	 * on results that carry this code.
	 */
	private static final int REQUEST_FROM_GRIDVIEW = 4554;

	/**
	 * Filled once by the list loader tasks and sorted by name. mCurrentPosition indexes into
	 * whichever list matches mIsLocal, and the counter shows its size.
	 */
	private final List<File> mLocalImageThumbs = new ArrayList<File>();
	private final List<RemoteFile> mRemoteImages = new ArrayList<RemoteFile>();

	/**
	 * Read only in initUi, so setFullscreenIconDisabled must be called before onCreateView for the
	 * button to be hidden.
	 */
	private boolean fullscreenIconDisabled = false;

	/**
	 * which position the currently zoomed picture has
	 */
	private int mCurrentPosition = -1;

	/**
	 * holds the name of the currently zoomed folder
	 */
	private String mCurrentFolder;

	/**
	 * While true, swipes, the next and previous buttons and the menu fade toggles do nothing.
	 */
	private boolean mContentLocked;
	/**
	 * Whether the bars and image name are visible. Only fadeMenuIn and fadeMenuOut flip it.
	 */
	private boolean mIsDescriptionShown = true;
	/**
	 * Set in onCreate before the view exists. It decides which list, loader and buttons are used
	 * throughout.
	 */
	private boolean mIsLocal = false;
	/**
	 * Application context, used for toasts and intents so that they do not hold the activity.
	 */
	private Context mContext;
	private SherlockFragmentActivity mActivity;

	// current loaded image
	private RemoteFile mCurrentRemoteImage;
	private File mCurrentLocalImage;

	// necessary views
	private View mView;
	private View mLine;
	private View mBottomBar;
	private View mTopBar;
	/**
	 * The two views take turns. One is visible and the other GONE, and each animated slide swaps
	 * them.
	 */
	private ImageViewTouch mImageView;
	private ImageViewTouch mImageView2;
	private TextView mImageCount;
	private TextView mImageName;
	private ImageButton mBtnNext;
	private ImageButton mBtnPrev;
	private ImageButton mBtnDownload;
	private ImageButton mBtnUpload;
	private ImageButton mBtnOfflineAvailable;
	private ImageButton mBtnShare;
	private ImageButton mBtnGrid;
	private ImageButton mBtnImageRotateLeft;
	private ImageButton mBtnImageRotateRight;
	private ImageButton mBtnFullscreen;

	// animation
	private AlphaAnimation mFadeIn;
	private AlphaAnimation mFadeOut;
	private TranslateAnimation mSlideInLeft;
	private TranslateAnimation mSlideInRight;
	private TranslateAnimation mSlideOutLeft;
	private TranslateAnimation mSlideOutRight;

	/**
	 * Its return value from onImageClick decides whether a tap on the picture toggles the bars.
	 */
	private ImageClickListener onImageListener;
	private CommonDetailFragment.DetailFragmentListener detailFragmentListener;
	/**
	 * Copied from the arguments for showFullScreen. onCreate sets at most one of the two.
	 */
	private Long rfId = null;
	private String localFilePath = null;

	public  interface ImageClickListener {
		public boolean onImageClick();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getSherlockActivity();
		onImageListener = (ImageClickListener) mActivity;
		detailFragmentListener = (CommonDetailFragment.DetailFragmentListener) mActivity;
		mContext = mActivity.getApplicationContext();

		final Intent intent = mActivity.getIntent();
		if (intent == null) {
			Log.d(LOGTAG, "intent is null. Not opening image");
		} else {
			Bundle args = getArguments();
			if (args == null)
				throw new IllegalArgumentException("arguments must be set for this fragment");

			// Bundle.getLong returns 0 for a missing key, so a remote id of 0 counts as absent and
			// the local path is tried next. A remote id takes precedence when both are present.
			if (args.getLong(EXTRA_REMOTEFILE_ID) != 0L) {
				mIsLocal = false;
				// The key is known to be present here, so the -1 default never applies.
				rfId  = args.getLong(EXTRA_REMOTEFILE_ID, -1L);
				loadRemoteImage(rfId);
			} else if (args.getString(EXTRA_LOCAL_FILE_PATH) != null) {
				mIsLocal = true;
				localFilePath = args.getString(EXTRA_LOCAL_FILE_PATH);
				new LoadingLocalImageList().execute(localFilePath);
			} else {
				throw new IllegalStateException("Remotefile id or local file path must be present in the arguments!");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered on every resume when the activity has an intent. onPause
		// unregisters it and swallows the exception when it was never registered.
		if (mActivity.getIntent() != null) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(EXTRA_ACTION_OFF_AVAILABLE_UPDATED);
			getSherlockActivity().registerReceiver(RECEIVER_OFFLINE_AVAILABLE_UPDATE, iFilter);
		}
	}

	/**
	 * Animations are built first because they take the display width. initUi then looks up the
	 * views and attaches the listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.gallery_image, container, false);

		createAnimations();
		initUi();

		return mView;
	}


	@Override
	public void onPause() {
		super.onPause();
		// unregister the offline available receiver
		try {
			getSherlockActivity().unregisterReceiver(RECEIVER_OFFLINE_AVAILABLE_UPDATE);
		} catch (Exception e) {
			// fail silently
		}
	}

	/**
	 * Starts the list loader. It builds the folder list only when the list is still empty, then
	 * displays the file with this id without animation.
	 */
	public void loadRemoteImage(long id) {
		new LoadingRemoteImageList().execute(Long.valueOf(id));
	}

	/**
	 * Slide distances equal the display width in pixels at the time of the call. With a width of
	 * 720, mSlideOutLeft moves a view from 0 to -720, and mSlideInLeft brings one in from +720 to
	 * 0.
	 */
	private void createAnimations() {
		int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();

		mSlideOutLeft = new TranslateAnimation(0, -width, 0, 0);
		mSlideOutRight = new TranslateAnimation(0, width, 0, 0);
		mSlideInLeft = new TranslateAnimation(width, 0, 0, 0);
		mSlideInRight = new TranslateAnimation(-width, 0, 0, 0);
		mFadeIn = new AlphaAnimation(0, 1);
		mFadeOut = new AlphaAnimation(1, 0);

		mSlideOutLeft.setDuration(ANIMATION_DURATION);
		mSlideOutRight.setDuration(ANIMATION_DURATION);
		mSlideInLeft.setDuration(ANIMATION_DURATION);
		mSlideInRight.setDuration(ANIMATION_DURATION);
		mFadeIn.setDuration(ANIMATION_DURATION);
		mFadeOut.setDuration(ANIMATION_DURATION);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows a toast naming the long-pressed button and returns true to consume the event. For any
	 * other view it returns false, so default handling goes on.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean result = true;
		switch (v.getId()) {
		case R.id.btn_offlineAvailable:
			Toast.makeText(mContext, R.string.menu_offlineAvailable, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_fullscreen:
			Toast.makeText(mContext, R.string.imageview_button_grid, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_rotate_left:
			Toast.makeText(mContext, R.string.imageview_button_image_rotate_left, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_rotate_right:
			Toast.makeText(mContext, R.string.imageview_button_image_rotate_right, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_grid:
			Toast.makeText(mContext, R.string.imageview_button_grid, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_prev:
			Toast.makeText(mContext, R.string.imageview_button_prev, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_upload:
			Toast.makeText(mContext, R.string.menu_import, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_download:
			Toast.makeText(mContext, R.string.gridview_menu_open, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_share:
			Toast.makeText(mContext, R.string.buttonbar_button_share, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_image_next:
			Toast.makeText(mContext, R.string.imageview_button_next, Toast.LENGTH_SHORT).show();
			break;
		default:
			result = false;
		}
		return result;
	}


	/**
	 * Relies on mIsLocal, which onCreate has already set. Local mode shows upload and hides
	 * download and offline-available, and remote mode does the reverse.
	 */
	private void initUi() {
		// find all views
		mImageView = (ImageViewTouch) mView.findViewById(R.id.imageView1);
		mImageView2 = (ImageViewTouch) mView.findViewById(R.id.imageView2);
		mImageCount = (TextView) mView.findViewById(R.id.image_count);
		mImageName = (TextView) mView.findViewById(R.id.image_name);
		mBottomBar = mView.findViewById(R.id.image_bottom_bar);
		mTopBar = mView.findViewById(R.id.image_top_bar);
		mLine = mView.findViewById(R.id.image_line);

		// init buttons
		mBtnNext = (ImageButton) mView.findViewById(R.id.btn_image_next);
		mBtnPrev = (ImageButton) mView.findViewById(R.id.btn_image_prev);
		mBtnDownload = (ImageButton) mView.findViewById(R.id.btn_image_download);
		mBtnUpload = (ImageButton) mView.findViewById(R.id.btn_image_upload);
		mBtnOfflineAvailable = (ImageButton) mView.findViewById(R.id.btn_offlineAvailable);
		mBtnShare = (ImageButton) mView.findViewById(R.id.btn_image_share);
		mBtnGrid = (ImageButton) mView.findViewById(R.id.btn_image_grid);
		mBtnImageRotateLeft = (ImageButton) mView.findViewById(R.id.btn_image_rotate_left);
		mBtnImageRotateRight = (ImageButton) mView.findViewById(R.id.btn_image_rotate_right);
		mBtnFullscreen = (ImageButton) mView.findViewById(R.id.btn_image_fullscreen);

		if (mIsLocal) {
			mBtnDownload.setVisibility(View.GONE);
			mBtnOfflineAvailable.setVisibility(View.GONE);
			mBtnUpload.setVisibility(View.VISIBLE);
		} else {
			mBtnDownload.setVisibility(View.VISIBLE);
			mBtnOfflineAvailable.setVisibility(View.VISIBLE);
			mBtnUpload.setVisibility(View.GONE);
		}
		if (fullscreenIconDisabled) {
			mBtnFullscreen.setVisibility(View.GONE);
		}
		setupListeners();
	}

	/**
	 * The rotate buttons get only click listeners, so a long press on them is not routed to
	 * onLongClick.
	 */
	private void setupListeners() {
		mImageView.setPictureSwipeHandler(this);
		mImageView2.setPictureSwipeHandler(this);

		mBtnNext.setOnLongClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnPrev.setOnLongClickListener(this);
		mBtnPrev.setOnClickListener(this);
		mBtnDownload.setOnLongClickListener(this);
		mBtnDownload.setOnClickListener(this);
		mBtnUpload.setOnLongClickListener(this);
		mBtnUpload.setOnClickListener(this);
		mBtnOfflineAvailable.setOnLongClickListener(this);
		mBtnOfflineAvailable.setOnClickListener(this);
		mBtnShare.setOnLongClickListener(this);
		mBtnShare.setOnClickListener(this);
		mBtnGrid.setOnLongClickListener(this);
		mBtnGrid.setOnClickListener(this);
		mBtnFullscreen.setOnLongClickListener(this);
		mBtnFullscreen.setOnClickListener(this);

		mBtnImageRotateLeft.setOnClickListener(this);
		mBtnImageRotateRight.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A grid selection is shown without animation. mCurrentPosition is set before the loader
		// runs, so the loader keeps it instead of looking it up again. With 5 pictures, index 4
		// loads and index 5 is ignored.
		if ((requestCode == REQUEST_FROM_GRIDVIEW) && (resultCode == Activity.RESULT_OK)) {
			if ((data != null) && data.hasExtra(GRID_SELECTION)) {
				int selection = data.getIntExtra(GRID_SELECTION, -1);
				if (selection != -1) {

					// Only a selection inside the list is loaded.
					if (mIsLocal && (mLocalImageThumbs != null) && (mLocalImageThumbs.size() > selection)) {
						mCurrentPosition = selection;
						new LoadingLocalImage(SwipeAction.NONE).execute(mLocalImageThumbs.get(mCurrentPosition));
					}
					else if ((mRemoteImages != null) && (mRemoteImages.size() > selection)) {
						mCurrentPosition = selection;
						new LoadingRemoteImage(SwipeAction.NONE).execute(mRemoteImages.get(mCurrentPosition));
					}
				}
			}
			// the grid's upload item hands its local image on to the upload
			if ((data != null) && data.hasExtra(GRID_SELECTION_UPLOAD)) {
				detailFragmentListener.onUploadFile(mLocalImageThumbs.get(data.getIntExtra(GRID_SELECTION_UPLOAD, -1)).getAbsolutePath());
			}
		}
	}

	/**
	 * Passes the mode and the current folder to the grid gallery. The grid's result comes back to
	 * onActivityResult under REQUEST_FROM_GRIDVIEW.
	 */
	private void showGridGallery() {
		Intent intent = new Intent(mContext, GridGalleryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(GridGalleryActivity.EXTRA_IS_LOCAL, mIsLocal);
		intent.putExtra(GridGalleryActivity.EXTRA_FOLDER, mCurrentFolder);
		startActivityForResult(intent, REQUEST_FROM_GRIDVIEW);
	}

	/**
	 * A local picture is shared from its file path through a chooser. A remote picture is handed
	 * to CopyImageTask.
	 */
	private void shareCurrent() {
		if (mIsLocal) {
			String imagePath = mCurrentLocalImage.getAbsolutePath();
			Intent imageShare = SmartDriveUtils.buildShareIntentForImage(mContext, imagePath);
			startActivity(Intent.createChooser(imageShare, getString(R.string.imageview_share_menu_title)));
		}
		else {
			new CopyImageTask(mContext, true, false).execute(mCurrentRemoteImage);
		}
	}

	/**
	 * It reloads the current remote file, synchronously (blocking).
	 */
	private void refreshCurrentRemoteImage() {
		mCurrentRemoteImage = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(mCurrentRemoteImage.getUri());
	}

	/**
	 * Asks through a dialog whether to hand the original over. Positive downloads the original and
	 * opens it, negative opens the current copy through doOpen(false). With no remote image
	 * loaded, only an error toast appears.
	 */
	private void downloadCurrent() {
		if (mCurrentRemoteImage != null) {
			final DialogListener cb = new DialogListener() {

				@Override
				public void reloadFiles() {
					// nothing to do
				}

				// download and open generally as a share to 3rd party!
				@Override
				public boolean onDialogPositiveButton(int dialog, Bundle b) {
					openAfterDownloadOriginal();
					return true;
				}

				@Override
				public boolean onDialogNegativeButton(int dialog, Bundle b) {
					doOpen(false);
					return true;
				}

			};

			FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(), mActivity, cb);
			fdm.showShareTo3rdPartyAsOriginal();

		}
		else {
			Toast.makeText(getSherlockActivity(), R.string.common_error_http_msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs the Open command on the current file's path. A true result continues with doOpen(true),
	 * a false result shows the unsupported-file-type dialog.
	 */
	private void openAfterDownloadOriginal() {

		final Open open = new Open(getSherlockActivity());

		BooleanAsyncCallback openCallback = new BooleanAsyncCallback() {

			@Override
			public void onSuccess(Boolean commandResult) {
				if (commandResult) {
					doOpen(true);
				} else {
					FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(),
					                                                      mActivity,
					                                                      null);

					fdm.showUnsupportedFileTypeDialog();
				}

			}
		};
		PathHolder pathHolder = new PathHolder(mCurrentRemoteImage.getUri(), PathHolder.PathType.FILE);
		open.openAsync(pathHolder, openCallback);
	}

	/**
	 * Reloads the remote file first so that getCurrentLocalPath is current. It then asks the media
	 * scanner to index that file before opening or copying it.
	 */
	private void doOpen(boolean useOriginalPicture) {
		refreshCurrentRemoteImage();
		Uri imagePath = Uri.parse("file://" + mCurrentRemoteImage.getCurrentLocalPath());
		mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imagePath));
		if (mIsLocal) {
			Intent viewOnlineImageIntent = SmartDriveUtils.buildStartIntent(mCurrentRemoteImage.getUri());
			startActivity(viewOnlineImageIntent);
		} else {
			new CopyImageTask(mActivity, false, useOriginalPicture).execute(mCurrentRemoteImage);
		}
	}

	/**
	 * Only hands the file to the activity. The resulting status change arrives later through
	 * RECEIVER_OFFLINE_AVAILABLE_UPDATE.
	 */
	private void makeOfflineAvailable() {
		if (mCurrentRemoteImage != null) {
			detailFragmentListener.onMakeOfflineAvailable(mCurrentRemoteImage);
		}
	}

	/**
	 * Throws if the upload button is pressed before any local picture has loaded.
	 */
	private void uploadCurrentLocalImage() {
		if(mCurrentLocalImage == null) {
			throw new IllegalStateException("local image cannot be null");
		}
		detailFragmentListener.onUploadFile(mCurrentLocalImage.getAbsolutePath());
	}

	/**
	 * slide in a new image
	 *
	 * @param bitmap
	 *            new image, must not be null!
	 */
	private void slideInNewImage(Bitmap bitmap, SwipeAction animation) {
		if (bitmap == null) {
			throw new IllegalArgumentException("bitmap cannot be null");
		}

		// The counter is one-based. mCurrentPosition 2 in a list of 7 shows "3 / 7".
		if (mIsLocal) {
			mImageCount.setText(mCurrentPosition + 1 + " / " + mLocalImageThumbs.size());
			mImageName.setText(mCurrentLocalImage.getName());
		} else {
			mImageCount.setText(mCurrentPosition + 1 + " / " + mRemoteImages.size());
			mImageName.setText(mCurrentRemoteImage.getName());
			updateOfflineAvailableIcon();
		}

		// Without animation, the bitmap replaces the picture in whichever view is visible, and the
		// views stay as they are.
		if (animation == SwipeAction.NONE) {
			// set image without animation
			// already visible?
			if (mImageView.getVisibility() == View.GONE) {
				mImageView2.setImageBitmapReset(bitmap, true);
			}
			else {
				mImageView.setImageBitmapReset(bitmap, true);
			}
		} else {
			// set image with animation
			// already visible?
			if (mImageView.getVisibility() == View.GONE) {
				mImageView.setImageBitmapReset(bitmap, true);
				if (animation == SwipeAction.LEFT_TO_RIGHT) {
					// slide in left
					mImageView.startAnimation(mSlideInLeft);
					mImageView2.startAnimation(mSlideOutLeft);
				} else {
					// slide in right
					mImageView.startAnimation(mSlideInRight);
					mImageView2.startAnimation(mSlideOutRight);
				}
				mImageView2.setVisibility(View.GONE);
				mImageView.setVisibility(View.VISIBLE);
			} else {
				mImageView2.setImageBitmapReset(bitmap, true);
				if (animation == SwipeAction.LEFT_TO_RIGHT) {
					// slide in left
					mImageView.startAnimation(mSlideOutLeft);
					mImageView2.startAnimation(mSlideInLeft);
				} else {
					// slide in right
					mImageView.startAnimation(mSlideOutRight);
					mImageView2.startAnimation(mSlideInRight);
				}
				mImageView.setVisibility(View.GONE);
				mImageView2.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Mount-folder files get a disabled button. If any parent folder is offline-available, the
	 * file shows as available and the button's click listener is removed. setupListeners is the
	 * only place that sets it. Otherwise the icon shows available, in progress or not available.
	 */
	private void updateOfflineAvailableIcon() {
		boolean isInMountFolder = RemoteFileHelper.isInMountFolder(mCurrentRemoteImage.getUri());
		if (isInMountFolder) {
			mBtnOfflineAvailable.setEnabled(false);
		} else {
			mBtnOfflineAvailable.setEnabled(true);
		}

		final boolean anyParentIsOfflineAvailable = RemoteFileHelper.isAnyParentOffAvailable(mCurrentRemoteImage);

		if (anyParentIsOfflineAvailable) {
			mBtnOfflineAvailable.setImageResource(R.drawable.rating_important_light);
			mBtnOfflineAvailable.setOnClickListener(null);
		} else {
			if (mCurrentRemoteImage.isOfflineAvailable()) {
				mBtnOfflineAvailable.setImageResource(R.drawable.rating_important_light);
			} else if (mCurrentRemoteImage.isOfflineAvailableStarted()) {
				mBtnOfflineAvailable.setImageResource(R.drawable.navigation_refresh_light);
			} else {
				mBtnOfflineAvailable.setImageResource(R.drawable.rating_not_important_light);
			}
		}
	}

	// Handlers

	@Override
	public void onPictureTab() {
		// A tap toggles the bars only when the host activity's onImageClick returns true.
		if(onImageListener.onImageClick()) {
			if (mIsDescriptionShown) {
				fadeMenuOut();
			} else {
				fadeMenuIn();
			}
		}

	}

	/**
	 * Makes the bars visible and fades them in. When content is locked, nothing changes, including
	 * mIsDescriptionShown.
	 */
	private void fadeMenuIn() {
		if (!mContentLocked) {
			mBottomBar.setVisibility(View.VISIBLE);
			mTopBar.setVisibility(View.VISIBLE);
			mImageName.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);

			mImageName.startAnimation(mFadeIn);
			mLine.startAnimation(mFadeIn);
			mBottomBar.startAnimation(mFadeIn);
			mTopBar.startAnimation(mFadeIn);

			mIsDescriptionShown = !mIsDescriptionShown;
		}
	}

	/**
	 * Hides the bars with a fade-out. Like fadeMenuIn, it does nothing while content is locked.
	 */
	private void fadeMenuOut() {
		if (!mContentLocked) {
			mBottomBar.setVisibility(View.GONE);
			mTopBar.setVisibility(View.GONE);
			mImageName.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);

			mImageName.startAnimation(mFadeOut);
			mLine.startAnimation(mFadeOut);
			mBottomBar.startAnimation(mFadeOut);
			mTopBar.startAnimation(mFadeOut);

			mIsDescriptionShown = !mIsDescriptionShown;
		}
	}

	// swipe handlers
	@Override
	public void onLeftSwipe(boolean isAnimated) {
		// Steps to the next picture and wraps to the first. The start index is found with indexOf
		// on the current image, not with mCurrentPosition. With 4 pictures and the current one at
		// index 3, index 0 loads. A current image missing from the list gives -1 and so also index
		// 0.
		if (!mContentLocked) {
			if (mIsLocal) {
				// do not load anything if there is only one item, or none before the list loads
				if (mLocalImageThumbs.size() <= 1) {
					return;
				}

				int previousPosition = mLocalImageThumbs.indexOf(mCurrentLocalImage);
				if (previousPosition + 1 < mLocalImageThumbs.size()) {
					mCurrentPosition = previousPosition + 1;
				} else {
					mCurrentPosition = 0;
				}

				AsyncTask<File, Void, Bitmap> loadImageTask;
				if (isAnimated) {
					loadImageTask = new LoadingLocalImage(SwipeAction.LEFT_TO_RIGHT);
				} else {
					loadImageTask = new LoadingLocalImage(SwipeAction.NONE);
				}

				loadImageTask.execute(mLocalImageThumbs.get(mCurrentPosition));
			} else {
				// do not load anything if there is only one item
				if (mRemoteImages.size() == 1) {
					return;
				}

				int previousPosition = mRemoteImages.indexOf(mCurrentRemoteImage);
				if (previousPosition + 1 < mRemoteImages.size()) {
					mCurrentPosition = previousPosition + 1;
				} else {
					mCurrentPosition = 0;
				}

				AsyncTask<RemoteFile, Void, Bitmap> loadImageTask;
				if (isAnimated) {
					loadImageTask = new LoadingRemoteImage(SwipeAction.LEFT_TO_RIGHT);
				} else {
					loadImageTask = new LoadingRemoteImage(SwipeAction.NONE);
				}
				if ((mCurrentPosition > -1) && (mCurrentPosition < mRemoteImages.size())) {
					loadImageTask.execute(mRemoteImages.get(mCurrentPosition));
				}
				else {
					Toast.makeText(getSherlockActivity(), R.string.common_error_http_msg, Toast.LENGTH_LONG).show();
				}
			}

			// Only an animated swipe hides the bars. The next and previous buttons pass false, so
			// the bars stay visible.
			if (isAnimated && mIsDescriptionShown) {
				fadeMenuOut();
			}
		}
	}

	@Override
	public void onRightSwipe(boolean isAnimated) {
		if (!mContentLocked) {
			if (mIsLocal) {
				// do not load anything if there is only one item, or none before the list loads
				if (mLocalImageThumbs.size() <= 1) {
					return;
				}

				int previousPosition = mLocalImageThumbs.indexOf(mCurrentLocalImage);
				if (previousPosition - 1 >= 0) {
					mCurrentPosition = previousPosition - 1;
				} else {
					mCurrentPosition = mLocalImageThumbs.size() - 1;
				}

				AsyncTask<File, Void, Bitmap> loadImageTask;
				if (isAnimated) {
					loadImageTask = new LoadingLocalImage(SwipeAction.RIGHT_TO_LEFT);
				} else {
					loadImageTask = new LoadingLocalImage(SwipeAction.NONE);
				}

				loadImageTask.execute(mLocalImageThumbs.get(mCurrentPosition));
			} else {
				// do not load anything if there is only one item
				if (mRemoteImages.size() == 1) {
					return;
				}

				int previousPosition = mRemoteImages.indexOf(mCurrentRemoteImage);
				if (previousPosition - 1 >= 0) {
					mCurrentPosition = previousPosition - 1;
				} else {
					mCurrentPosition = mRemoteImages.size() - 1;
				}

				AsyncTask<RemoteFile, Void, Bitmap> loadImageTask;
				if (isAnimated) {
					loadImageTask = new LoadingRemoteImage(SwipeAction.RIGHT_TO_LEFT);
				} else {
					loadImageTask = new LoadingRemoteImage(SwipeAction.NONE);
				}
				if ((mCurrentPosition > -1) && (mCurrentPosition < mRemoteImages.size())) {
					loadImageTask.execute(mRemoteImages.get(mCurrentPosition));
				}
				else {
					Toast.makeText(getSherlockActivity(), R.string.common_error_http_msg, Toast.LENGTH_LONG).show();
				}
			}

			if (isAnimated && mIsDescriptionShown) {
				fadeMenuOut();
			}
		}
	}

	public boolean isContentLocked() {
		return mContentLocked;
	}

	/**
	 * Set this content as locked, because this folder is no more the focused folder.
	 * @param currentFolder Currently focused folder.
	 */
	public void setContentLockedIfFolderLeft(String currentFolder) {
		boolean contentLocked;
		if (mCurrentFolder != null && mCurrentFolder.equals(currentFolder)) {
			contentLocked = false;
		}
		else {
			contentLocked = true;
		}

		setContentLocked(contentLocked);
	}

	/**
	 * Before onCreateView, mTopBar is null, so only the flag is stored. Locking hides the bars and
	 * darkens both image views with a semi-transparent black color filter.
	 */
	public void setContentLocked(boolean contentLocked) {
		mContentLocked = contentLocked;
		if (contentLocked) {
			if (mTopBar != null) {
				mTopBar.setVisibility(View.GONE);
				mBottomBar.setVisibility(View.GONE);
				mImageName.setVisibility(View.GONE);
				mImageView.setColorFilter(0x50000000);
				mImageView2.setColorFilter(0x50000000);
			}
		} else {
			if (mTopBar != null) {
				mTopBar.setVisibility(View.VISIBLE);
				mBottomBar.setVisibility(View.VISIBLE);
				mImageName.setVisibility(View.VISIBLE);
				mImageView.setColorFilter(0x00000001);
				mImageView2.setColorFilter(0x00000001);
			}
		}
	}

	// animation enum
	private enum SwipeAction {
		LEFT_TO_RIGHT, RIGHT_TO_LEFT, NONE;
	}

	/*
	 * broadcast receiver for mark for offlineavailable
	 */
	private final BroadcastReceiver RECEIVER_OFFLINE_AVAILABLE_UPDATE = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String filename = intent.getStringExtra(EXTRA_OFF_AVAIL_UPDATED_FILENAME);
				if ((filename != null) && SmartDriveUtils.isRemoteFile(filename)) {
					String parentOfUpdated = SmartDriveUtils.getParent(filename);
					if ((mCurrentFolder != null) && mCurrentFolder.equals(parentOfUpdated)) {
						// do an update!
						RemoteFile tmp = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(filename);
						// no current remote image or we have another selected one
						if ((mCurrentRemoteImage == null) || (mCurrentRemoteImage.getId() != tmp.getId())) {
							// don't deal with this, when there is another image displayed!
							for (int i=0; i<mRemoteImages.size(); i++) {
								RemoteFile rf = mRemoteImages.get(i);
								if (rf.getId() == tmp.getId()) {
									// but update the remoteImages! Note: after the check above that are always different files
									if (i < mRemoteImages.size()) {
										mRemoteImages.remove(i);
										mRemoteImages.add(i, tmp);
									}
									break;
								}
							}
						}
						else {
							mCurrentRemoteImage = tmp;
							// finally update the status of the offav icon
							updateOfflineAvailableIcon();
						}
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_offlineAvailable:
			// mark as offlineAvailable
			makeOfflineAvailable();
			break;
		case R.id.btn_image_rotate_left:
			rotateImageLeft();
			break;
		case R.id.btn_image_rotate_right:
			rotateImageRight();
			break;
		case R.id.btn_image_grid:
			// show grid gallery
			showGridGallery();
			break;
		case R.id.btn_image_fullscreen:
			showFullScreen();
			break;
		case R.id.btn_image_prev:
			onRightSwipe(false);
			break;
		case R.id.btn_image_upload:
			uploadCurrentLocalImage();
			break;
		case R.id.btn_image_download:
			downloadCurrent();
			break;
		case R.id.btn_image_share:
			shareCurrent();
			break;
		case R.id.btn_image_next:
			onLeftSwipe(false);
			break;
		default:
			break;
		}
	}

	/** After a swipe either view can show the picture, as slideInNewImage sets them. */
	private ImageViewTouch shownImageView() {
		return mImageView.getVisibility() == View.GONE ? mImageView2 : mImageView;
	}

	/**
	 * The view's matrix is set only briefly. The bitmap itself is then rebuilt with the rotation,
	 * and the scale type is set back to MATRIX. Rotation applies to the view that shows.
	 */
	private void rotateImage(float angle) {
		final ImageViewTouch imageView = shownImageView();
		// nothing to turn while no picture shows
		if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
			return;
		}
		Matrix matrix = new Matrix();
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		matrix.postRotate(angle);
		matrix.postScale(1, 1);
		imageView.setImageMatrix(matrix);

		Drawable dr = imageView.getDrawable();
		Bitmap tempbitmap = ((BitmapDrawable) dr).getBitmap();
		Bitmap rotateImg = Bitmap.createBitmap(tempbitmap, 0, 0, tempbitmap.getWidth(), tempbitmap.getHeight(), matrix, true);

		imageView.setImageBitmap(rotateImg);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
	}

	private void rotateImageRight() {
		rotateImage(shownImageView().getAngle()+ 90);
	}

	private void rotateImageLeft() {
		rotateImage(shownImageView().getAngle()- 90);
	}

	/**
	 * Opens the gallery activity for the image the fragment was created with. A remote id is
	 * preferred over a local path, and it throws if neither was given.
	 */
	private void showFullScreen() {

		final Intent intent;
		if (rfId != null) {
			intent = SmartDriveUtils.buildRemoteGalleryIntent(mContext, rfId);
		}
		else if (localFilePath != null) {
			intent = SmartDriveUtils.buildLocalGalleryIntent(mContext, localFilePath);
		}
		else {
			throw new IllegalArgumentException("there is no image to load");
		}
		startActivity(intent);
	}

	/**
	 * Loads one local picture at full quality and hands it to slideInNewImage with the stored
	 * swipe action. If it fails, a toast is shown instead.
	 */
	private class LoadingLocalImage extends AsyncTask<File, Void, Bitmap> {

		private final SwipeAction action;

		public LoadingLocalImage(SwipeAction swipe) {
			this.action = swipe;
		}

		@Override
		protected Bitmap doInBackground(File... params) {
			Bitmap bitmap = null;

			if ((params != null) && (params.length > 0)) {
				// The current image is set on the background thread before decoding.
				// mCurrentPosition is looked up only on the first load, while it is still -1,
				// because callers set it before later loads.
				mCurrentLocalImage = params[0];
				if (mCurrentPosition == -1) {
					mCurrentPosition = mLocalImageThumbs.indexOf(mCurrentLocalImage);
				}
				bitmap = createBitmap(params[0]);
			}

			return bitmap;
		}

		private Bitmap createBitmap(File imageFile) {
			return ImageLoader.loadFromLocalFile(imageFile.getAbsolutePath());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				slideInNewImage(result, action);
			} else {
				Toast.makeText(mContext, R.string.toast_cant_open_image, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the list of files in the start file's folder whose names suggest an image, then loads
	 * the start file without animation. mCurrentFolder becomes the parent path, which
	 * setContentLockedIfFolderLeft later compares.
	 */
	private class LoadingLocalImageList extends AsyncTask<String, Void, File> {

		@Override
		protected File doInBackground(String... params) {
			File resultFile = null;

			if ((params != null) && (params.length > 0)) {
				resultFile = new File(params[0]);
				mCurrentLocalImage = resultFile;
				mCurrentFolder = mCurrentLocalImage.getParent();

				// build image list
				File[] files = mCurrentLocalImage.getParentFile().listFiles();
				for (File file : files) {
					if (file.isFile()) {
						String absolutePath = file.getAbsolutePath();
						boolean suggestsImageFile = SmartDriveUtils.isFilenameSuggestsImageFile(absolutePath);
						if (suggestsImageFile) {
							mLocalImageThumbs.add(file);
						}
					}
				}

				// String.compareTo is case-sensitive, so "B.jpg" sorts before "a.jpg".
				Collections.sort(mLocalImageThumbs, new Comparator<File>() {
					public int compare(File o1, File o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				resultFile = mCurrentLocalImage;
			}
			else {
				resultFile = null;
			}
			return resultFile;
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			if (result != null) {
				new LoadingLocalImage(SwipeAction.NONE).execute(result);
			}
		}
	}

	/**
	 * Gets a bitmap for one remote image. It tries the synced offline copy first, then a cached
	 * viewer thumbnail, and then a download into the thumbnail path.
	 */
	private class LoadingRemoteImage extends AsyncTask<RemoteFile, Void, Bitmap> {

		private final SwipeAction action;

		public LoadingRemoteImage(SwipeAction swipe) {
			this.action = swipe;
		}

		@Override
		protected Bitmap doInBackground(RemoteFile... params) {
			Bitmap bitmap = null;

			if ((params != null) && (params.length > 0)) {
				mCurrentRemoteImage = params[0];
				// Replaces the passed instance with one freshly read by URI, so the offline flags
				// and tokens below are current.
				mCurrentRemoteImage = RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(mCurrentRemoteImage.getUri());

				if (mCurrentPosition == -1) {
					mCurrentPosition = mRemoteImages.indexOf(mCurrentRemoteImage);
				}

				// first check for syched image
				if (mCurrentRemoteImage.isOfflineAvailable()) {
					// resolve the offline available path
					String path = RemoteFileHelper.getLocalPathForSynchedRemoteFile(mCurrentRemoteImage);
					File imageFile = new File(path);
					if (imageFile.exists()) {
						return createBitmap(imageFile);
					}
				}

				String thumbFilename = RemoteFileHelper.generateViewerThumbPath(mCurrentRemoteImage);
				File thumbFile = SmartDriveUtils.fileFromPath(thumbFilename);
				if (thumbFile.exists()) {
					bitmap = createBitmap(thumbFile);
				}
				else {
					// load it from my cloud?
					boolean imageDownloadSuccess = false;
					JsonAccessStrategy jsonMaster = new JsonAccessStrategy();
					String absoluteDestPath = thumbFile.getAbsolutePath();
					String viewerThumbnailUrl = mCurrentRemoteImage.getViewerThumbnailUrl();
					// maybe it is an offline image
					if (viewerThumbnailUrl == null) {
						try {
							imageDownloadSuccess = jsonMaster.download(mCurrentRemoteImage.getUri(), mCurrentRemoteImage.getDownloadToken(), absoluteDestPath, null);
							// this image is downloaded, so add to current adapter
							if (thumbFile.exists()) {
								imageDownloadSuccess = true;
								mRemoteImages.add(mCurrentRemoteImage);
							}
						} catch (SmartDriveException e) {
							imageDownloadSuccess = false;
						}
					}
					else {
						imageDownloadSuccess = jsonMaster.downloadThumb(viewerThumbnailUrl, absoluteDestPath, mCurrentRemoteImage.getLastModified());
					}

					if (imageDownloadSuccess && thumbFile.exists()) {
						bitmap = createBitmap(thumbFile);
					}
				}
			}

			return bitmap;
		}

		private Bitmap createBitmap(File imageFile) {
			// Decodes the image scaled against the current display size in pixels, which keeps
			// large pictures within screen bounds.
			int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
			return ImageLoader.loadFromUri(imageFile.getAbsolutePath(), screenWidth, screenHeight);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				slideInNewImage(result, action);
			} else {
				Toast.makeText(mContext, R.string.toast_cant_open_image, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reads the remote file for the given id from the content provider. For id 42, the query goes
	 * to URI_SINGLE_ENTRY with "42" appended. The result is then passed to LoadingRemoteImage.
	 */
	private class LoadingRemoteImageList extends AsyncTask<Long, Void, RemoteFile> {

		@Override
		protected RemoteFile doInBackground(Long... params) {
			Cursor cursor = null;
			RemoteFile resultFile = null;

			String id = String.valueOf(params[0]);
			Uri uri = Uri.withAppendedPath(RemoteFileContentProvider.URI_SINGLE_ENTRY, id);

			try {
				cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
				if ((cursor.getCount() > 0) && cursor.moveToNext()) {
					resultFile = new RemoteFile(cursor);
					// The folder list is built only while mRemoteImages is empty, so later loads
					// reuse it. mCurrentFolder is set only here. Only non-directory entries whose
					// names suggest an image and that have a viewer thumbnail URL are added.
					if (mRemoteImages.size() == 0) {
						mCurrentFolder = resultFile.getFolder();
						// load files only once
						String mountPathEncoded = SmartDriveUtils.encodeNoPercentReplacement(mCurrentFolder);
						Uri uriParentFile = Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER,
								mountPathEncoded);

						// build image list
						RemoteFile remoteFiles[] = RemoteFileHelper.loadFiles(uriParentFile);
						for (final RemoteFile rf : remoteFiles) {
							if ((!rf.isDirectory()) &&
							    SmartDriveUtils.isFilenameSuggestsImageFile(rf.getUri()) &&
							    (rf.getViewerThumbnailUrl() != null)) { // thumbnail scenario
								mRemoteImages.add(rf);
							}
						}
						sortRemoteFilesByName();
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return resultFile;
		}

		/**
		 * Case-sensitive name order, matching the order used for local lists.
		 */
		private void sortRemoteFilesByName() {
			Collections.sort(mRemoteImages, new Comparator<RemoteFile>() {
				public int compare(RemoteFile o1, RemoteFile o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
		}

		@Override
		protected void onPostExecute(RemoteFile result) {
			super.onPostExecute(result);
			if (result != null) {
				new LoadingRemoteImage(SwipeAction.NONE).execute(result);
			}
		}
	}


	/**
	 * Fades the bars out only while they are visible, so calling it repeatedly has no further
	 * effect.
	 */
	public void hideMenu() {
		if(mIsDescriptionShown) {
			fadeMenuOut();
		}
	}

	/**
	 * Takes effect only if called before onCreateView, since initUi reads the flag once.
	 */
	public void setFullscreenIconDisabled() {
		fullscreenIconDisabled = true;
	}
}
