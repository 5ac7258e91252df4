/*
 * Shows the details of one file, either remote or local, and forwards the user's actions on it to
 * the hosting activity. onCreate reads the file from the fragment arguments. onCreateView inflates
 * the layout, wires the buttons and fills the views, and onActivityCreated binds the activity as
 * the DetailFragmentListener. The click handlers and updateData all read the shared remoteFile and
 * localFile fields, of which onCreate sets at most one. updateRemoteFile swaps the remote file and
 * refreshes the views.
 */
package de.sydevia.smartdrive.fragment;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.utils.FileIconUtil;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.Date;

public class CommonDetailFragment extends SherlockFragment {

    private static final String LOGTAG = CommonDetailFragment.class
            .getSimpleName();

    /**
     * Argument key for the remote file path; built from the simple class name, it reads
     * "CommonDetailFragment.remote.fileuri".
     */
    public static final String EXTRA_REMOTEFILE_URI = LOGTAG + ".remote"
            + ".fileuri";

    /**
     * Argument key for a local file system path; it reads "CommonDetailFragment.local.fileuri".
     */
    public static final String EXTRA_LOCALFILE_PATH = LOGTAG + ".local"
            + ".fileuri";

    /**
     * Host activity that receives every button action; it is assigned in onActivityCreated and is
     * null before that.
     */
    private DetailFragmentListener mDetailFragmentListener;

    /**
     * Callbacks the host activity must implement; the fragment only reports the user's choice and
     * carries out none of these actions itself.
     */
    public interface DetailFragmentListener {
        void onMakeOfflineAvailable(RemoteFile remoteFile);

        void onOpenFile(RemoteFile remoteFile);

        void onOpenFile(String path);

        void onShareFile(RemoteFile remoteFile);

        void onUploadFile(String path);

        void onActionConfirm();
    }

    // the views
    private View mView;

    private ImageView ivThumbnail;
    private ImageView ivLoaded;
    private TextView tvFilename;
    private TextView tvFileinfo;

    private ImageButton btnOfflineAvailable;
    private ImageButton btnOpen;
    private ImageButton btnShare;

    /**
     * onCreate sets at most one of remoteFile and localFile; when both stay null, updateData sets
     * only the background and the views keep their layout defaults.
     */
    private RemoteFile remoteFile = null;
    private File localFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments there is no file to show, so creation fails at once.
        if (args == null) {
            throw new IllegalArgumentException(
                    "arguments must be set for this fragment");
        }
        String pathRemote = args.getString(EXTRA_REMOTEFILE_URI);
        String pathLocal = args.getString(EXTRA_LOCALFILE_PATH);

        // The remote path wins: if both keys are present, the local path is ignored.
        if (pathRemote != null) {
            remoteFile = RemoteFileHelper
                    .getRemoteFileFromPathNoPercentTrick(pathRemote);
        } else if (pathLocal != null) {
            localFile = new File(pathLocal);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOGTAG, "creating view for Content fragment");
        mView = inflater.inflate(R.layout.common_detail_fragment, container,
                false);

        // initView has to run first so that updateData finds the view fields assigned.
        initView();
        updateData();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity activity = getSherlockActivity();
        // An activity that does not implement the interface makes this throw, so the fragment
        // never runs without a listener.
        if (getSherlockActivity() instanceof DetailFragmentListener) {
            mDetailFragmentListener = (DetailFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement " + DetailFragmentListener.class
                            .getSimpleName());
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks up the views and attaches the click handlers; each handler reads the file fields at
     * click time, so later clicks act on a file swapped in by updateRemoteFile.
     */
    private void initView() {
        ivThumbnail = (ImageView) mView.findViewById(R.id.thumbnail);
        ivLoaded = (ImageView) mView.findViewById(R.id.file_entry_loaded);

        tvFilename = (TextView) mView.findViewById(R.id.filename);
        tvFileinfo = (TextView) mView.findViewById(R.id.fileinfo);

        btnOfflineAvailable = (ImageButton) mView
                .findViewById(R.id.btn_offlineAvailable);
        OnClickListener offlineListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a remote file can be made offline available; for a local file the click
                // does nothing.
                if (null != remoteFile) {
                    mDetailFragmentListener.onMakeOfflineAvailable(remoteFile);
                }

            }
        };
        btnOfflineAvailable.setOnClickListener(offlineListener);

        btnOpen = (ImageButton) mView.findViewById(R.id.btn_open);
        OnClickListener openListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open works for both kinds of file; a local file goes to the String overload as
                // its absolute path.
                if (null != remoteFile) {
                    mDetailFragmentListener.onOpenFile(remoteFile);
                } else if (null != localFile) {
                    mDetailFragmentListener.onOpenFile(localFile
                            .getAbsolutePath());
                }
            }
        };
        btnOpen.setOnClickListener(openListener);
        // tapping the thumbnail opens the file as well
        ivThumbnail.setOnClickListener(openListener);

        btnShare = (ImageButton) mView.findViewById(R.id.btn_share);
        OnClickListener shareListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sharing is offered only for a remote file.
                if (null != remoteFile) {
                    mDetailFragmentListener.onShareFile(remoteFile);
                }
            }
        };
        btnShare.setOnClickListener(shareListener);
    }

    /**
     * The share button and loaded marker show for an offline-available remote file and hide
     * otherwise, so an updateRemoteFile call can bring them back.
     */
    private void updateData() {
        mView.setBackgroundResource(R.drawable.content_bg_tiled_no1u1icon);
        // Picks the file type icon from the file name.
        FileIconUtil fiu = new FileIconUtil(getSherlockActivity());
        if (remoteFile != null) {
            int iconResId = fiu.getFileIcon(remoteFile.getName());
            ivThumbnail.setImageResource(iconResId);

            tvFilename.setText(remoteFile.getName());
            String strInfo = SmartDriveUtils.getInfoString(
                    getSherlockActivity().getResources(),
                    remoteFile.getLastModified(),
                    remoteFile.getFileSize());
            tvFileinfo.setText(strInfo);

            if (!remoteFile.isOfflineAvailable()) {
                // not available offline: hide share button and loaded marker
                btnShare.setVisibility(View.GONE);
                ivLoaded.setVisibility(View.GONE);
            } else {
                btnShare.setVisibility(View.VISIBLE);
                ivLoaded.setVisibility(View.VISIBLE);
            }
            // For names that look like image files, the viewer thumbnail decoded from the path
            // generated for this remote file replaces the type icon set above.
            if (SmartDriveUtils.isFilenameSuggestsImageFile(remoteFile
                    .getName())) {
                String thumbLocation = RemoteFileHelper
                        .generateViewerThumbPath(remoteFile);
                BitmapDrawable bm = new BitmapDrawable(getResources(),
                        thumbLocation);
                ivThumbnail.setImageDrawable(bm);
            }
        } else if (localFile != null) {
            int iconResId = fiu.getFileIcon(localFile.getName());
            ivThumbnail.setImageResource(iconResId);

            tvFilename.setText(localFile.getName());
            // The info line fills the explorer pattern with the formatted modification time and
            // the formatted size taken from File.length().
            String strInfo = getResources().getString(
                    R.string.explorer_file_info_pattern,
                    SmartDriveUtils
                            .formatDateTime(new Date(localFile.lastModified())),
                    SmartDriveUtils.getInfoStringSize(localFile.length()));
            tvFileinfo.setText(strInfo);

            ivLoaded.setVisibility(View.GONE);

            btnShare.setVisibility(View.GONE);
            // A local file has no offline action, so that button is hidden as well.
            btnOfflineAvailable.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the shown remote file and refreshes the views; call it only after onCreateView,
     * since updateData dereferences mView and the view fields. With null, updateData falls through
     * to the local file, if there is one.
     */
    public void updateRemoteFile(RemoteFile rf) {
        this.remoteFile = rf;
        updateData();
    }

}
