package de.sydevia.smartdrive.activity.dialogs;

import android.content.Context;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.utils.BackupUtils;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.Date;

/**
 * A custom Preference that displays the time of the <b>last backup</b> and
 * <b>next backup</b> to happen.
 */
public class BackupTimePreference extends Preference {

	private static final String LOGTAG = "BackupTimePreference";

	/**
	 * getKey always returns this fixed key, whatever key is set elsewhere.
	 */
	public static final String KEY = "backupDatesPref";

	private TextView lastBackupText;
	private TextView nextBackupText;

	private Context ctx;

	/**
	 * Public constructor
	 * 
	 * @param ctx
	 *            The context
	 */
	public BackupTimePreference(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.Preference#getKey()
	 */
	@Override
	public String getKey() {
		return KEY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.Preference#onCreateView(android.view.ViewGroup)
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so layout parameters from the list are not applied to the root
		// view.
		View view = li.inflate(R.layout.backup_setting_entry, null);

		lastBackupText = (TextView) view
				.findViewById(R.id.backup_lastbackup_text);
		nextBackupText = (TextView) view
				.findViewById(R.id.backup_nextbackup_text);
		// The texts are recalculated each time a view is created, so they follow the current
		// preference values.
		initBackupText();
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.Preference#isSelectable()
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.Preference#getOrder()
	 */
	@Override
	public int getOrder() {
		// A fixed order of 1 positions this entry within its preference group.
		return 1;
	}

	/**
	 * Initialize the text areas so they display correct time values for each.
	 */
	private void initBackupText() {
		/* reads the saved long for the last backup */
		Long lastBackup = PreferenceUtils.getLong(
				"lastbackupdate", -1l);

		/* reads the saved long for the next backup */
		Long nextBackupTime = PreferenceUtils.getLong(
				"nextbackupdate", -1l);

		/* if -1, no backup exists */
		if (lastBackup == -1) {
			lastBackupText.setText(R.string.settings_backup_label_never);
		}
		/* failed, or the planned backup time has passed */
		else if (lastBackup
				.equals(PreferenceUtils.LAST_BACKUP_TIME_FAILED_CODE)
				|| (nextBackupTime != -1 && nextBackupTime < System
						.currentTimeMillis())) {
			lastBackupText.setText(R.string.settings_last_backup_failed_msg);
		} else {
			String timeText = SmartDriveUtils.formatDateTime(new Date(
					lastBackup));
			lastBackupText.setText(timeText);
		}

		/* boolean backup active or not */
		boolean state = PreferenceUtils.getBoolean(
				"backupEnable", false);

		if (state) {
			/* if -1, no next backup is planned */
			if (nextBackupTime == -1) {
				nextBackupText.setText(R.string.settings_backup_label_never);
			}
			/* next backup date already passed, set new date */
			else if (nextBackupTime < System.currentTimeMillis()) {
				// A past time is replaced: setNextBackupTimer schedules a new timer and returns
				// the new time, which is shown.
				Long newNextBackupTime = BackupUtils.setNextBackupTimer(ctx);

				String timeText = SmartDriveUtils
						.formatDateTime(new Date(newNextBackupTime));
				nextBackupText.setText(timeText);
			} else {
				/* shows the date taken from shared preferences */
				String timeText = SmartDriveUtils.formatDateTime(new Date(
						nextBackupTime));
				nextBackupText.setText(timeText);
			}
		} else {
			// When backup is disabled, the stored next time is ignored.
			nextBackupText.setText(R.string.settings_backup_deactivated);
		}
	}
}
