/*
 * Main file-browser screen. It hosts one explorer fragment (remote or local) and, in dual-pane
 * layouts, a detail or image-zoom fragment beside it. Explorer callbacks, breadcrumb picks, key
 * presses and context-menu choices all lead into a few navigation and open methods, which act on
 * the explorer fragment found by tag. Three broadcast receivers registered in onCreate react to
 * folder creation, low free space and remote errors, and onDestroy unregisters them. Share intents
 * and gallery picks are turned into file paths and copied to a remote folder chosen in an explorer
 * dialog. In portrait, the explorer panel slides in and out by animating its left margin.
 */
package de.sydevia.smartdrive.activity;

import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.PropertyValuesHolder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.dialogs.ExplorerDialog;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.activity.dialogs.LowFreeSpaceDialog;
import de.sydevia.smartdrive.activity.utils.ActionBarUtil;
import de.sydevia.smartdrive.activity.utils.BreadcrumbUtil;
import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.DialogListener;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.Userinfo;
import de.sydevia.smartdrive.fragment.BaseExplorerFragment;
import de.sydevia.smartdrive.fragment.CommonDetailFragment;
import de.sydevia.smartdrive.fragment.ImageZoomFragment;
import de.sydevia.smartdrive.fragment.LocalExplorerFragment;
import de.sydevia.smartdrive.fragment.RemoteExplorerFragment;
import de.sydevia.smartdrive.gallery.utils.CopyFileTask;
import de.sydevia.smartdrive.task.asynctask.UpdateDefaultFoldersTask;
import de.sydevia.smartdrive.task.asynctask.UserinfoUtil;
import de.sydevia.smartdrive.task.command.Copy;
import de.sydevia.smartdrive.task.command.OfflineAvailable;
import de.sydevia.smartdrive.task.command.Open;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.NewAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.ui.iconcontextmenu.FileActionContextMenu;
import de.sydevia.smartdrive.utils.Migration;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveNotificationManager;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for explorer, breadcrumb, detail, image-zoom and context-menu callbacks, so
 * fragments drive this activity through these interfaces and never hold each other directly.
 */
public class SmartDrive extends SherlockFragmentActivity implements
		BaseExplorerFragment.OnListItemSelectionListener,
		BaseExplorerFragment.OnFolderChangeListener, ImageZoomFragment.ImageClickListener,
		BaseExplorerFragment.OnFragmentLoadedListener,
		BreadcrumbUtil.OnBreadcrumbSelectedListener,
		BaseExplorerFragment.ActionbarControlListener,
		CommonDetailFragment.DetailFragmentListener,
		FileActionContextMenu.FileActionContextItemSelectedListener {
	private static final String LOGTAG = SmartDrive.class.getSimpleName();
	/**
	 * Fragment tags used with findFragmentByTag. Each replace call reuses the same tag, so a
	 * lookup finds whichever explorer, detail or zoom fragment is currently committed.
	 */
	private static final String TAG_EXPLORER = "explorerFragment";
	private static final String TAG_DETAIL = "detailFragment";
	private static final String TAG_IMAGEZOOM = "imageZoom";

	/* Dialog-IDs */
	private static final int DIALOG_CACHE_LIMIT_REACHED = 151;
	/**
	 * Dialog ids are passed to showDialog and mapped to builders in onCreateDialog;
	 * onPrepareDialog fills the changelog content.
	 */
	private static final int DIALOG_CHANGELOG = 152;
	private static final int DIALOG_FEEDBACK = 153;

	/* Intent-Extras */
	public static final String NEW_FOLDER = "newfolder";
	/**
	 * The action/extra pair is read by handleUploadfileRequest on a new intent, and the two
	 * offline-available extras are read by resumeMakingOfflineAvailable from an activity result.
	 */
	public static final String EXTRA_UPLOADFILE_FILEPATH = "filePath";
	public static final String EXTRA_UPLOADFILE_ACTION = "uploadFile";
	public static final String EXTRA_OFF_AVAILABLE_CONTENT_DESTINATION = "offavailacontentdestination";
	public static final String EXTRA_OFF_AVAILABLE_CONTENT_PATH = "offavailacontentpath";

	// collapsed state
	private boolean isExplorerCollapsed = false;
	/**
	 * Set once the first global layout pass has run reconfigureFragmentLayout, and cleared in
	 * onConfigurationChanged so that the next layout pass after a rotation measures the panels
	 * again.
	 */
	private boolean isLayoutCalculated = false;

	private ActionBarUtil abu;
	private BreadcrumbUtil mBreadcrumbUtil;
	private FrameLayout frame_explorer_fragment;
	private FrameLayout frame_detail_fragment;
	/**
	 * Explorer panel width captured in reconfigureFragmentLayout; its negative is the left margin
	 * that hides the panel fully off screen.
	 */
	private int mExplorerViewMeasuredWidth;

	/**
	 * At most one of these two flags is true. The activateActionBar methods set them, and they
	 * decide whether loading or an empty selection may reset the bar to normal mode.
	 */
	private boolean mActionBarPasteModeActive = false;
	private boolean mActionBarForSelectionActive = false;
	private Menu mMenu = null;
	private ActionMode mActionModeSelection;
	/**
	 * Created lazily by the first open request and then reused for every later local or remote
	 * open.
	 */
	private Open open = null;

	// Members for Quota handling
	private String mMaxStorageQuota = "";
	/**
	 * Quota strings stay empty until the user-info request succeeds; onCreateOptionsMenu only sets
	 * the quota title when both are non-empty.
	 */
	private String mUsedStorageQuota = "";
	private String mStorageUsedPattern = "";

	private boolean startingUp;

	private RecursiveFileObserver rfo;

	/**
	 * Gate for the insufficient-storage dialog. RECEIVER_ERROR clears it when the dialog is shown
	 * and sets it again 30 seconds later, so repeated storage errors inside that window produce
	 * neither a dialog nor a toast.
	 */
	protected boolean showStorageFullWarning = true;

	/**
	 * Duration in milliseconds of the slide animation. The decelerate factor of 2.5 makes the
	 * panel move fast at first and slow to a stop.
	 */
	private static final long COLLAPSE_EXPAND_ANIM_DURATION = 400;
	private static final TimeInterpolator sCollapseInterpolator = new DecelerateInterpolator(
			2.5f);

	/**
	 * Listener that ignores every button and reload; it is passed to dialog managers whose choices
	 * need no reaction here.
	 */
	final DialogListener unusedCallback = new DialogListener() {
		@Override
		public boolean onDialogPositiveButton(int dialog, Bundle b) {
			return false;
		}

		@Override
		public boolean onDialogNegativeButton(int dialog, Bundle b) {
			return false;
		}

		@Override
		public void reloadFiles() {

		}
	};

	/**
	 * Multi-select action mode. Starting it switches the explorer list into selection mode with an
	 * empty selection. Finishing it, from the UI or from onImageClick or onActionConfirm, returns
	 * the list to single choice and clears mActionModeSelection.
	 */
	private final ActionMode.Callback mActionModeSelectionCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_selection_mode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The title starts with a count of 0. setActionBarTitle later rewrites the same
			// TextView inside this custom view, so the view must be set before any selection
			// update arrives.
			String title = String.format(getResources().getString(R.string.multiselect_selectall_title), 0);
			
			LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.actionmode_title, null);
			TextView textViewTitle = (TextView)layout.findViewById(R.id.actionmode_title);
			textViewTitle.setText(title);

			mode.setCustomView(layout);
			getExplorerFragment().setActionModeSelection(true);
			getExplorerFragment().clearSelectedFiles();
			getExplorerFragment().notifierAdapter();
			// Returning false tells the action mode that the menu was not changed by this call.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;

			switch (item.getItemId()) {
			case R.id.menu_actionmenu:
				getExplorerFragment().openContextMenu();
				handled = true;
				break;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resets the fragment state set up in onPrepareActionMode. Nulling the field lets
			// openActionMenu and onActionConfirm see that no selection mode is active.
			getExplorerFragment().setActionModeSelection(false);
			getExplorerFragment().setListChooseModeSingle();
			getExplorerFragment().resetSelectAll();
			getExplorerFragment().notifierAdapter();
			mActionModeSelection = null;
		}
	};

	/**
	 * This receiver makes the main list to highlight a just created folder so
	 * the user is notified that its creation was successful
	 */
	private final BroadcastReceiver RECEIVER_NEW_FOLDER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String name = intent.getStringExtra(NEW_FOLDER);
				BaseExplorerFragment f = getExplorerFragment();
				if (f != null) {
					f.focusItem(name);
				}
			}
		}
	};

	/**
	 * Only reacts to the "FreeSpaceWarning" action and then defers to the stored preference check,
	 * so a broadcast alone does not open the dialog.
	 */
	private final BroadcastReceiver RECEIVER_LOWFREESPACE = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null && action.equals("FreeSpaceWarning")) {
				checkFreeSpaceWarning();
			}
		}
	};

	/**
	 * Each receiver gets its own filter. Because this only runs when the user is logged in during
	 * onCreate, onDestroy must tolerate receivers that were never registered.
	 */
	private void initReceiver() {
		// TODO move into util method
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(NEW_FOLDER);
		registerReceiver(RECEIVER_NEW_FOLDER, iFilter);

		iFilter = new IntentFilter();
		iFilter.addAction("FreeSpaceWarning");
		registerReceiver(RECEIVER_LOWFREESPACE, iFilter);

		iFilter = new IntentFilter();
		iFilter.addAction("de.sydevia.smartdrive.remoteexception");
		registerReceiver(RECEIVER_ERROR, iFilter);
	}

	/**
	 * Dispatches remote command failures carried in the serializable "cmdType" and "errorType"
	 * extras. LS failures first notify the explorer. Credential and roaming errors show a dialog
	 * and stop. Any other error with a command type becomes a toast, the storage dialog or the
	 * offline dialog, depending on connectivity.
	 */
	private final BroadcastReceiver RECEIVER_ERROR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get values
			FileCommand.CommandType cmdType = (FileCommand.CommandType) intent
					.getSerializableExtra("cmdType");
			SmartDriveException.ErrorType error = (SmartDriveException.ErrorType) intent
					.getSerializableExtra("errorType");

			// handle ls command
			if (cmdType != null && cmdType.equals(FileCommand.CommandType.LS)) {
				BaseExplorerFragment f = getExplorerFragment();
				if (f != null) {
					f.handleListLoadingError();
				}
			}

			// The switch runs on the error extra for every broadcast, including ones that carry no
			// command type.
			switch (error) {
			case DATA_INCONSISTENT:
				BaseExplorerFragment f = getExplorerFragment();
				if (f != null) {
					f.reloadFiles();
				}
				break;
			case DATA_RELOAD:
				f = getExplorerFragment();
				if (f != null) {
					f.reloadFiles();
				}
				break;
			// Both dialog cases return early, so no toast is shown on top of the authentication or
			// roaming dialog.
			case BAD_CREDENTIALS:
				FragmentDialogManager dialogFragment = new FragmentDialogManager(
						getSupportFragmentManager(), SmartDrive.this, null);
				dialogFragment.showAuthenticationDialog();
				return;
			case ROAMING_NOT_ALLOWED:
				dialogFragment = new FragmentDialogManager(
						getSupportFragmentManager(), SmartDrive.this, null);
				dialogFragment.showRoamingDialog();
				return;
			default:
				break;
			}

			// Without a command type nothing is shown to the user beyond the reload or list-error
			// handling above.
			if (cmdType != null) {
				if (SmartDriveUtils.isNetworkConnectionAllowed()) {
					String s = SmartDriveNotificationManager.getErrorHeadline(cmdType) + "\n"
							+ SmartDriveNotificationManager.getErrorMessage(error);

					// For a reload request only the message is shown. For example, a failing copy
					// with HTTP_INSUFFICIENTSTORAGE would otherwise produce the copy headline, a
					// newline and the storage message.
					if (error == SmartDriveException.ErrorType.DATA_RELOAD) {
						s = SmartDriveNotificationManager.getErrorMessage(error);
					}

					// Insufficient storage never produces a toast. It shows the dialog when the
					// gate is open, and is dropped while the 30-second gate is closed.
					if (error == SmartDriveException.ErrorType.HTTP_INSUFFICIENTSTORAGE && showStorageFullWarning) {

						FragmentDialogManager fdm = new FragmentDialogManager(
								getSupportFragmentManager(),
								SmartDrive.this, unusedCallback);

						 showStorageFullWarning = false;

						fdm.showInsufficientRemoteStorageDialog();


						Runnable r = new Runnable() {
							@Override
							public void run() {
								showStorageFullWarning = true;
							}
						};

						// The Handler is bound to the main looper because the receiver runs on the
						// UI thread, so the reset runs on the same thread that reads the flag.
						Handler h = new Handler();
						h.postDelayed(r, 30000);
					} else if (error != SmartDriveException.ErrorType.HTTP_INSUFFICIENTSTORAGE) {
						Toast.makeText(SmartDrive.this, s, Toast.LENGTH_LONG).show();
					}
				} else {
					// When network use is not allowed, every command error collapses into one
					// offline dialog, which the user can suppress through the "offlineErrorDialog"
					// preference.
					boolean hideDialog = PreferenceUtils.getBoolean(
							"offlineErrorDialog", false);
					if (!hideDialog) {
						FragmentDialogManager fdm = new FragmentDialogManager(
								getSupportFragmentManager(),
								SmartDrive.this, unusedCallback);
						fdm.showOfflineErrorDialog();
					}
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Progress feature must be requested before any content view is set, which setContentView
		// below relies on.
		startingUp = true;

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);



		// selection mode
		PreferenceUtils.saveBoolean("selectionmode", true);

		// A user who is not logged in is sent to the login screen and this activity finishes, so
		// no layout, receivers or fragments are set up on that path.
		if (!SmartDriveUtils.isUserLoggedIn()) {
			startLoginPage();
		} else {
			// detect and handle intent actions
			handleSendIntent(getIntent());

			// The share intent is handled before the layout exists; it only opens a dialog, so it
			// does not need the explorer views.
			setContentView(R.layout.explorer_container);
			createCacheFoldersOrShowError();

			// Setup actionbar navigation mode
			abu = new ActionBarUtil(this);
			abu.activateActionBarNormal();

			// Set initial fragment
			replaceExplorerFragment(new RemoteExplorerFragment());

			// Register receiver for user interaction -> have to be initialized
			// before Fragments refresh!
			initReceiver();

			// shows changelog popup
			if (SmartDriveUtils.isChangelogShouldBeShown()) {
				showDialog(DIALOG_CHANGELOG);
			}

			// Show rate dialog convert online files to sync option
			showRateDialogIfNeeded();
			showCovertToSyncDialogIfNeeded();

			// Marks a sync as due and then starts the daemon service, so the service sees the
			// request on start.
			PreferenceUtils.setSyncNow();
			SmartDriveUtils.startSyncDaemonService();

			// Breadcrumbs and the frame references are set up last; reconfigureFragmentLayout and
			// the panel animation read the frames, and onFolderChanged uses the breadcrumb helper.
			mBreadcrumbUtil = new BreadcrumbUtil(this, getSupportActionBar());

			frame_explorer_fragment = (FrameLayout) findViewById(R.id.explorer_fragment);
			frame_detail_fragment = (FrameLayout) findViewById(R.id.explorer_detail_fragment);
		}
	}

	@Override
	protected void onRestart() {
		// Repeats the login check because the user may have logged out while the activity was
		// stopped, then refreshes default remote folders only when network use is allowed.
		super.onRestart();

		// Check if the user is not logged in
		if (!SmartDriveUtils.isUserLoggedIn()) {
			startLoginPage();
		} else {
			createCacheFoldersOrShowError();

			// Update default folders like SmartDrive/Images
			if (SmartDriveUtils.isNetworkConnectionAllowed()) {
				UpdateDefaultFoldersTask updateDefaultFolders = new UpdateDefaultFoldersTask();
				updateDefaultFolders.execute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideActionbarUserinfo();
		// Quota is hidden first and fetched again only when no explorer exists yet or the remote
		// explorer is shown in dual pane, which are the cases where onCreateOptionsMenu makes the
		// item visible.
		if (getExplorerFragment() == null
				|| ((getExplorerFragment() instanceof RemoteExplorerFragment) && SmartDriveUtils
						.isDualPane(this))) {
			updateUserinfoActionbar();
		}

		if (!SmartDriveUtils.hasStorage(false)) {
			getFragmentDialogManager().showNoSdCardError();
		}

		if (SmartDriveUtils.isCacheUsageTooMuch()) {
			showDialog(DIALOG_CACHE_LIMIT_REACHED);
		}

		final View layout = findViewById(R.id.explorer_container);

		// Layout sizes are only known after a layout pass, so panel widths are measured inside a
		// global layout callback instead of here. The listener stays registered, and the flag
		// limits the work to the first pass after each reset.
		final ViewTreeObserver vto = layout.getViewTreeObserver();

		// recalculate the fragment layout once the initial layout is done
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// This only needs to done once, afterwards
				// CONFIGURATION_CHANGED is called and properties are
				// set correctly
				if (!isLayoutCalculated) {
					reconfigureFragmentLayout();
					isLayoutCalculated = true;
				}
			}
		});

		// check if prelive dialog should be shown
		if (SmartDriveApplication.isPreLive()) {
			getFragmentDialogManager().showPreLiveDialog();
		}

		// Migrate data from older app versions
		if (PreferenceUtils.getLastAppVersionCode() < 47) {
			Migration migration = new Migration();
			migration.migrateToV50();
		}
		// The migration check must run before the stored version code is overwritten.
		// showCovertToSyncDialogIfNeeded runs earlier in onCreate, so it also still sees the
		// previous version code.
		PreferenceUtils.setLastAppVersionCode(SmartDriveUtils
				.getVersionCode(SmartDriveApplication.getContext()));
		SmartDriveUtils.overwriteTimerForDownSyncFast();
		SmartDriveUtils.overwriteTimerForUpSyncFast();
		SmartDriveUtils.startDownloadThread();
		SmartDriveUtils.startUploadThread();
	}

	@Override
	protected void onPause() {
		// Cancels the fast sync timers that onResume overwrites, so the fast timers only run while
		// this screen is in the foreground.
		SmartDriveUtils.cancelUpSyncTimerForFastSync();
		SmartDriveUtils.cancelDownSyncTimerForFastSync();
		// reset the operation-in-progress flag
		PreferenceUtils.saveBoolean("OPERATION_IN_PROGRESS", false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering throws when a receiver was never registered, as on the not-logged-in path
		// of onCreate, so each call is wrapped on its own to let the others still run.
		super.onDestroy();
		SmartDriveUtils.resetSessionOfflineDialog();
		try {
			unregisterReceiver(RECEIVER_ERROR);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(RECEIVER_LOWFREESPACE);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(RECEIVER_NEW_FOLDER);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// handle data which came from intent
		handleSendIntent(intent);
		// Clears "last_remote" before search results are handled, then search and upload requests
		// are checked in turn; each handler ignores intents that lack its extras.
		PreferenceUtils.saveString("last_remote", "");
		handleSearchResponse(intent);
		handleUploadfileRequest(intent);
	}

	private void handleUploadfileRequest(Intent i) {
		// Only intents whose action is the upload constant are forwarded, with the file path taken
		// from the path extra.
		if (i != null && i.getAction() != null
				&& i.getAction().equals(EXTRA_UPLOADFILE_ACTION)) {
			onUploadFile(i.getStringExtra(EXTRA_UPLOADFILE_FILEPATH));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new layout sizes are not known yet, so only the flag is reset; the global layout
		// listener redoes the measurement on the next pass.
		isLayoutCalculated = false;
	}

	// Collapsing the left panel
	private void collapseExplorerView() {
		// Animates the "ExplorerPanel" property, which the animator resolves to
		// getExplorerPanel/setExplorerPanel. With a measured width of 300, the left margin goes
		// from 0 to -300 over 400 ms. Renaming those accessors would break the animation.
		if (!isExplorerCollapsed) {
			PropertyValuesHolder[] holders = {
					PropertyValuesHolder.ofInt("ExplorerPanel", 0,
							-mExplorerViewMeasuredWidth)
			};
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,holders).setDuration(COLLAPSE_EXPAND_ANIM_DURATION);
			animator.setInterpolator((Interpolator) sCollapseInterpolator);
			animator.start();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			isExplorerCollapsed = true;
		}

	}

	/**
	 * Reverse of the collapse: the margin goes from minus the measured width back to 0. Home-as-up
	 * is turned off because the panel is visible again.
	 */
	private void expandExplorerView() {
		if (isExplorerCollapsed) {

			PropertyValuesHolder[] holders = {
					PropertyValuesHolder.ofInt("ExplorerPanel",
							-mExplorerViewMeasuredWidth, 0)
			};
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,holders).setDuration(COLLAPSE_EXPAND_ANIM_DURATION);
			animator.setInterpolator((Interpolator) sCollapseInterpolator);
			animator.start();
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			isExplorerCollapsed = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		try {
			// Exceptions from the superclass result handling are logged and swallowed so that the
			// result codes below are still processed.
			super.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception e) {
			Log.e(LOGTAG, "caught an exception in onActivityResult");
		}
		// Request code 100 is the one used by startGalleryIntent. Result codes 445 and 41 are
		// matched for any request code.
		if (resultCode == RESULT_OK && requestCode == 100) {
			importPictures(intent);
		} else if (resultCode == 445) {
			resumeMakingOfflineAvailable(intent);
		} else if (resultCode == 41) {
			// the user logged out in the settings
			finish();
		}
	}

	private void resumeMakingOfflineAvailable(Intent intent) {
		// Both extras must be present. The copy is started only when a connection exists, its type
		// is allowed, and the remote explorer is the current fragment.
		if (intent != null
				&& intent.hasExtra(EXTRA_OFF_AVAILABLE_CONTENT_DESTINATION)
				&& intent.hasExtra(EXTRA_OFF_AVAILABLE_CONTENT_PATH)) {

			// get the destination from the passed intent
			String dest = intent
					.getStringExtra(EXTRA_OFF_AVAILABLE_CONTENT_DESTINATION);
			String path = intent
					.getStringExtra(EXTRA_OFF_AVAILABLE_CONTENT_PATH);

			// The allowed types are a stored string checked with contains. For example, with the
			// default "WLAN" and a current type "WLAN" the match succeeds, while any type not
			// contained in the stored string opens the misfit dialog with the same path and
			// destination.
			String connectionType = PreferenceUtils.getString(
					"offAvailConnectionType", "WLAN");
			String currentConnectionType = SmartDriveUtils
					.getCurrentConnectionType(this);

			if (currentConnectionType == null) {
				Log.w(LOGTAG, "No internet connection found!");
			} else {
				if (connectionType.contains(currentConnectionType)) {

					BaseExplorerFragment ef = getExplorerFragment();
					if (ef instanceof RemoteExplorerFragment) {
						OfflineAvailable task = new OfflineAvailable(this);
						PathHolder sourceHolder = new PathHolder(path,
								PathHolder.PathType.UNKNOWN);
						PathHolder[] sourcesHolder = { sourceHolder };
						PathHolder destHolder = new PathHolder(dest,
								PathHolder.PathType.FOLDER);
						task.makeOfflineAvailableAsync(sourcesHolder,
								destHolder, null);
					}
				}
				// Current connection type is not allowed
				else {
					getFragmentDialogManager().showOfflineAvailableConnectionMisfit(
							path, dest);
				}
			}
		}
	}

	// TODO: merge with post activity result
	private void importPictures(Intent intent) {
		// get the real path of the image
		Uri uri = intent.getData();
		// The picked image URI is resolved to a file path, which may be a temp copy, before being
		// offered for copying like a shared file.
		String localFilePath = getRealPathFromURI(uri);

		String[] files = new String[] { localFilePath };

		// call explorer dialog for copy
		copyToWithDialog(files);
	}

	// TODO: combine with copy methods from Explorer
	private void copyToWithDialog(String[] localFilePath) {
		// Copies the paths into a final array so the anonymous callback can use them after this
		// method returns.
		final String[] sources = new String[localFilePath.length];
		for (int i = 0; i < localFilePath.length; i++) {
			sources[i] = localFilePath[i];
		}

		ExplorerDialog.ExplorerDialogCallback callback = new ExplorerDialog.ExplorerDialogCallback() {
			private String targetFolder = null;

			@Override
			public void onSelectionMade(Set<String> selectedItems) {
				// The explorer dialog must return exactly one target folder; the loop then picks
				// that single element from the set.
				if (selectedItems.size() != 1) {
					throw new IllegalArgumentException(
							"list must contain exactly one item");
				}

				for (String string : selectedItems) {
					targetFolder = string;
				}

				if (targetFolder == null) {
					throw new IllegalStateException(
							"target folder not set for copy!");
				}

				final PathHolder dest = new PathHolder(targetFolder,
						PathHolder.PathType.FOLDER);
				final PathHolder[] srcs = new PathHolder[sources.length];
				for (int i = 0; i < sources.length; i++) {
					srcs[i] = new PathHolder(sources[i],
							PathHolder.PathType.FILE);
				}
				// The same Copy instance and callback are reused for the retry, so a second
				// conflict raises the dialog again.
				final Copy copy = new Copy(SmartDrive.this);
				BooleanAsyncCallback callbackCopy = new BooleanAsyncCallback() {
					private BooleanAsyncCallback callbackThis = this;

					@Override
					public void onSuccess(Boolean result) {
						// When the copy reports a conflict, the user can confirm to repeat the
						// copy with the third argument true, or cancel. Without a conflict the
						// explorer reloads and clears its selection.
						if (returnInfo.conflict && SmartDrive.this != null) {
							AlertDialog.Builder bld = new AlertDialog.Builder(
									SmartDrive.this)
									.setTitle(
											R.string.operation_files_conflict)
									.setMessage(
											R.string.operation_files_conflict_copy);

							bld.setPositiveButton(
									R.string.common_button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											copy.copyAsync(srcs, dest, true,
													callbackThis);
										}
									});
							bld.setNegativeButton(
									R.string.common_button_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							AlertDialog conflictDialog = bld.create();
							conflictDialog.show();
						} else {
							BaseExplorerFragment ef = getExplorerFragment();
							if (ef != null) {

								ef.reloadFilesAndClearSelection();
							}
						}
					}
				};
				// The first attempt always passes false, so conflicts are reported back to the
				// user before the confirmed retry.
				copy.copyAsync(srcs, dest, false, callbackCopy);
			}

			@Override
			public void onInsufficientFreeSpace() {

				getFragmentDialogManager().showInsufficientRemoteStorageDialog();
			}
		};
		Set<String> tmpSelectedItems = new HashSet<String>();
		for (String string : localFilePath) {

			tmpSelectedItems.add(string);
		}

		// Total size of the source files is handed to the dialog, which reports insufficient space
		// through onInsufficientFreeSpace.
		long totalFreeSpaceRequired = SmartDriveUtils.getTotalFreeSpaceUsed(tmpSelectedItems);
		totalFreeSpaceRequired = SmartDriveUtils.getTotalFreeSpaceUsed(tmpSelectedItems);
		ExplorerDialog explorerDialog = new ExplorerDialog(this, callback);

		// Only remote folders can be chosen, starting from the remote root ".".
		explorerDialog.setLocalBrowsingEnabled(false);
		explorerDialog.setStartInFolder(".");

		explorerDialog.setTotalFreeSpaceRequired(totalFreeSpaceRequired);
		explorerDialog.setDialogTitleForFileAction();
		explorerDialog.createDialog().show();
	}

	private void handleSendIntent(Intent intent) {
		if (intent == null) {
			// A null intent is rejected outright; onCreate and onNewIntent both pass intents from
			// the system.
			throw new IllegalArgumentException("intent cannot be null");
		}

		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// A single shared stream that cannot be resolved, or that resolves inside the app data
		// directory, shows the import-error toast; other exceptions are only logged.
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras != null
					&& extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					String localFilePath = getRealPathFromURI(uri);

					if (localFilePath == null) {
						Toast.makeText(SmartDrive.this, R.string.import_error_cant_import_file, Toast.LENGTH_SHORT).show();
						return;
					}

					String[] files = new String[] { localFilePath };

					// call explorer dialog for copy
					copyToWithDialog(files);
				} catch (Exception e) {
					Log.e(LOGTAG, e.toString(), e);
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// Multiple streams are filtered: unresolvable entries are skipped, and the error toast
			// appears only when none of them resolve.
			handleSendIntentMultiple(intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		}
	}

	private void handleSendIntentMultiple(
			ArrayList<Parcelable> selectedItems) {
		try {
			ArrayList<String> files = new ArrayList<String>();
			for (Parcelable parcel : selectedItems) {
				Uri uri = (Uri) parcel;
				String localFilePath = getRealPathFromURI(uri);
				if (localFilePath != null) {
					files.add(localFilePath);
				}
			}

			if (files.size() > 0) {
				copyToWithDialog(files.toArray(new String[files.size()]));
			} else {
				Toast.makeText(SmartDrive.this, R.string.import_error_cant_import_file, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e(LOGTAG, e.toString(), e);
		}
	}

	private void replaceExplorerFragment(BaseExplorerFragment newFragment) {
		// Commit schedules the transaction; getExplorerFragment may still return the previous
		// fragment until it has run.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.explorer_fragment, newFragment, TAG_EXPLORER);
		ft.commit();
	}

	private void replaceDetailFragment(Fragment newFragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.explorer_detail_fragment, newFragment, TAG_DETAIL);
		ft.commit();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept in mMenu so that quota updates and hideActionbarUserinfo can change the
		// quota item after inflation.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		mMenu = menu;

		// The quota item is only shown for the remote explorer in dual pane. Until both quota
		// strings are known it keeps its inflated title.
		if (SmartDriveUtils.isDualPane(this)
				&& (getExplorerFragment() instanceof RemoteExplorerFragment)) {
			MenuItem item = mMenu.findItem(R.id.menu_quota);
			item.setVisible(true);
			if (!(mUsedStorageQuota.equals("") || mMaxStorageQuota.equals(""))) {
				item.setTitle(getQuotaString());
			}
		}

		return true;
	}

	/**
	 * Fills the localized pattern with used and maximum quota, in that order, for example "1 GB"
	 * and "5 GB" as the two arguments.
	 */
	private String getQuotaString() {
		return String.format(mStorageUsedPattern, mUsedStorageQuota,
				mMaxStorageQuota);
	}

	private void hideActionbarUserinfo() {
		// Safe to call before the menu exists, because then there is nothing to hide yet.
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.menu_quota);

			item.setVisible(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateUserinfoActionbar() {

		// Quota is only requested when network use is allowed. Failures leave the previous strings
		// and title in place.
		if (SmartDriveUtils.isNetworkConnectionAllowed()) {
			NewAsyncCallback<Userinfo> callback = new NewAsyncCallback<Userinfo>() {

				@Override
				public void onSuccess(Userinfo result) {

					// Sizes are formatted once here and stored so that a later onCreateOptionsMenu
					// can rebuild the title without another request.
					if (result != null) {
						mMaxStorageQuota = SmartDriveUtils
								.getInfoStringSize(result.getMaxStorageQuota());
						mUsedStorageQuota = SmartDriveUtils
								.getInfoStringSize(result.getUsedStorageQuota());
						mStorageUsedPattern = SmartDriveApplication
								.getContext().getString(
										R.string.settings_quota_usage_summary);

						if (mMenu != null) {

							MenuItem item = mMenu.findItem(R.id.menu_quota);
							item.setTitle(getQuotaString());

						}
					}
				}

				@Override
				public void onFailure() {

				}
			};

			UserinfoUtil uu = new UserinfoUtil();
			uu.startAsync(callback);
		}
	}

	public Menu getMenu() {
		return mMenu;
	}

	public String getBreadcrumbDisplayName() {
		return mBreadcrumbUtil.getBreadcrumbDisplayName();
	}

	/**
	 * Method called when Menu key pressed
	 */
	public void openActionMenu() {
		// While selection mode is active, the menu key and action menu act on the selection;
		// otherwise an icon menu is shown whose choices come back through onContextItemSelected.
		if (mActionModeSelection != null) {
			getExplorerFragment().openContextMenu();
		} else {
			final FileActionContextMenu iconContextMenu = getExplorerFragment()
					.createActionMenu();
			iconContextMenu.setOnIconContextItemSelectedListener(this);
			iconContextMenu.show();
		}
	}

	private void startGalleryIntent() {
		// Request code 100 routes the pick result to importPictures in onActivityResult.
		Intent mediaPicker = new Intent();
		// Ensure Intent picks only graphic files
		mediaPicker.setAction(Intent.ACTION_PICK);
		// TODO MediaStore is just valid for Image, so this has to be extended
		// for audio/video and in general
		mediaPicker.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		startActivityForResult(mediaPicker, 100);
	}

	/*
	 * current clean state: if paste mode active all selected items are
	 * deselected during cancellation
	 */
	public void cancelPasteMode() {
		// clear clipboard data
		SmartDriveApplication sda = SmartDriveUtils.getSmartDriveApplication(this);
		// Clipboard contents and selection are cleared before the bar leaves paste mode, so
		// nothing remains to paste.
		sda.getClipboard().clear();
		// deselect all selected items
		getExplorerFragment().deselectAllAdapterItems();
		activateActionBarNormalMode();
	}

	private void handleHomeIconClick() {
		// In portrait with the panel collapsed, home only brings the explorer back. In every other
		// case it navigates to the root of the current explorer.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isExplorerCollapsed) {
				expandExplorerView();

				// replace fragment workaround
				ImageZoomFragment izf = getImageZoomFragment();
				if (izf != null) {
					getImageZoomFragment().hideMenu();
				}
			} else {
				navigateToRoot();
			}
		} else {
			navigateToRoot();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while an explorer fragment exists and is not passed to the superclass;
		// search and menu keys are also consumed.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Goto one folder up
			result = navigateUp();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			openActionMenu();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private boolean navigateUp() {
		// TODO no navigateup, when selection is currently active

		boolean result;
		// Without an explorer fragment this reports the key as unhandled. Otherwise the image view
		// is locked against the folder being left before moving up.
		final BaseExplorerFragment f = getExplorerFragment();
		if (f == null) {
			result = false;
		} else {
			lockImageViewContent();
			f.navigateUp();

			result = true;
		}

		return result;
	}

	private boolean navigateTo(String path) {
		// A path of the other kind swaps the explorer fragment instead of navigating. For example,
		// a remote path while browsing locally creates a new RemoteExplorerFragment and does not
		// call navigateTo on it.
		boolean result = true;

		BaseExplorerFragment f = getExplorerFragment();
		if (f == null) {
			result = false;
		} else if (SmartDriveUtils.isRemoteFile(path)
				&& (f instanceof LocalExplorerFragment)) {
			replaceExplorerFragment(new RemoteExplorerFragment());
		} else if (!SmartDriveUtils.isRemoteFile(path)
				&& (f instanceof RemoteExplorerFragment)) {
			// The local target is stored under "last_local" before the local explorer replaces the
			// remote one.
			PreferenceUtils.saveString("last_local", path);
			replaceExplorerFragment(new LocalExplorerFragment());
		} else {
			lockImageViewContent();
			f.navigateTo(path);
		}

		return result;
	}

	private void navigateToRoot() {
		// The remote root is ".". For the local explorer the root is derived from the current
		// path, so different local roots stay separate.
		if (getExplorerFragment() instanceof RemoteExplorerFragment) {
			navigateTo(".");
		} else {
			String currentPath = getExplorerFragment().getCurrentPath();
			String localRoot = SmartDriveUtils.getLocalRoot(currentPath);
			this.navigateTo(localRoot);
		}
	}

	/**
	 * Lock the image content if user navigates left
	 * 
	 */
	private void lockImageViewContent() {
		ImageZoomFragment izf = getImageZoomFragment();
		BaseExplorerFragment ef = getExplorerFragment();

		if (izf != null && ef != null) {
			izf.setContentLockedIfFolderLeft(ef.getCurrentPath());
		}
	}

	/**
	 * This hook is called whenever the user invokes the search UI.
	 */
	@Override
	public boolean onSearchRequested() {
		// Passing a new Bundle with the current path instead of null for the
		// search arguments
		return onSearchRequested((String) null);
	}

	private boolean onSearchRequested(String query) {
		// The current explorer path goes to the search UI as "searchPath"; getCurrentPath expects
		// an explorer fragment to exist.
		Bundle b = new Bundle();
		b.putString("searchPath", getCurrentPath());

		this.startSearch(query, false, b, false);
		return true;
	}

	private void handleSearchResponse(Intent intent) {
		// Search results come back through onNewIntent. A remote or local URI navigates there, and
		// a too-short query reopens search with the old query filled in.
		if (intent != null && intent.getStringExtra("remoteUri") != null) {
			navigateTo(intent.getStringExtra("remoteUri"));
		} else if (intent != null && intent.getStringExtra("localUri") != null) {
			navigateTo(intent.getStringExtra("localUri"));
		} else if (intent != null
				&& intent.getBooleanExtra("searchQueryTooShort", false)) {
			onSearchRequested(intent.getStringExtra("searchQuery"));
		}
	}

	private void openLocalFile(final String path) {

		// A true result means the file was prepared and the explorer opens it; false means the
		// type cannot be opened.
		BooleanAsyncCallback openCallback = new BooleanAsyncCallback() {
			@Override
			public void onSuccess(Boolean result) {
				if (result) {
					getExplorerFragment().openPreparedFile(path);
				} else {
					getFragmentDialogManager().showErrorDialog(
							R.string.open_dialog_error_unsupported_file_type);
				}
			}
		};

		PathHolder pathHolder = new PathHolder(path, PathHolder.PathType.FILE);
		// Local opens create the shared Open with the application context, remote opens with this
		// activity; whichever runs first decides the context for later calls.
		if (open == null) {
			open = new Open(getApplicationContext());
		}

		open.openAsync(pathHolder, openCallback);

	}

	private void openRemoteFile(final RemoteFile rf) {
		// Files that are not offline-available ask for sync-on-open confirmation until it is
		// confirmed. Both dialog buttons still open the file.
		if (!PreferenceUtils.isSyncOnOpenConfirmed()
				&& !rf.isOfflineAvailable()) {

			final DialogListener cb = new DialogListener() {
				@Override
				public boolean onDialogPositiveButton(int dialog, Bundle b) {
					executeOpenRemoteFile(rf);
					return true;
				}

				@Override
				public boolean onDialogNegativeButton(int dialog, Bundle b) {
					executeOpenRemoteFile(rf);
					return true;
				}

				@Override
				public void reloadFiles() {

				}
			};

			FragmentDialogManager dialogFragment = new FragmentDialogManager(
					getSupportFragmentManager(), this, cb);
			dialogFragment.showSyncOnOpenDialog();
		} else {
			executeOpenRemoteFile(rf);
		}
	}

	private void executeOpenRemoteFile(final RemoteFile rf) {
		// A file that is not offline-available cannot be fetched without network, so the user only
		// gets a toast.
		if (!rf.isOfflineAvailable()
				&& !SmartDriveUtils.isNetworkConnectionAllowed()) {
			Toast.makeText(SmartDrive.this,
					R.string.toast_error_file_not_offline_available,
					Toast.LENGTH_SHORT).show();
		} else {
			BooleanAsyncCallback openCallback = new BooleanAsyncCallback() {
				@Override
				public void onSuccess(Boolean result) {
					// The list is reloaded before opening, so the explorer reflects state changed
					// by preparing the file.
					if (result) {
						BaseExplorerFragment explorerFragment = getExplorerFragment();
						if (explorerFragment != null) {
							explorerFragment.reloadFiles();
							explorerFragment.openPreparedFile(rf.getUri());
						}
					} else {
						getFragmentDialogManager()
								.showErrorDialog(
										R.string.open_dialog_error_unsupported_file_type);
					}
				}
			};

			PathHolder pathHolder = new PathHolder(rf.getUri(),
					PathHolder.PathType.FILE);
			if (open == null) {
				open = new Open(this);
			}

			open.openAsync(pathHolder, openCallback);
		}
	}

	private void executeShowRemoteImage(final RemoteFile rf) {
		// Sync-on-open first runs the open task for files outside the mount folder. The image is
		// then shown whatever that task returns.
		final boolean isInMountFolder = RemoteFileHelper.isInMountFolder(rf
				.getUri());

		if (PreferenceUtils.isSyncOnOpen()
				&& isInMountFolder == false) {
			BooleanAsyncCallback callback = new BooleanAsyncCallback() {
				@Override
				public void onSuccess(Boolean result) {
					openImageDirectly(rf);
				}
			};
			PathHolder pathHolder = new PathHolder(rf.getUri(),
					PathHolder.PathType.FILE);
			if (open == null) {
				open = new Open(this);
			}

			open.openAsync(pathHolder, callback);

		} else {
			openImageDirectly(rf);
		}
	}

	private void openImageDirectly(final RemoteFile rf) {
		// Dual pane shows the image in the detail pane by its database id; a single pane starts
		// the gallery activity for that id.
		if (SmartDriveUtils.isDualPane(this)) {

			// Show ImageZoom fragment
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ImageZoomFragment imageFragment = new ImageZoomFragment();
			Bundle data = new Bundle();
			data.putLong(ImageZoomFragment.EXTRA_REMOTEFILE_ID, rf.getId());
			imageFragment.setArguments(data);

			ft.replace(R.id.explorer_detail_fragment, imageFragment,
					TAG_IMAGEZOOM);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = SmartDriveUtils.buildRemoteGalleryIntent(
					getApplicationContext(), rf.getId());
			startActivity(intent);
		}
	}

	private void startLoginPage() {
		// Finishing removes this screen from the back stack, so back from the login screen does
		// not return here.
		Intent intent = new Intent(this, SmartDriveLogin.class);
		startActivity(intent);
		finish();
	}

	private void showRateDialogIfNeeded() {
		// Counts app starts unless the counter was set to -1. For example, a stored 10 is saved as
		// 11 and shows the feedback dialog, because 10 is a non-zero multiple of 10 and no
		// changelog is due.
		int openCount = PreferenceUtils.getInt("OPENCOUNT", 0);
		if (openCount != -1) {
			PreferenceUtils.saveInt("OPENCOUNT", openCount + 1);
			if (openCount != 0 && openCount % 10 == 0
					&& SmartDriveUtils.isChangelogShouldBeShown() == false) {

				showDialog(DIALOG_FEEDBACK);
			}
		}
	}

	private void showCovertToSyncDialogIfNeeded() {
		// Only runs for a previous version code of 46 or lower. The dialog appears at most once,
		// and only if some files are offline-available.
		boolean isAnyOffAvailableRemoteFiles = false;

		boolean isCovertToSyncShown = PreferenceUtils.getBoolean("covertInSyncDialogShown", false);

		if (PreferenceUtils.getLastAppVersionCode() <= 46) {
			long offAvailableCount = RemoteFileHelper.getTotalOfflineAvailabeCount();

			if (offAvailableCount > 0) {
				isAnyOffAvailableRemoteFiles = true;
			}

			if (!isCovertToSyncShown && isAnyOffAvailableRemoteFiles) {
				// set preference to true so this dialog required just one time
				PreferenceUtils.saveBoolean("covertInSyncDialogShown", true);
				getFragmentDialogManager().showConvertToSyncDialog();
			}

		}

	}

	private void checkFreeSpaceWarning() {
		// The low-space dialog only opens while the low-space flag is set and no storage strategy
		// has been chosen yet.
		boolean warning = PreferenceUtils.isLowFreeSpace();
		boolean alreadyChosen = PreferenceUtils.getBoolean(
				"storage_strategy_chosen", false);

		if (warning && !alreadyChosen) {
			Intent i = new Intent(this, LowFreeSpaceDialog.class);
			startActivity(i);
		}
	}

	private void createCacheFoldersOrShowError() {
		// Folder creation failure shows the no-SD-card error; the method is called on both create
		// and restart.
		if (!SmartDriveUtils.createCacheFolders()) {
			// TODO: No SD-Card dialog should be shown if Dialog "No SD-Card"
			// already shown
			getFragmentDialogManager().showNoSdCardError();
		}
	}

	private String getRealPathFromURI(Uri contentUri) {
		String result;
		// File URIs give the path directly, but paths inside this app's data directory are dropped
		// so they cannot be imported.
		if (contentUri.getScheme().contains("file")) {
			result = contentUri.getPath();
			if (result != null && isInAppDataDir(result)) {
				result = null;
			}

		} else {

			// Content URIs are queried for the media data column, which holds a file path, plus
			// the display name and title.
			String[] proj = { MediaStore.Images.Media.DATA,
					MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.TITLE };
			Cursor cursor = null;

			try {
				result = null;
				cursor = getContentResolver().query(contentUri, proj,
						null, null, null);
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				// The data path is used when present and outside the app data directory; otherwise
				// result stays null and the fallback below runs.
				if (column_index != -1) {
					cursor.moveToFirst();
					result = cursor.getString(column_index);
					if (result != null && isInAppDataDir(result)) {
						result = null;
					}
				}

				// Fallback copies the stream into a temp file named by the display name. For
				// example, a provider without a data column still yields a temp file path when the
				// stream opens.
				if (result == null) {
					cursor.moveToFirst();
					column_index = cursor
							.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					if (column_index != -1) {
						try {
							InputStream is = getContentResolver()
									.openInputStream(contentUri);
							result = getTempFile(
									is,
									cursor.getString(cursor
											.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
						} catch (FileNotFoundException e) {
							Log.e(LOGTAG, e.getMessage(), e);
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	private boolean isInAppDataDir(String path) {
		try {
			// Both paths are made canonical first, so "..", "." and symbolic links cannot hide a
			// path that lies inside the data directory.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			// The separator is appended so that a sibling such as dataDir plus "x" is not mistaken
			// for a child of dataDir.
			return canonical.equals(dataDir)
					|| canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage(), e);
			// When canonical paths cannot be resolved, the path is treated as inside the data
			// directory, so callers reject it.
			return true;
		}
	}

	private String getTempFile(InputStream is, String name) {
		String result = null;
		try {
			// keep only the last path segment so the name cannot leave the temp folder
			String safeName = name != null ? new File(name).getName() : null;
			// The file name is appended straight to the user-specific temp folder string; parent
			// folders are created before writing.
			File tmpFile = new File(SmartDriveUtils.getUserSpecificTempFolder()
					+ safeName);
			tmpFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(tmpFile);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns 0 or -1, then returns the absolute path;
			// any error leaves the result null.
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();

			result = tmpFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns null when no zoom fragment has been committed under its tag.
	 */
	private ImageZoomFragment getImageZoomFragment() {
		// If something went wrong Find the fragment;
		return getSupportFragmentManager() != null ? (ImageZoomFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_IMAGEZOOM) : null;
	}

	private BaseExplorerFragment getExplorerFragment() {
		// May return null, for example before the first explorer transaction has run or after the
		// login redirect.
		BaseExplorerFragment frag = (BaseExplorerFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_EXPLORER);
		return frag;
	}

	private Fragment getDetailFragment() {
		return getSupportFragmentManager().findFragmentByTag(TAG_DETAIL);
	}

	private FragmentDialogManager getFragmentDialogManager() {
		// Builds a fresh dialog manager on each call, wired to the listener that ignores all
		// callbacks.
		FragmentDialogManager dialogFragment = new FragmentDialogManager(
				getSupportFragmentManager(), this, unusedCallback);
		return dialogFragment;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog created;
		switch (id) {
		// Cache limit dialog: confirming clears the offline flags, resets stored offline states in
		// the background and deletes the user's cached files; the other button opens the settings
		// screen.
		case DIALOG_CACHE_LIMIT_REACHED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_cache_limit_title)
					.setMessage(R.string.dialog_cache_limit_msg)
					.setIcon(R.drawable.ic_error).setCancelable(false)
					.setPositiveButton(R.string.common_button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Flags are cleared synchronously first; the background task
									// then rewrites every remaining offline-available row in the
									// content provider.
									RemoteFileHelper
											.removeAllOfflineAvailableFlags(SmartDrive.this);
									RemoveOfflineAvailableTask task = new RemoveOfflineAvailableTask();
									task.execute();
									SmartDriveUtils.deleteCachedFilesForCurrentUser();
									dialog.cancel();
								}
							})

					.setNegativeButton(R.string.settings_cache_title,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Intent to cache preferences &
									// startactivity
									// for result
									dialog.cancel();
									Intent preferences = new Intent(
											SmartDrive.this,
											PreferencesActivity.class);
									// Settings are started with request code 42. onActivityResult
									// looks only at their result code.
									startActivityForResult(
											preferences,
											42);
								}
							});
			created = builder.create();
			break;
		case DIALOG_CHANGELOG:
			// Changelog body is a bare layout here; onPrepareDialog loads the HTML into its
			// WebView each time the dialog is shown.
			builder = new AlertDialog.Builder(this);
			View dialogChangelogView = LayoutInflater.from(this).inflate(
					R.layout.dialog_changelog, null);
			builder.setView(dialogChangelogView);
			builder.setTitle(getResources().getString(
					R.string.changelos_dialog_title));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.common_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			created = builder.create();
			break;
		case DIALOG_FEEDBACK:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(
					R.string.feedback_dialog_title));
			builder.setMessage(getResources().getString(
					R.string.feedback_dialog_msg));
			builder.setPositiveButton(R.string.feedback_dialog_button_rate,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Open the play store to leave a rating
							Intent goToMarket = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=de.sydevia.smartdrive"));
							// New-task and single-top flags let the rating view open from the
							// dialog without stacking duplicate instances.
							goToMarket
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(goToMarket);
							dialog.cancel();
						}
					});

			builder.setNeutralButton(R.string.feedback_dialog_button_later,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.setNegativeButton(
					R.string.feedback_dialog_button_alreadyRated,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Setting the counter to -1 stops showRateDialogIfNeeded from counting
							// or showing this dialog again.
							PreferenceUtils.saveInt("OPENCOUNT", -1);
							dialog.cancel();
						}
					});
			created = builder.create();
			break;
		default:
			created = super.onCreateDialog(id);
			break;
		}
		return created;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CHANGELOG:
			WebView content = (WebView) dialog.findViewById(R.id.changelog_view);
			content.setBackgroundColor(Color.WHITE);
			// Wraps the localized HTML body with black text on the white background set above, and
			// loads it as UTF-8 text with no base URL.
			StringBuffer data = new StringBuffer(
					"<HTML><BODY text=\"#000000\">");
			data.append(getResources().getString(
					R.string.changelog_dialog_html_body));
			data.append("</BODY></HTML>");

			content.loadDataWithBaseURL(null, data.toString(), "text/html",
					"UTF-8", null);
			break;
		default:
			break;
		}
	}

	public void showSettingsMain() {
		Intent preferences = new Intent(this, PreferencesActivity.class);
		// Settings run with request code 42; onActivityResult only reacts to their result code,
		// such as 41 for logout.
		startActivityForResult(preferences,
				42);
	}

	private String getCurrentPath() {
		BaseExplorerFragment f = getExplorerFragment();

		// Assumes an explorer fragment exists; callers reach it from search and context-menu paths
		// where one is shown.
		String result = f.getCurrentPath();

		return result;
	}

	public int getExplorerPanel() {
		// Read by the animator as the "ExplorerPanel" property; the explorer frame must have
		// LinearLayout params for the cast.
		return ((LinearLayout.LayoutParams) frame_explorer_fragment.getLayoutParams())
				.leftMargin;
	}

	public void setExplorerPanel(int newLeftMargin) {
		// Writes the animated margin back through setLayoutParams so the layout updates on each
		// animation frame.
		LinearLayout.LayoutParams explorerParams = (LinearLayout.LayoutParams) frame_explorer_fragment
				.getLayoutParams();

		explorerParams.leftMargin = newLeftMargin;
		frame_explorer_fragment.setLayoutParams(explorerParams);

	}

	/**
	 * Show/Hide the explorer panel and adjusts the layout of explorer/detail
	 * panel on orientation changes
	 */
	private void reconfigureFragmentLayout() {
		final boolean isPortrait;

		// Width is read after a layout pass, so it is the real pixel width and not the value from
		// the layout resource.
		mExplorerViewMeasuredWidth = frame_explorer_fragment.getWidth();

		LinearLayout.LayoutParams paramExplorer = (LinearLayout.LayoutParams) frame_explorer_fragment
				.getLayoutParams();
		LinearLayout.LayoutParams paramDetail = null;
		if (frame_detail_fragment != null) {
			paramDetail = (LinearLayout.LayoutParams) frame_detail_fragment
					.getLayoutParams();
		}

		// Portrait gives both panels fixed pixel widths. For example, an explorer of 300 and a
		// detail of 500 becomes 300 and 800, so with the explorer hidden at margin -300 the detail
		// fills the screen.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		if (isPortrait) {
			paramExplorer.weight = 0;
			paramExplorer.width = mExplorerViewMeasuredWidth;
			if (SmartDriveUtils.isDualPane(this)) {
				paramExplorer.leftMargin = -mExplorerViewMeasuredWidth;
				isExplorerCollapsed = true;
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			if (paramDetail != null && frame_detail_fragment != null) {
				final int detailPanelWidth = frame_detail_fragment.getWidth();
				paramDetail.weight = 0;
				paramDetail.width = mExplorerViewMeasuredWidth
						+ detailPanelWidth;
			}

		} else {
			// Landscape switches back to weights with zero widths, so the explorer takes 2/7 and
			// the detail 5/7 of the row, and the margin is reset to 0.
			paramExplorer.leftMargin = 0;
			paramExplorer.weight = 2;
			paramExplorer.width = 0;
			if (paramDetail != null && frame_detail_fragment != null) {
				paramDetail.weight = 5;
				paramDetail.width = 0;
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}

		// set new layout params
		frame_explorer_fragment.setLayoutParams(paramExplorer);
		if (frame_detail_fragment != null) {
			frame_detail_fragment.setLayoutParams(paramDetail);
		}

		// only collapse/expand if fragment is available
		if (isPortrait && SmartDriveUtils.isDualPane(this)) {
			// In portrait dual pane the explorer expands after 500 ms when neither detail nor zoom
			// fragment exists, and collapses after 500 ms when one does.
			if (getDetailFragment() == null && getImageZoomFragment() == null) {
				if (getDetailFragment() == null && getImageZoomFragment() == null) {
					// collapse expand for detail fragment has to be delayed
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							expandExplorerView();
						}
					}, 500);
				}

			} else {
				// collapse expand for detail fragment has to be delayed
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						collapseExplorerView();
					}
				}, 500);
			}
		}
	}

	@Override
	public boolean onImageClick() {
		boolean result = true;

		// In portrait with the panel visible, tapping the image ends selection mode, collapses the
		// explorer and returns false; in every other case it returns true.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& !isExplorerCollapsed) {
			if (mActionModeSelection != null) {
				// if selection is active finish the action mode
				mActionModeSelection.finish();
			}

			collapseExplorerView();

			result = false;
		}

		return result;
	}

	/**
	 * Selecting a remote item only locks the zoomed image against the folder being left.
	 */
	@Override
	public void onRemoteItemSelected(RemoteFile rf) {
		lockImageViewContent();
	}

	@Override
	public void onShowImage(String path) {
		// Local images use the zoom fragment with a file path in dual pane, and the local gallery
		// activity otherwise.
		if (SmartDriveUtils.isDualPane(this)) {
			// Show ImageZoom fragment
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ImageZoomFragment imageFragment = new ImageZoomFragment();
			Bundle data = new Bundle();
			data.putString(ImageZoomFragment.EXTRA_LOCAL_FILE_PATH, path);
			imageFragment.setArguments(data);

			ft.replace(R.id.explorer_detail_fragment, imageFragment,
					TAG_IMAGEZOOM);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Intent intent = SmartDriveUtils.buildLocalGalleryIntent(this, path);
			startActivity(intent);
		}
	}

	@Override
	public void onShowImage(final RemoteFile rf) {
		if (!PreferenceUtils.isSyncOnOpenConfirmed()
				&& !rf.isOfflineAvailable()) {
			// The confirmation flag is saved before the dialog appears, so later images skip the
			// dialog whichever button is pressed.
			PreferenceUtils.saveBoolean(
					"syncFilesOnOpenConfirmed",
					true);
			final DialogListener cb = new DialogListener() {
				@Override
				public boolean onDialogPositiveButton(int dialog, Bundle b) {
					executeShowRemoteImage(rf);
					return true;
				}

				@Override
				public boolean onDialogNegativeButton(int dialog, Bundle b) {
					executeShowRemoteImage(rf);
					return true;
				}

				@Override
				public void reloadFiles() {
				}
			};
			FragmentDialogManager dialogFragment = new FragmentDialogManager(
					getSupportFragmentManager(), this, cb);
			dialogFragment.showSyncOnOpenDialog();
		} else {
			executeShowRemoteImage(rf);
		}
	}

	@Override
	public void onShowLocalFile(String path) {
		if (SmartDriveUtils.isDualPane(this)) {
			// In dual pane, file details are placed in the detail pane and the file is opened as
			// well; a single pane only opens it.
			CommonDetailFragment detailFrag = new CommonDetailFragment();
			Bundle data = new Bundle();
			data.putString(CommonDetailFragment.EXTRA_LOCALFILE_PATH, path);
			detailFrag.setArguments(data);

			replaceDetailFragment(detailFrag);
			openLocalFile(path);
		} else {
			openLocalFile(path);
		}
	}

	@Override
	public void onShowRemoteFile(RemoteFile rf) {
		if (SmartDriveUtils.isDualPane(this)) {
			CommonDetailFragment detailFrag = new CommonDetailFragment();
			Bundle data = new Bundle();
			data.putString(CommonDetailFragment.EXTRA_REMOTEFILE_URI,
					rf.getUri());
			detailFrag.setArguments(data);

			replaceDetailFragment(detailFrag);
			openRemoteFile(rf);
		} else {
			openRemoteFile(rf);
		}
	}

	@Override
	public void onFolderChanged(String newPath) {
		// A null path is rejected. Notifications whose path differs from the explorer's current
		// path are ignored, so the breadcrumb and menu only follow the folder actually shown.
		if (newPath == null) {
			throw new IllegalArgumentException("newPath cannot be null");
		}

		BaseExplorerFragment explorerFragment = getExplorerFragment();

		if (explorerFragment != null
				&& newPath.equals(explorerFragment.getCurrentPath())) {
			lockImageViewContent();
			mBreadcrumbUtil.refreshBreadcrumb(newPath);

			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onLoadingFolderStopped() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onLoadingFolderStarted() {
		// Loading resets the bar to normal mode unless paste mode is active, so a pending paste
		// survives folder changes.
		if (!mActionBarPasteModeActive) {
			activateActionBarNormalMode();
		}
		setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onFragmentLoaded() {
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBreadcrumbSelected(String path) {
		navigateTo(path);
	}

	// BEGIN if ActionbarControlListener is implemented
	@Override
	public void activateActionBarForSelection() {
		// Entering selection mode cancels paste mode; supportInvalidateOptionsMenu rebuilds the
		// menu for the new mode.
		mActionBarForSelectionActive = true;
		mActionBarPasteModeActive = false;

		abu.activateActionBarForSelection();
		// synchronize the menu with action bar
		supportInvalidateOptionsMenu();
	}

	@Override
	public void activateActionBarPasteMode() {
		// Paste mode only sets the flags and refreshes the menu; the ActionBarUtil state is left
		// unchanged.
		mActionBarPasteModeActive = true;
		mActionBarForSelectionActive = false;

		supportInvalidateOptionsMenu();
	}

	@Override
	public void activateActionBarNormalMode() {
		// Clears both mode flags before resetting the bar, so later calls do not treat paste mode
		// as active.
		mActionBarPasteModeActive = false;
		mActionBarForSelectionActive = false;

		abu.activateActionBarNormal();

		// synchronize the menu with action bar
		supportInvalidateOptionsMenu();
	}

	// END if ActionbarControlListener is implemented

	@Override
	public void onOpenFile(RemoteFile rf) {
		openRemoteFile(rf);
	}

	@Override
	public void onOpenFile(String path) {
		openLocalFile(path);
	}

	@Override
	public void onUploadFile(String filename) {
		BaseExplorerFragment explorerFragment = getExplorerFragment();

		// Adds the path to the list returned by getSelectedItems and runs the explorer's copy
		// action on it.
		explorerFragment.getSelectedItems().add(filename);
		explorerFragment.onCopy();

		// TODO: define comma separated string and split the filenames
	}

	@Override
	public void onMakeOfflineAvailable(RemoteFile rf) {
		if (rf == null) {
			throw new IllegalArgumentException("remotefile cannot be null");
		}

		getExplorerFragment().handleOfflineAvailableClick(rf);
	}

	@Override
	public void onShareFile(RemoteFile rf) {
		// Sharing copies the remote file through CopyFileTask, with true passed as its second
		// constructor argument.
		CopyFileTask cft = new CopyFileTask(SmartDrive.this, true);
		cft.execute(rf);
	}

	@Override
	public void updateActionBarSelectionData(int checkedItemCount) {
		BaseExplorerFragment f = getExplorerFragment();

		if (f != null && abu != null) {

			// An empty selection returns to normal mode unless a paste is pending. Any other count
			// enters selection mode and shows the count against the fragment's total items.
			if (checkedItemCount == 0) {
				if (!mActionBarPasteModeActive) {
					activateActionBarNormalMode();
				}
			} else {
				// check and set actionbar
				activateActionBarForSelection();

				abu.updateActionBarForSelection(checkedItemCount,
						f.getTotalItemCount());
			}

		} else {
			// ERROR WARNING ERROR WARNING, funny state but we can continue
			Log.e(LOGTAG, "ERROR: funny state, but we can contine");
		}
	}

	@Override
	public void setActionBarTitle(int count) {
		String elementsSelected = getResources().getQuantityString(R.plurals.multiselect_elements, count, count);

		// Requires an active action mode whose custom view holds the title TextView set in
		// onPrepareActionMode.
		TextView textViewTitle = (TextView)mActionModeSelection.getCustomView().findViewById(R.id.actionmode_title);
		textViewTitle.setText(elementsSelected);
	}
	
	
	@Override
	public void onActionConfirm() {
		// Finishing the action mode triggers onDestroyActionMode, which resets the list's
		// selection state.
		if (mActionModeSelection != null) {
			mActionModeSelection.finish();
		}
	}

	@Override
	public void onContextItemSelected(android.view.MenuItem item, Object info) {
		BaseExplorerFragment explorerFragment = getExplorerFragment();
		if (explorerFragment != null) {
			switch (item.getItemId()) {
			case R.id.menu_new_folder:
				// Folder creation is refused where the current path is a read-only backup folder.
				if (SmartDriveUtils.isBackupFolderReadOnly(getCurrentPath())) {
					Toast.makeText(SmartDrive.this,
							R.string.toast_error_cant_create_folder_msg,
							Toast.LENGTH_SHORT).show();
				} else {
					explorerFragment.onCreateFolder();
				}
				break;
			case R.id.menu_import:
				if (SmartDriveUtils.isNetworkConnectionAllowed()) {
					startGalleryIntent();
				} else {

					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_offline_msg),
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.menu_upload:
				// navigate explorer to root folder
				navigateTo(SmartDriveConstants.SDCARD_ROOT);

				// Upload first moves the explorer to the SD card root, then shows the upload
				// dialog with the explorer fragment as listener.
				FragmentDialogManager dialog = new FragmentDialogManager(
						getSupportFragmentManager(), this, explorerFragment);
				dialog.showUploadDialog();
				break;
			case R.id.menu_share:
				getExplorerFragment().shareSelection();
				break;
			case R.id.menu_multiselect:
				// Selection mode only starts while the explorer panel is visible.
				if (!isExplorerCollapsed) {
					mActionModeSelection = startActionMode(mActionModeSelectionCallback);
				}
				break;
			case R.id.menu_search:
				onSearchRequested();
				break;
			case R.id.menu_sort_order:
				FragmentDialogManager dialogFragment = new FragmentDialogManager(
						getSupportFragmentManager(), this, explorerFragment);
				dialogFragment.showSortDialog();
				break;
			case R.id.menu_preferences:
				showSettingsMain();
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		BaseExplorerFragment explorerFragment = getExplorerFragment();
		if (explorerFragment != null) {
			switch (item.getItemId()) {
			// Home and action-menu items are handled only while an explorer fragment exists; other
			// items return false.
			case android.R.id.home:
				handleHomeIconClick();
				result = true;
				break;
			case R.id.menu_actionmenu:
				openActionMenu();
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Resets the stored offline state of every remote file row that is not already
	 * NOT_OFFLINE_AVAILABLE, off the UI thread.
	 */
	private class RemoveOfflineAvailableTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			List<RemoteFile> update = new ArrayList<RemoteFile>();

			Cursor cursor = null;
			try {
				// Rows are loaded and changed in memory first, and the cursor is closed before any
				// update runs.
				cursor = SmartDrive
						.this
						.getContentResolver()
						.query(RemoteFileContentProvider.URI_ENTRIES,
								RemoteFileContentProvider.ALL_COLUMNS,
								"offavailable"
										+ "!="
										+ OfflineAvailableState.NOT_OFFLINE_AVAILABLE
												.getType(), null, null);

				while (cursor.moveToNext()) {
					RemoteFile rf = new RemoteFile(cursor);
					rf.setOfflineAvailable(OfflineAvailableState.NOT_OFFLINE_AVAILABLE
							.getType());
					update.add(rf);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Each row is written back by id; for example id 17 updates the single-entry URI with
			// "17" appended.
			for (RemoteFile updateFile : update) {
				ContentValues value = updateFile.asContentValues();

				SmartDrive
						.this
						.getContentResolver()
						.update(Uri.withAppendedPath(
								RemoteFileContentProvider.URI_SINGLE_ENTRY, ""
										+ updateFile.getId()), value, null,
								null);
			}
			return null;
		}

	}
}
