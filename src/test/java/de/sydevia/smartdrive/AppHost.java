package de.sydevia.smartdrive;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.compat.Compatibility;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.data.json.LoginServiceConfig;
import de.sydevia.smartdrive.service.thread.AbstractServiceThread;
import de.sydevia.smartdrive.service.thread.BackupThread;
import de.sydevia.smartdrive.service.thread.DownSyncThread;
import de.sydevia.smartdrive.service.thread.DownloadThread;
import de.sydevia.smartdrive.service.thread.ImportThread;
import de.sydevia.smartdrive.service.thread.OfflineAvailableThread;
import de.sydevia.smartdrive.service.thread.UpSyncThread;
import de.sydevia.smartdrive.service.thread.UploadThread;
import de.sydevia.smartdrive.task.asynctask.LoginTask;
import de.sydevia.smartdrive.utils.LoginUtil;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import stub.StubServer;

/**
 * The host's part for tests and the start: the stub server, a logged-in user, and activities run
 * as Android runs them (an activity that finishes in onCreate is not resumed; one that starts
 * another hands over to it).
 */
public final class AppHost
{
	public static final String USER = "test@example.de";
	public static final String PASSWORD = "secret";

	/**
	 * One controller per service class, keyed by class name, as Android keeps one instance per
	 * service. Cleared when a new application appears.
	 */
	private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<String, ServiceController<? extends Service>>();

	/**
	 * The application that SERVICES and the running threads belong to. Another one means a new
	 * test has begun.
	 */
	private static Object sServicesOf;
	/**
	 * Not cleared between tests. start checks each activity's application instead.
	 */
	private static final Map<String, ActivityController<? extends Activity>> ACTIVITIES = new LinkedHashMap<String, ActivityController<? extends Activity>>();

	private AppHost()
	{
	}

	public static StubServer server() throws Exception
	{
		Map<String, String> users = new LinkedHashMap<String, String>();
		users.put(USER, PASSWORD);
		return StubServer.start(new File(System.getProperty("stub.data")), users);
	}

	/** The user's folder on the stub server. */
	public static File remoteHome() throws Exception
	{
		return new File(server().getRoot(), server().getUserId(USER));
	}

	/** Logs the test user in through the app's own login code, as LoginTask does. */
	public static void logIn() throws Exception
	{
		// What the test before left running ends before this login is stored. The session state is
		// set before the login is saved and the default folders are updated.
		endEarlierTest();
		server();
		LoginServiceConfig config = LoginUtil.fetchLoginServiceConfig(USER, PASSWORD);
		LoginTask.SmartCredentials credentials = new LoginTask.SmartCredentials(USER, PASSWORD);
		JsonAccessStrategy.setSessionState(LoginUtil.login(config, credentials));
		PreferenceUtils.storeLogin(config, credentials);
		new JsonAccessStrategy().updateDefaultFolders();
		PreferenceUtils.saveBoolean("firststart", false);
	}

	/**
	 * The device's part: a battery that reports its level, Wi-Fi, an SD card with free space, and a viewer
	 * app that opens files.
	 */
	private static void device()
	{
		// Sticky, so a receiver registered later still gets it: level 80 of scale 100, 80 percent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Android tells preference listeners of clear() with a null key only when an app targets API 30
		// or later; this app targets 22 (change 119147584, which Robolectric leaves on for all)
		try {
			Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(119147584L)));
		} catch (IllegalStateException alreadySet) {
			// set by an earlier test of this JVM
		}
		// a Wi-Fi connection
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// a mounted SD card of 8 GB with 4 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Blocks total, free and available. At Robolectric's 4096-byte block, 2000000 blocks make
		// about 8.2 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
		// A made-up viewer that takes ACTION_VIEW for file URIs of any type, so opening a file
		// resolves to an activity.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		pm.addIntentFilterForActivity(viewer, filter);
	}

	/** Runs the activity of the intent, and each one it starts, and gives back the last. */
	public static Activity launch(Intent intent) throws Exception
	{
		endEarlierTest();
		device();
		Activity shown = null;
		// Stops at the first intent without a component, such as an implicit view intent, or when
		// none is left. getNextStartedActivity removes the intent it returns.
		while (intent != null && intent.getComponent() != null) {
			Activity next = start(intent);
			// An activity that finishes at once leaves the earlier one as the result. If every one
			// finishes, this gives null.
			shown = next.isFinishing() ? shown : next;
			idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return shown;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception
	{
		String name = intent.getComponent().getClassName();
		ActivityController<? extends Activity> running = ACTIVITIES.get(name);
		// Throws NameNotFoundException for a class missing from the manifest.
		int launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		// Reused only when the same class still runs in this test's application and its launch
		// mode is not standard.
		if (running != null && !running.get().isFinishing() && running.get().getApplication() == RuntimeEnvironment.getApplication()
				&& launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
			// a single-task or single-top activity that runs gets the intent
			running.newIntent(intent);
			return running.get();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).create();
		// An activity that finished in onCreate goes no further than create, as on a device.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		// Replaces any earlier entry, so only the newest instance of a class is tracked.
		ACTIVITIES.put(name, controller);
		return controller.get();
	}

	/** Runs the services that were started, as Android does: one instance per service. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception
	{
		endEarlierTest();
		Intent intent;
		// Drains the queue, including services started by the ones run here. Every start is
		// delivered with flags 0 and start id 1.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = SERVICES.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				SERVICES.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/**
	 * A new test has a new application, and its own services; what the test before left running ends
	 * first, as it would with that app's process: its app's transfer and sync threads, also one that
	 * died with its running flag set, and its async tasks.
	 */
	private static void endEarlierTest() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Does nothing while the application is unchanged. The very first call only records it.
		if (sServicesOf == app) {
			return;
		}
		SERVICES.clear();
		if (sServicesOf != null) {
			// One 20 s budget shared by all joins and the task wait. max(1, ...) keeps join from
			// getting 0, which would wait forever.
			long end = System.currentTimeMillis() + 20000;
			for (AbstractServiceThread thread : serviceThreads(app)) {
				// getInstance gives a new, unstarted thread where none of the test before is left
				if (thread.getState() != Thread.State.NEW) {
					thread.cancelOperation();
					thread.join(Math.max(1, end - System.currentTimeMillis()));
				}
			}
			// Waits until no async task runs or waits. It assumes the pool is a
			// ThreadPoolExecutor.
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			// a content provider that one of them made while the new app was being created has no context
			ShadowContentResolver.reset();
		}
		// Set last, so a throw above makes the next call try again.
		sServicesOf = app;
	}

	/** The app's transfer and sync threads: the running ones, and a new, unstarted one where none runs. */
	public static AbstractServiceThread[] serviceThreads(Context app)
	{
		// Each getInstance may create a thread. Upload and download each appear twice, once per
		// boolean flag.
		return new AbstractServiceThread[] { OfflineAvailableThread.getInstance(app), UpSyncThread.getInstance(app),
				DownSyncThread.getInstance(app), ImportThread.getInstance(app), BackupThread.getInstance(app, false),
				UploadThread.getInstance(app, false), UploadThread.getInstance(app, true), DownloadThread.getInstance(app, false),
				DownloadThread.getInstance(app, true) };
	}

	/** Like waitFor, and runs the services that the app starts meanwhile. */
	public static void waitWithServices(final Callable<Boolean> condition) throws Exception
	{
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception
			{
				// Services are run before every check of the condition.
				runServices();
				return condition.call();
			}
		});
	}

	public static void idle()
	{
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Lets background tasks and the main looper run until the condition holds, at most 20 s; then
	 * lets the app's running async tasks end and hand over their results, as a user who waits does.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before the first idle. On timeout the message lists the texts
		// of the dialog that shows.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time; dialog shows "
						+ (dialog() == null ? "nothing" : texts(dialog().getWindow().getDecorView())));
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Uses the same deadline as the condition, and ends quietly when it passes.
		while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog dialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The row of the list that shows the name, or null. */
	public static View row(ListView list, String name)
	{
		// Looks only at rows laid out as children, not at every adapter item. A null list gives
		// null. The name must equal the whole text of one text view.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits until the list shows a row with the name. */
	public static void waitForRow(final ListView list, final String name) throws Exception
	{
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row(list, name) != null;
			}
		});
	}

	/**
	 * Waits, running the services, until an activity is started with the action or of the class name,
	 * and gives back its intent; those started before it are passed over.
	 */
	public static Intent waitForStarted(final String actionOrClass) throws Exception
	{
		final Intent[] started = new Intent[1];
		waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				// Each poll removes one started intent, and those that do not match are lost.
				// Services run first may start activities of their own.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && (actionOrClass.equals(next.getAction())
						|| next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName()))) {
					started[0] = next;
				}
				return started[0] != null;
			}
		});
		return started[0];
	}

	/**
	 * Taps the star of the listed entry at the root, confirms the hint on what offline files are,
	 * and waits until the entry is offline with its copy on the device; gives back that copy.
	 */
	public static File keepOffline(ListView list, String name) throws Exception
	{
		waitForRow(list, name);
		row(list, name).findViewById(R.id.file_entry_sync).performClick();
		idle();
		confirm();
		// The entry's path relative to the root of the user's folder.
		final String path = "./" + name;
		final File local = new File(RemoteFileHelper.getLocalPathForSynchedRemoteFile(RemoteFileHelper.getRemoteFileFromPath(path)));
		waitWithServices(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return local.exists() && RemoteFileHelper.getRemoteFileFromPath(path).isOfflineAvailable();
			}
		});
		return local;
	}

	/** Taps the item with the title in the file action menu that shows. */
	public static void tapAction(String title)
	{
		ListView actions = (ListView) dialog().findViewById(R.id.list);
		for (int i = 0; i < actions.getAdapter().getCount(); i++) {
			if (((MenuItem) actions.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
				// The item must be among the rows laid out, as getChildAt(i) indexes only those.
				actions.performItemClick(actions.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** Taps the positive button of the alert that shows. */
	public static void confirm()
	{
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** In the folder picker that shows, goes into the folder, listed beside the sibling, and chooses it. */
	public static void pickFolder(final String folder, final String sibling) throws Exception
	{
		AlertDialog picker = (AlertDialog) dialog();
		final ListView folders = findList(picker.getWindow().getDecorView());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row(folders, folder) != null;
			}
		});
		// After the tap, the sibling vanishing shows that the picker has gone into the folder.
		// Only then is the positive button pressed.
		row(folders, folder).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return row(folders, sibling) == null;
			}
		});
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The first list below the view, or null. */
	public static ListView findList(View view)
	{
		// Depth first, in child order.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The texts of the visible text views below the view. */
	public static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts)
	{
		// A view that is invisible or gone hides its whole subtree. Empty texts are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
