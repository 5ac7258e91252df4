/*
 * Builds and shows the app's modal dialogs from a dialog fragment. Each show method creates an
 * AlertDialog from the activity and stores it in mDialog. It then calls doShowDialogNow, which
 * adds this fragment through the FragmentManager, and the framework gets that stored dialog back
 * from onCreateDialog. Button handlers either write preferences directly or report to the
 * DialogListener, passing a DIALOG_* code and a Bundle keyed by the KEY_* constants (sometimes
 * null, sometimes empty). Because one instance holds one mDialog, follow-up dialogs such as errors
 * and the share steps are shown through new manager instances. The share form keeps its email
 * field and picked addresses in fields so the contact picker result can reach it through
 * onActivityResult.
 */
package de.sydevia.smartdrive.activity.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveApplication;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.activity.PreferencesActivity;
import de.sydevia.smartdrive.activity.SmartDriveLogin;
import de.sydevia.smartdrive.activity.TermsActivity;
import de.sydevia.smartdrive.data.DialogListener;
import de.sydevia.smartdrive.fragment.CommonDetailFragment;
import de.sydevia.smartdrive.utils.PreferenceUtils;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Showing common dialogs within the app
 *
 */
@SuppressLint("ValidFragment")
public class FragmentDialogManager extends SherlockDialogFragment {

    private static final String LOGTAG = FragmentDialogManager.class.getSimpleName();

    /**
     * Dialog codes are handed to the DialogListener as the first argument, so one listener can
     * tell which dialog produced the callback. The KEY_* strings next to them name the Bundle
     * entries that dialog delivers.
     */
    public static final int DIALOG_MKDIR = 100;
    /**
     * Bundle key for the folder name typed in the create-folder dialog. The text is passed exactly
     * as typed, without trimming, and may be empty.
     */
    public static final String KEY_MKDIR_NAME = "mMkdirName";

    public static final int DIALOG_SORTORDER = 101;

    public static final int DIALOG_RENAME = 102;
    /**
     * Bundle key for the new name from the rename dialog. Unlike the folder name, this value is
     * trimmed before it is delivered.
     */
    public static final String KEY_RENAME_NEWNAME = "mRenameNewname";

    public static final int DIALOG_ROAMING = 202;
    public static final int DIALOG_AUTHENTICTION = 201;

    public static final int DIALOG_ERROR = 200;

    public static final int DIALOG_OFFLINE_ERRORS = 210;
    public static final int DIALOG_ERROR_FOLDER_NAME = 211;

    public static final int DIALOG_OFF_CONTENT_CONNECTION = 208;

    public static final int DIALOG_QUIT_APP = 209;

    public static final int DIALOG_CONFIRM_DELETE = 212;

    public static final int DIALOG_OFFLINE_AVAILABLE_MIXED = 213;

    public final static int DIALOG_SHARE_INFO = 214;

    public final static int DIALOG_SHARE_MODE = 215;
    /**
     * Bundle keys shared by showShareDialog, showShareInfoDialog and showShareModeDialog. The
     * value under KEY_SHARE_PATH must start with "." or the share methods throw.
     */
    public static final String KEY_SHARE_EMAILS = "mShareEmailAddresses";
    public static final String KEY_SHARE_PATH = "mSharePath";
    public static final String KEY_SHARE_PIN = "mSharePin";
    public static final String KEY_SHARE_NAME = "mShareName";
    /**
     * Request code for the contact picker. onActivityResult ignores every result whose code
     * differs, such as the request code 0 used by the roaming dialog.
     */
    private final int REQUEST_CODE_CONTACT_PICKER = 1;
    private static final int DIALOG_SHARE_CONFLICT = 216;
    public static final int DIALOG_TERMS_AND_CONDITIONS = 217;

    public static final int DIALOG_OPEN_ORIGINAL = 218;
    public static final int DIALOG_SYNC_ON_OPEN = 220;

    public static final int DIALOG_ACCEPT_ACRA = 219;

    /**
     * Context for every builder, inflater and string lookup in this class. The quit and no-SD-card
     * dialogs also finish this activity.
     */
    private final SherlockFragmentActivity mActivity;
    /**
     * Dialog built by the most recent show method. onCreateDialog returns it to the framework, and
     * several click handlers dismiss it directly, so replacing it while a dialog is open changes
     * what those handlers close.
     */
    private Dialog mDialog;

    private final FragmentManager mFragmentManager;
    /**
     * The constructor does not null-check this listener. Any dialog whose buttons report through
     * it needs a non-null listener when a button is pressed.
     */
    private final DialogListener mDialogListener;

    /**
     * Leaves the activity, fragment manager and listener null. Every show method dereferences
     * mActivity, so only instances made with the three-argument constructor can build dialogs.
     */
    public FragmentDialogManager() {
        mFragmentManager = null;
        mActivity = null;
        mDialogListener = null;
        mDetailFragmentListener = null;
    }

    /**
     * Rejects a null fragment manager or activity with IllegalArgumentException. The dialog
     * listener is accepted as given, including null.
     */
    public FragmentDialogManager(FragmentManager fragmentManager, SherlockFragmentActivity activity, DialogListener dialogListener) {

        if (fragmentManager == null) {
            throw new IllegalArgumentException("fragmentManager cannot be null");
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }

        this.mFragmentManager = fragmentManager;
        this.mActivity = activity;
        this.mDialogListener = dialogListener;

        // The detail-fragment listener is optional and is attached afterwards through
        // setDetailsFragmentListener.
        this.mDetailFragmentListener = null;
    }

    /**
     * Adds this fragment under the tag "dialog", which makes the framework call onCreateDialog. An
     * IllegalStateException from show, for instance when the activity has already saved its state,
     * is only logged, so the dialog then simply does not appear.
     */
    private void doShowDialogNow() {

        try {
            show(mFragmentManager, "dialog");
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "Illegal State Exception was caused on dialog show");
        }
    }

    /**
     * Confirmation dialog for deleting the selected file
     *
     */
    public void showConfirmDeleteDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.explorer_dialog_delete_title);
        builder.setMessage(R.string.explorer_dialog_delete_hint);
        // Not cancelable, so the back key does not close it and the user has to press delete or
        // cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.buttonbar_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The listener receives a null Bundle here, so its handling of
                // DIALOG_CONFIRM_DELETE must not read from the bundle.
                mDialogListener.onDialogPositiveButton(DIALOG_CONFIRM_DELETE, null);

                // The optional detail listener is notified only after the main listener has
                // handled the delete.
                if (mDetailFragmentListener != null) {
                    mDetailFragmentListener.onActionConfirm();
                }
            }
        });

        // Cancel only closes the dialog; neither listener hears about it.
        builder.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Confirmation dialog to ask the user whether Sync service should be
     * activated/deactivated
     *
     */
    public void showSyncOnOpenDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.dialog_sync_when_open_title);
        builder.setMessage(R.string.dialog_sync_when_open_msg);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Both buttons set the confirmed flag, so the question counts as answered whether
                // the user chose yes or no; only the sync value differs.
                PreferenceUtils.setSyncOnOpenConfirmed(true);
                PreferenceUtils.setSyncOnOpen(true);

                mDialogListener.onDialogPositiveButton(DIALOG_SYNC_ON_OPEN, new Bundle());
            }
        });

        builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                PreferenceUtils.setSyncOnOpenConfirmed(true);
                PreferenceUtils.setSyncOnOpen(false);

                mDialogListener.onDialogNegativeButton(DIALOG_SYNC_ON_OPEN, new Bundle());
            }

        });

        // setCancelable(false) on the builder is overridden here on the created dialog. The back
        // key or a touch outside therefore closes it without writing either preference or calling
        // the listener.
        mDialog = builder.create();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        doShowDialogNow();
    }

    public void showQuitAppDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dialog_quit_app_title)
                .setMessage(R.string.dialog_quit_app_msg)
                .setIcon(android.R.drawable.ic_lock_power_off);

        builder.setPositiveButton(R.string.common_button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismisses the dialog before finishing the activity, so the dialog is not
                        // left attached to an activity that is going away.
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });

        builder.setNegativeButton(R.string.common_button_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancelling closes the dialog and leaves the activity running.
                        dialog.cancel();
                    }
                });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);

        doShowDialogNow();
    }

    public void showCreateFolderDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Inflates the same layout the rename dialog uses; the dialog_new_name field holds the
        // name.
        final View textEntryView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.dialog_mkdir_rename, null);
        builder.setView(textEntryView);

        builder.setIcon(R.drawable.ic_folder).setTitle(R.string.newFolder_dialog_hint);

        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The field is read when OK is pressed, so the bundle holds the text at that
                // moment, not the text when the dialog opened.
                EditText foldername = (EditText) textEntryView.findViewById(R.id.dialog_new_name);

                Bundle b = new Bundle();
                b.putString(KEY_MKDIR_NAME, foldername.getText().toString());

                // Dismisses first, so the listener runs after this dialog is closed and can show a
                // follow-up dialog, such as a folder-name error, without stacking.
                mDialog.dismiss();

                mDialogListener.onDialogPositiveButton(DIALOG_MKDIR, b);
            }
        });

        builder.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel reports DIALOG_MKDIR as negative with an empty, non-null Bundle.
                mDialogListener.onDialogNegativeButton(DIALOG_MKDIR, new Bundle());
            }
        });

        builder.setCancelable(true);

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Simple ERROR dialog
     *
     */
    public void showErrorDialog() {
        // Shows the error dialog with an empty message, so only the title and icon carry
        // information.
        createErrorDialog("");
        doShowDialogNow();
    }

    /**
     * Simple ERROR dialog
     *
     * @param messageResId
     */
    public void showErrorDialog(int messageResId) {
        // Resolves the string resource through the activity and passes the text to
        // createErrorDialog.
        createErrorDialog(mActivity.getString(messageResId));
        doShowDialogNow();
    }

    /**
     * Returns whatever the last show method stored. On an instance where no show method ran, as
     * after the framework recreates the fragment with the no-argument constructor, this logs an
     * error and returns null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null) {
            Log.e(LOGTAG, "No dialog has been created so far");
        }
        return mDialog;
    }

    /**
     * Builds the error dialog and stores it in mDialog but does not show it; both showErrorDialog
     * overloads call doShowDialogNow afterwards.
     */
    private void createErrorDialog(String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.common_dialog_warning);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();
    }

    /**
     * Roaming dialog. Warn the user that to continue he will have to enable
     * internet data connection in android settings.
     *
     */
    public void showRoamingDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(R.string.roaming_dialog_title).setMessage(R.string.roaming_dialog_text)
                .setIcon(R.drawable.ic_error)
                .setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Opens the system wireless settings. The call goes through the fragment,
                        // so the result comes back to this fragment's onActivityResult, which
                        // ignores request code 0.
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivityForResult(i, 0);
                    }
                }).setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Authentication exception dialog. Redirects user to login activity after
     * pressing positive button.
     *
     */
    public void showAuthenticationDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Has only a positive button. Pressing it starts the login screen through
        // SmartDriveLogin.start with the activity; the dialog reports nothing to the listener.
        builder.setTitle(R.string.login_dialog_headline_badlogin).setMessage(R.string.login_error_badlogin)
                .setIcon(R.drawable.ic_error)
                .setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SmartDriveLogin.start(mActivity);
                    }
                });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Wrong folder name dialog
     *
     */
    public void showFolderNameErrorDialog() {

        // Shows only a message with OK, which closes it without any callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.dialog_create_folder_wrong_name_title);
        builder.setMessage(R.string.dialog_create_folder_wrong_name_msg);

        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Rename dialog
     *
     * @param oldName
     *            The name of the item
     */
    public void showRenameDialog(String oldName) {

        // Reuses the create-folder layout and changes the field's input type and hint for
        // renaming.
        final View dialogRenameView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.dialog_mkdir_rename, null);

        final EditText name = (EditText) dialogRenameView.findViewById(R.id.dialog_new_name);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setHint(R.string.rename_dialog_hint);

        // Pre-fills the current name, and select-all-on-focus makes the first keystroke replace
        // the whole name instead of appending to it.
        name.setText(oldName);
        name.setSelectAllOnFocus(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setView(dialogRenameView);
        builder.setMessage(R.string.rename_dialog_msg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Bundle b = new Bundle();
                // Trims surrounding whitespace before reporting, so "  report.pdf " arrives as
                // "report.pdf". An all-blank entry arrives as an empty string.
                b.putString(KEY_RENAME_NEWNAME, name.getText().toString().trim());
                mDialogListener.onDialogPositiveButton(DIALOG_RENAME, b);
            }
        });

        builder.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without reporting to the listener.
                dialog.cancel();
            }
        });

        mDialog = builder.create();
        doShowDialogNow();
    }

    /**
     * Configure the sort order for the remote/local explorer list
     *
     */
    public void showSortDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // keys and values are parallel arrays: the stored preference uses keys[i], and the list
        // shows values[i] as its label.
        final String[] keys = new String[]{"name", "date", "size"};
        final String[] values = new String[]{mActivity.getString(R.string.menu_sortorder_byname), mActivity.getString(R.string.menu_sortorder_bydate),
                mActivity.getString(R.string.menu_sortorder_bysize),};

        // The sort order previously saved under "sortorder", defaulting to "name" when nothing is
        // stored.
        final String lastOrder = PreferenceUtils.getString("sortorder", "name");

        // Finds the index of the saved key so the list opens with it checked. For "date" the loop
        // sets preselected to 1; an unknown stored value leaves 0, which checks "name".
        int i = 0;
        int preselected = 0;
        for (final String key : keys) {
            if (lastOrder.equals(key)) {
                preselected = i;
            }
            i++;
        }

        builder.setTitle(R.string.menu_sortorder);
        builder.setSingleChoiceItems(values, preselected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Maps the tapped row back to its key. Only a change is saved and followed by
                // reloadFiles, so tapping the current order just closes the dialog.
                final String selected = keys[item];
                if (!(lastOrder.equals(selected))) {
                    PreferenceUtils.saveString("sortorder", selected);
                    mDialogListener.reloadFiles();
                }
                dialog.dismiss();
            }
        });
        // The only button is labelled cancel and does nothing beyond the default close, leaving
        // the sort order unchanged.
        builder.setPositiveButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Error hint dialog for synchronisation process
     *
     */
    public void showOfflineErrorDialog() {

        // The checkbox writes "offlineErrorDialog" on every toggle, so the choice is stored
        // immediately, independent of whether OK is pressed afterwards.
        View errorView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_offline_errors, null);
        CheckBox errorCheckbox = (CheckBox) errorView.findViewById(R.id.off_error_dialog_check);
        errorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.saveBoolean("offlineErrorDialog", isChecked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(errorView);

        builder.setTitle(R.string.explorer_dialog_offline_hint_title);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Dialog that offers to cancel sharing dir/file
     *
     * @param b
     */
    public void showShareModeDialog(final Bundle b) {

        // Requires a non-null bundle whose KEY_SHARE_PATH value starts with "."; anything else
        // throws IllegalArgumentException before any dialog is built.
        if (b == null || !b.getString(KEY_SHARE_PATH).startsWith(".")) {
            throw new IllegalArgumentException("sharePath must represent a remote file, starting with ROOT");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(R.string.share_mode_dialog_title);

        String[] items = new String[]{mActivity.getString(R.string.menu_share_again), mActivity.getString(R.string.menu_unshare)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Item 0 (share again) opens the share form through a new manager using the same
                // path. Any other item, the unshare entry, reports DIALOG_SHARE_MODE with the
                // bundle exactly as it was passed in.
                if (id == 0) {
                    if (b.getString(KEY_SHARE_PATH) == null) {
                        throw new IllegalArgumentException("Bundle must contain share path");
                    }

                    FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(), mActivity, mDialogListener);
                    fdm.showShareDialog(b.getString(FragmentDialogManager.KEY_SHARE_PATH));
                } else {
                    mDialogListener.onDialogPositiveButton(DIALOG_SHARE_MODE, b);
                }
            }
        });

        mDialog = builder.create();
        // A touch outside does not close the list, though the back key still can.
        mDialog.setCanceledOnTouchOutside(false);
        doShowDialogNow();
    }

    /**
     * Shows the share info dialog
     *
     */
    private void showShareInfoDialog(final Bundle b) {

        // Second step of the share flow: it confirms the recipients collected by showShareDialog
        // before anything is reported to the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.share_dialog_info_title);
        builder.setMessage(""); // will be replaced manually
        // Not cancelable, so the flow ends only through the share or cancel button.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.share_dialog_button_share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                b.putString(KEY_SHARE_EMAILS, b.getString(KEY_SHARE_EMAILS));
                b.putString(KEY_SHARE_PATH, b.getString(KEY_SHARE_PATH));
                b.putString(KEY_SHARE_PIN, b.getString(KEY_SHARE_PIN));
                b.putString(KEY_SHARE_NAME, b.getString(KEY_SHARE_NAME));

                // Hands the bundle, holding the four share keys filled by showShareDialog, to the
                // listener as DIALOG_SHARE_INFO.
                mDialogListener.onDialogPositiveButton(DIALOG_SHARE_INFO, b);
            }
        });

        builder.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Cancelling resets mShareConflict, so a later share form on this instance clears
                // its fields and pre-fills the name again.
                mShareConflict = false;
                dialog.dismiss();
            }
        });

        // Needs a non-null KEY_SHARE_EMAILS value. Recipients arrive in the ", "-joined form
        // produced by showShareDialog.
        mShareEmailAddresses = b.getString(KEY_SHARE_EMAILS);

        final StringBuilder sb = new StringBuilder();
        sb.append(mShareEmailAddresses);

        // Chooses the plural or singular phrase by the presence of a comma. Two addresses joined
        // by ", " get the plural text; a single address gets the singular text.
        if (mShareEmailAddresses.contains(",")) {
            sb.append(mActivity.getString(R.string.dialog_share_info_msg_plural));
        } else {
            sb.append(mActivity.getString(R.string.dialog_share_info_msg_singular));
        }
        // The recipients plus the chosen phrase fill the placeholder of share_dialog_info_msg,
        // which replaces the empty message set earlier.
        final String guests = String.format(mActivity.getString(R.string.share_dialog_info_msg), sb.toString());

        builder.setMessage(guests);

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        doShowDialogNow();
    }

    /**
     * Share form values captured when the share button is pressed. mShareConflict decides whether
     * showShareDialog resets the form: while it is false, the email and PIN are cleared and the
     * name is pre-filled.
     */
    private String mShareName, mSharePin, mSharePath, mShareEmailAddresses;
    private boolean mShareConflict = false;
    /**
     * Kept as a field rather than a local variable so that setEmailAddress, reached through
     * onActivityResult after the contact picker, can write into the open share form.
     */
    private EditText editTextEmailAddress;
    /**
     * Addresses already inserted from the contact picker. The list is created lazily and prevents
     * the same picked address from being appended twice; it tracks picker insertions only, not
     * text typed by hand.
     */
    private ArrayList<String> mListEmailAddresses;

    /**
     * Any dialog that provides user input for sharing a folder
     *
     */
    public void showShareDialog(final String sharePath) {

        // Only paths starting with "." are accepted, so a call with a local path throws before any
        // view is inflated.
        if (!sharePath.startsWith(".")) {
            throw new IllegalArgumentException("sharePath must represent a remote file, starting with ROOT");
        }

        final View dialogShareView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_share, null);

        editTextEmailAddress = (EditText) dialogShareView.findViewById(R.id.dialog_share_email);
        final EditText pinText = (EditText) dialogShareView.findViewById(R.id.dialog_share_pin);
        final EditText shareNameText = (EditText) dialogShareView.findViewById(R.id.dialog_share_name);
        ImageButton contact = (ImageButton) dialogShareView.findViewById(R.id.dialog_share_contact);
        // Launches the system contact picker from the fragment, so the chosen contact comes back
        // to onActivityResult with REQUEST_CODE_CONTACT_PICKER.
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, REQUEST_CODE_CONTACT_PICKER);

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setView(dialogShareView);
        builder.setTitle(R.string.share_dialog_title);
        builder.setCancelable(false);
        builder.setMessage("");

        builder.setPositiveButton(R.string.share_dialog_button_share, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // A field that is blank after trimming counts as empty. The error appears through
                // a new manager, and the email and PIN are cleared while the share dialog closes
                // as usual after a button press.
                if ((editTextEmailAddress.getText() != null) && ("".equals(editTextEmailAddress.getText().toString().trim()))) {
                    new FragmentDialogManager(getFragmentManager(), mActivity, mDialogListener).showErrorDialog(R.string.dialog_empty_email);
                    pinText.setText("");
                    editTextEmailAddress.setText("");
                } else {

                    // Validation runs on the untrimmed text. After it passes, separators are
                    // normalised: for example "x y;z" becomes "x, y, z", the form that
                    // showShareInfoDialog counts commas in.
                    if (SmartDriveUtils.validateEmail(editTextEmailAddress.getText().toString())) {

                        // spaces, commas and semicolons between addresses become one ", "
                        mShareEmailAddresses = editTextEmailAddress.getText().toString().trim().replaceAll("[\\s,;]+", ", ");

                        mSharePin = pinText.getText().toString();
                        mShareName = shareNameText.getText().toString();

                        // A new manager is used because this instance's mDialog still holds the
                        // share form; the confirmation is built there with the collected values.
                        FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(), mActivity, mDialogListener);

                        Bundle b = new Bundle();
                        b.putString(KEY_SHARE_EMAILS, mShareEmailAddresses);
                        b.putString(KEY_SHARE_PATH, sharePath);
                        b.putString(KEY_SHARE_PIN, mSharePin);
                        b.putString(KEY_SHARE_NAME, mShareName);

                        fdm.showShareInfoDialog(b);

                    } else {
                        // On an invalid address, this unlocks orientation, closes the share dialog
                        // and shows the error through a new manager, as the info dialog is shown.
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        mDialog.dismiss();
                        new FragmentDialogManager(getFragmentManager(), mActivity, mDialogListener).showErrorDialog(R.string.dialog_invalid_email);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Cancel resets the conflict flag, so the next share form starts cleared.
                mShareConflict = false;
                dialog.cancel();
            }
        });

        shareNameText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        editTextEmailAddress.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Fields are reset only when no share conflict is pending, so a retry after a conflict
        // keeps what the user typed.
        if (!mShareConflict) {

            editTextEmailAddress.setText("");
            pinText.setText("");

            // pre-fill the share name with the last path segment
            String preFillName = sharePath;
            // Example, writing the separator as /: "./docs/reports/" loses its trailing separator,
            // giving "./docs/reports". The last separator sits at index 6, so the text becomes
            // "/reports", and stripping the leading separator leaves "reports".
            if (preFillName.endsWith(SmartDriveConstants.FILESYSTEM_SEPARATOR)) {
                preFillName = preFillName.substring(0, preFillName.length() - 1);
            }
            // The index must be greater than 0, so a separator at position 0 is handled by the
            // next check instead, and a path with no separator stays whole.
            if (preFillName.lastIndexOf(SmartDriveConstants.FILESYSTEM_SEPARATOR) > 0) {
                preFillName = preFillName.substring(preFillName.lastIndexOf(SmartDriveConstants.FILESYSTEM_SEPARATOR));
            }
            if (preFillName.startsWith(SmartDriveConstants.FILESYSTEM_SEPARATOR)) {
                preFillName = preFillName.substring(1, preFillName.length());
            }

            shareNameText.setText(preFillName);

        }

        // Drops the first character, the leading ".", so "./docs" is shown in the message as
        // "/docs".
        final String folder = String.format(mActivity.getString(R.string.share_dialog_msg), sharePath.substring(1));
        builder.setMessage(folder);

        mDialog = builder.create();
        // A touch outside does not close the form, and the builder already made it non-cancelable,
        // so only the two buttons close it.
        mDialog.setCanceledOnTouchOutside(false);
        doShowDialogNow();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Acts only on picker results that carry a data URI. The contact id is the last path
        // segment of that URI, and a cancelled pick does nothing.
        if ((reqCode == REQUEST_CODE_CONTACT_PICKER) && (intent != null) && (intent.getData() != null)) {
            String contactId = intent.getData().getLastPathSegment();

            // Check that contact has at least one email address
            setEmailAddressInUi(contactId, intent);
        }
    }

    /**
     * Checks that the contact row exists, then loads its addresses. With none it shows a toast;
     * with one it inserts that address straight away; with several it offers a single-choice list
     * with nothing preselected (-1), and tapping an entry inserts it and closes the list.
     */
    public void setEmailAddressInUi(String contactId, Intent intent) {
        Cursor cursor = null;

        try {
            cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, BaseColumns._ID + "=?", new String[]{contactId}, null);
            if (cursor != null && cursor.moveToFirst()) {

                final List<String> listEmails = retriveEmail(contactId);

                if (listEmails.size() == 0) {
                    Toast.makeText(mActivity, R.string.error_contact_no_email_addr, Toast.LENGTH_LONG).show();
                } else if (listEmails.size() == 1) {
                    setEmailAddress(listEmails.get(0));
                } else {
                    final String[] arrayEmails = listEmails.toArray(new String[listEmails.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getResources().getString(R.string.share_dialog_several_email_title));
                    builder.setSingleChoiceItems(arrayEmails, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int position) {
                            setEmailAddress(arrayEmails[position]);
                            dlg.cancel();
                        }
                    });

                    // The chooser is a plain AlertDialog shown directly, not through this
                    // fragment, so it does not replace mDialog and the share form stays open
                    // beneath it.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } finally {
            // The contact cursor is closed in finally, even when retriveEmail or the chooser setup
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends a picked address to the email field, using the same ", " separator that the share
     * button produces. For example, a field holding "p" becomes "p, q" after picking "q". The
     * cursor moves to the end, and an address already picked earlier is ignored.
     */
    private void setEmailAddress(String email) {
        if (mListEmailAddresses == null) {
            mListEmailAddresses = new ArrayList<String>();
        }

        if (!mListEmailAddresses.contains(email)) {
            if (editTextEmailAddress.getText().toString().equals("")) {
                editTextEmailAddress.setText(email);
                editTextEmailAddress.setSelection(email.length());
                mListEmailAddresses.add(email);
            } else {
                String currentEmails = editTextEmailAddress.getText().toString();
                currentEmails = currentEmails + ", " + email;
                editTextEmailAddress.setText(currentEmails);
                editTextEmailAddress.setSelection(currentEmails.length());

                mListEmailAddresses.add(email);
            }
        }
    }

    /**
     * Collects the distinct email addresses of one contact from the Email data table. Any
     * exception is logged and the addresses gathered so far are returned, so the result is never
     * null and may be empty.
     */
    private List<String> retriveEmail(String contactId) {
        Cursor cursor = null;
        List<String> listEmails = new ArrayList<String>();
        try {
            cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);

            // Column index of the address value, read for every row in the loop below.
            final int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            if (cursor.moveToFirst()) {
                do {
                    final String emailStr = cursor.getString(emailIndex);

                    // Skips repeats, so a contact storing the same address twice yields a single
                    // entry and does not trigger the chooser.
                    if (!listEmails.contains(emailStr)) {
                        listEmails.add(emailStr);
                    }

                    Log.v(LOGTAG, "Got email: " + emailStr);
                } while (cursor.moveToNext());
            } else {
                Log.w(LOGTAG, "No results");
            }

        } catch (Exception ex) {
            Log.e(LOGTAG, "Failed to get email data", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listEmails;
    }

    /**
     * Optional extra receiver for the confirm-delete dialog; the other dialogs in this class do
     * not read it.
     */
    private CommonDetailFragment.DetailFragmentListener mDetailFragmentListener;

    /**
     * Dialog when share name is already used
     *
     */
    public void showShareConflictDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.share_dialog_conflict_title);
        builder.setMessage(R.string.share_dialog_conflict_msg);

        // The only button is a negative-slot OK that closes the dialog with no callback.
        builder.setNegativeButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Inform the user that there is no SD card, so he cannot use local
     * explorer/ Panic.
     *
     */
    public void showNoSdCardError() {

        // Not cancelable, and OK finishes the activity, so dismissing this dialog always ends the
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.localexplorer_dialog_no_sdCard_title)
                .setMessage(R.string.localexplorer_dialog_no_sdCard_msg)
                .setIcon(R.drawable.ic_error).setCancelable(false)
                .setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                });
        mDialog = builder.create();
        doShowDialogNow();
    }

    /**
     * Offer toggle for offline available files OR folders. The folder,
     * respecitvely selected files, can be converted to sync.
     */
    public void showOfflineAvailableStatusMixedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.offlineAvailable_hint_title);
        builder.setMessage(R.string.explorer_dialog_offlineAvailable_info_msg);
        // Not cancelable, so one of the two buttons must be chosen.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.menu_offlineAvailable, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Making offline available reports positive with a null Bundle, while removing it
                // reports negative with an empty Bundle; the listener must handle both.
                mDialogListener.onDialogPositiveButton(DIALOG_OFFLINE_AVAILABLE_MIXED, null);
            }
        });

        builder.setNeutralButton(R.string.menu_offlineAvailable_remnove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mDialogListener.onDialogNegativeButton(DIALOG_OFFLINE_AVAILABLE_MIXED, new Bundle());
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Dialog shown in case the requested open file is not supported
     * 
     */
    public void showUnsupportedFileTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.ic_info);

        builder.setTitle(R.string.common_dialog_warning);
        // The unsupported-file-type text is resolved through getText and converted to a plain
        // String.
        int mErrorDialogMessageId = R.string.open_dialog_error_unsupported_file_type;

        String errorMsg = mActivity.getText(mErrorDialogMessageId).toString();

        builder.setMessage(errorMsg);
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int viewId) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * No internet connection dialog
     *
     */
    public void showNoInternetDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.dialog_no_internet_title);
        builder.setMessage(R.string.dialog_no_internet_msg);
        // Not cancelable, so the dialog closes only through its single button.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * ToS dialog
     *
     * @param infoOnly
     *            Whether the dialog acts only as an info dialog
     */
    public void showTermsAndConditionsDialog(boolean infoOnly) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        View dialogView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.dialog_changelog, null);
        builder.setView(dialogView);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(mActivity.getString(R.string.dialog_terms_conditions_title));
        builder.setCancelable(false);

        // In info-only mode the single OK button closes with no callback. Otherwise yes reports
        // DIALOG_TERMS_AND_CONDITIONS with a null Bundle, and no cancels without reporting.
        if (infoOnly) {

            builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing!!!
                }
            });

        } else {

            builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mDialogListener.onDialogPositiveButton(DIALOG_TERMS_AND_CONDITIONS, null);
                }
            });

            builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        // The terms text is shown in a WebView set to a white background and the farthest default
        // zoom.
        final WebView content = (WebView) dialogView.findViewById(R.id.changelog_view);
        content.setBackgroundColor(Color.WHITE);
        content.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        final Resources standardResources = mActivity.getResources();
        // Reads the language from a copy of the current resource configuration. For example "fr"
        // loads eula_fr.txt, while any language other than de, fr, es or pl, such as "it", falls
        // back to eula_en.txt.
        Configuration config = new Configuration(standardResources.getConfiguration());
        final Locale locale = config.locale;

        // is default ENGLISH
        if (locale.getLanguage().equals("de")) {

            content.loadUrl("file:///android_asset/eula_de.txt");

        } else if (locale.getLanguage().equals("fr")) {

            content.loadUrl("file:///android_asset/eula_fr.txt");

        } else if (locale.getLanguage().equals("es")) {

            content.loadUrl("file:///android_asset/eula_es.txt");

        } else if (locale.getLanguage().equals("pl")) {

            content.loadUrl("file:///android_asset/eula_pl.txt");

        } else {

            content.loadUrl("file:///android_asset/eula_en.txt");

        }

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Folder name scheme error dialog
     *
     */
    public void showErrorFolderNameDialog() {

        // Same title, message and OK-only behaviour as showFolderNameErrorDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.dialog_create_folder_wrong_name_title);
        builder.setMessage(R.string.dialog_create_folder_wrong_name_msg);

        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Dialog for toggle offline available properties
     *
     */
    public void showOfflineAvailableHintDialog() {

        // The checkbox writes "offlineAvailableHint" on every toggle, independently of the OK
        // button.
        View dialogView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.dialog_offline_available, null);
        CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.off_available_dialog_check);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.saveBoolean("offlineAvailableHint", isChecked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setView(dialogView);
        builder.setTitle(R.string.offlineAvailable_hint_title);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Dialog that informs the user that he changed the connection type for
     * making available files offline. If possible, redirect to connection type
     * dialog
     *
     * @param path
     *            Path to be made available offline
     * @param destination
     *            The destination path for sd card
     */
    public void showOfflineAvailableConnectionMisfit(final String path, final String destination) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.offlineAvailable_dialog_connection_title);
        builder.setMessage("");
        // OK opens the preferences screen from the fragment, passing the path and destination as
        // extras so they are available to that screen.
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // jump to offlineavailableprefs
                // and change back to preferred connection type
                // then process offline available event again
                Intent intentPref = new Intent(mActivity, PreferencesActivity.class);
                intentPref.putExtra("offavailacontentpath", path);
                intentPref.putExtra("offavailacontentdestination", destination);
                startActivityForResult(intentPref, 444);
            }
        });

        builder.setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The current connection type is read from "offAvailConnectionType", defaulting to "WLAN",
        // and inserted into the message.
        String connectionType = PreferenceUtils.getString("offAvailConnectionType", "WLAN");
        String message = String.format(mActivity.getString(R.string.offlineAvailable_dialog_connection_msg), connectionType);

        // The formatted message is set on the created dialog, replacing the empty one given to the
        // builder.
        mDialog = builder.create();
        ((AlertDialog) mDialog).setMessage(message);

        doShowDialogNow();
    }

    /**
     * Accept ACRA dialog
     *
     */
    public void showAcraDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.settings_acra_title);
        builder.setMessage(R.string.acra_dialog_msg);
        // Yes and no store "acra" as true or false. Closing by back key or an outside touch stores
        // nothing, leaving any earlier value in place.
        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.saveBoolean("acra", true);
            }
        });

        builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.saveBoolean("acra", false);
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Pre-live system dialog
     *
     */
    public void showPreLiveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.ic_info);

        // Title and message are fixed strings rather than string resources, so they are not
        // translated.
        builder.setTitle("Pre-live system!");
        builder.setMessage("Remove the 'prelive' folder to switch back to the live sytem.");
        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();

        doShowDialogNow();
    }

    /**
     * Set a listener that is required for callback in this particular dialog.
     * The listener is optional.
     *
     * @param detailFragmentListener
     */
    public void setDetailsFragmentListener(CommonDetailFragment.DetailFragmentListener detailFragmentListener) {
        mDetailFragmentListener = detailFragmentListener;
    }

    /**
     * Show dialog for converting from offline available to sync
     *
     */
    public void showConvertToSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.dialog_convert_to_sync_title);
        builder.setMessage(R.string.dialog_convert_to_sync_msg);

        // Yes only closes the dialog. No clears every offline-available flag through
        // RemoteFileHelper, using the application context.
        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                RemoteFileHelper.removeAllOfflineAvailableFlags(SmartDriveApplication.getContext());
                dialog.dismiss();

            }
        });

        mDialog = builder.create();
        // Neither back nor an outside touch closes it, so one of the two buttons must be chosen.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        doShowDialogNow();
    }

    /**
     * Show dialog for sharing file.
     *
     */
    public void showShareTo3rdPartyAsOriginal() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.dialog_open_original_title);
        builder.setMessage(R.string.dialog_open_original_msg);

        // Both buttons report DIALOG_OPEN_ORIGINAL with a new empty Bundle; only positive versus
        // negative tells the answers apart.
        builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                final Bundle b = new Bundle();
                mDialogListener.onDialogPositiveButton(DIALOG_OPEN_ORIGINAL, b);
            }
        });

        builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                final Bundle b = new Bundle();
                mDialogListener.onDialogNegativeButton(DIALOG_OPEN_ORIGINAL, b);
            }
        });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);

        doShowDialogNow();
    }

    /**
     * Remote share has not enough space. Show a warning to the user.
     *
     */
    public void showInsufficientRemoteStorageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_error);
        builder.setTitle(R.string.dialog_insufficient_remote_title);
        builder.setMessage(R.string.dialog_insufficient_remote_msg);

        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();
        // An outside touch does not close it; OK or the back key does.
        mDialog.setCanceledOnTouchOutside(false);

        doShowDialogNow();
    }

    /**
     * Dialog that explains the concept of file up- and downloading with 
     * SmartDrive Cloud Drive service
     * 
     */
    public void showUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.ic_info);
        // The dialog has a message and icon but no title.
        builder.setMessage(R.string.dialog_upload_msg);

        builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);

        doShowDialogNow();
        
    }

    public void showCannotUnsyncDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    	
    	// Message-only dialog with a single OK button that closes it.
    	builder.setMessage(R.string.dialog_cannot_unsync_msg);
    	
    	builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        doShowDialogNow();
    }

    /**
     * Uses the layout's own Yes and No buttons instead of AlertDialog buttons. Because of that,
     * each handler has to dismiss mDialog itself.
     */
    public void showAgbWithOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.ic_info);
        
        final View dialogView = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.dialog_abg_with_options, null);
        final CheckBox checkboxTerms = (CheckBox) dialogView.findViewById(R.id.checkbox_terms);
        
        final Button buttonNo = (Button) dialogView.findViewById(R.id.buttonNo);
        final Button buttonYes = (Button) dialogView.findViewById(R.id.buttonYes);
        
        final TextView textViewLinkTerms = (TextView) dialogView.findViewById(R.id.textViewLinkTerms);
        // The terms link starts TermsActivity through the fragment's startActivity, with the
        // application context as the intent's context.
        textViewLinkTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open the terms activity
				Intent intent = new Intent(SmartDriveApplication.getContext(), TermsActivity.class);
				startActivity(intent);
			}
		});
        
        buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No closes the dialog without reporting to the listener or changing any
				// preference.
				mDialog.dismiss();
			}
		});
        
        buttonYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Reports acceptance first, with a null Bundle, and then stores the "acra"
				// preference and applies it according to the second checkbox before closing.
				mDialogListener.onDialogPositiveButton(DIALOG_TERMS_AND_CONDITIONS, null);
				
				final CheckBox checkboxAcra = (CheckBox) dialogView.findViewById(R.id.checkbox_acra);
				if (checkboxAcra.isChecked()) {
					PreferenceUtils.saveBoolean("acra", true);
	                PreferenceUtils.enableAcra(true);
				} else {
					PreferenceUtils.saveBoolean("acra", false);
	                PreferenceUtils.enableAcra(false);
				}
				
				mDialog.dismiss();
			}
		});
        
        checkboxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Yes is enabled only while the terms checkbox is checked, so acceptance cannot be
				// reported without ticking it.
				if (isChecked) {
					buttonYes.setEnabled(true);
				} else {
					buttonYes.setEnabled(false);
				}
				
			}
		});
        
        builder.setView(dialogView);
        
        mDialog = builder.create();
        // An outside touch does not close the dialog, but the back key still can, since the
        // builder keeps its default cancelable setting.
        mDialog.setCanceledOnTouchOutside(false);

        doShowDialogNow();
	}
	
}
