package de.sydevia.smartdrive.activity.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.SmartDriveConstants;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the action bar list navigation: a hidden title entry, the parent folders of the current
 * path nearest first, then the roots.
 */
public class BreadcrumbUtil {

    private static final String HIDDEN = "hidden";
    /**
     * Static and reassigned by every constructor, so all instances share the item created last.
     */
    private static BreadcrumbItem REMOTE_ROOT;

    private final Context mContext;
    private final OnBreadcrumbSelectedListener mOnBreadcrumbSelectedListener;
    private final ActionBar mActionBar;
    private ArrayList<BreadcrumbItem> mBreadcrumbItems = new ArrayList<BreadcrumbItem>();
    private BreadcrumbAdapter<BreadcrumbItem> mSpinnerAdapter;
    private final HashMap<String, String> mapRootToDisplayname = new HashMap<String, String>();
    private ArrayList<String> localRootList = new ArrayList<String>();
    private String internalRoot = null;
    private String mCurrentPath = "", mBreadcrumbDisplayName;
    private static String LOGTAG = BreadcrumbUtil.class.getSimpleName();


    public BreadcrumbUtil(Context context, ActionBar actionbar) {
        mContext = context;
        if (context instanceof OnBreadcrumbSelectedListener) {
            mOnBreadcrumbSelectedListener = (OnBreadcrumbSelectedListener) context;
        } else {
            Log.e(LOGTAG, "INVALID CONTEXT PASSED. It is only ok for JUnit testing, not for real app usage!");
            mOnBreadcrumbSelectedListener = null;
        }
        mActionBar = actionbar;
        // "." is the path of the remote root.
        REMOTE_ROOT = new BreadcrumbItem(context.getString(R.string.common_tab_title_remote), ".", true, BreadcrumbItem.ItemType.SMARTDRIVE_ROOT);
        applyChangesToUI();
    }

    private void applyChangesToUI() {
		/*
		 * dataadapter, add custom view to it
		 */
        ActionBar.OnNavigationListener mNavigationCallback = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                // retrieve absolutePath of given position and notify the listener
                BreadcrumbItem bi = mBreadcrumbItems.get(position);
                String absolutPath = bi.getAbsolutePath();
                // The hidden title entry carries HIDDEN instead of a path, so selecting it does
                // not navigate.
                if (!HIDDEN.equals(absolutPath) && mOnBreadcrumbSelectedListener != null) {
                    mOnBreadcrumbSelectedListener.onBreadcrumbSelected(absolutPath);
                }
                return true;
            }

        };
        // A new adapter is built because refreshBreadcrumb replaces mBreadcrumbItems with a new
        // list, which an old adapter would not see.
        mSpinnerAdapter = new BreadcrumbAdapter<BreadcrumbItem>(mContext, mBreadcrumbItems);

        // set listeners
        if (mActionBar != null) {
            mActionBar.setListNavigationCallbacks(mSpinnerAdapter, mNavigationCallback);
        }

    }

    public void refreshBreadcrumb(String newPath) {
        String s = cleanupPath(newPath);

        // Unchanged paths are ignored, so repeated calls for the same folder do not rebuild the
        // spinner.
        if (!s.equals(mCurrentPath)) {
		/*
		 * get all roots
		 */
            initLocalRoots();

		/*
		 * regenerate breadcrumb
		 */
            mBreadcrumbItems.clear();
            mCurrentPath = s;

            String[] pathItems = s.split(SmartDriveConstants.FILESYSTEM_SEPARATOR);

            if (".".equals(s)) {
                // root
                addLocalRootsToBreadcrumb(null, null);
            } else if (localRootList.contains(s)) {
                // A local root itself is shown only as the other roots to jump to, excluding
                // itself, then the remote root.
                addLocalRootsToBreadcrumb(s, null);
                mBreadcrumbItems.add(REMOTE_ROOT);
            } else {
                boolean showInList;
                int depth = 0;
                for (String pathItem : pathItems) {
                    showInList = true;
                    if (depth == pathItems.length - 1) {
                        // we don't want to show the last element
                        showInList = false;
                    }
                    BreadcrumbItem bi = new BreadcrumbItem(pathItem, getPathUntil(s, depth++), showInList);
                    mBreadcrumbItems.add(bi);
                }

                int keepListFromIndex;
                if (SmartDriveUtils.isRemoteFile(s)) {
                    // single root item
                    keepListFromIndex = 1;
                } else {
                    String localRoot = SmartDriveUtils.getLocalRoot(s);
                    // Drops the segments that make up the local root, e.g. root "/mnt/sdcard"
                    // splits into 3 parts ("", "mnt", "sdcard"), so items from index 3 remain.
                    keepListFromIndex = localRoot.split(SmartDriveConstants.FILESYSTEM_SEPARATOR).length;
                }
                List<BreadcrumbItem> subList = mBreadcrumbItems.subList(keepListFromIndex, mBreadcrumbItems.size());
                // subList is a view; copying it detaches the list before it is reversed and
                // extended.
                mBreadcrumbItems = new ArrayList<BreadcrumbItem>(subList);

			/*
			 * now add root entries for other possibilities to navigate
			 */

                // reverse list
                Collections.reverse(mBreadcrumbItems);

                addRootItemsAtEnd(s);

            }

            mBreadcrumbDisplayName = getDisplayName(s);
            // A display name equal to the separator means the path has no folder name of its own,
            // so a tab title is used instead.
            if (SmartDriveConstants.FILESYSTEM_SEPARATOR.equals(mBreadcrumbDisplayName)) {
                if (SmartDriveUtils.isRemoteFile(s)) {
                    mBreadcrumbDisplayName = mContext.getString(R.string.common_tab_title_remote);
                } else {
                    for (String aLocalRoot : localRootList) {
                        if (s.startsWith(aLocalRoot)) {
                            mBreadcrumbDisplayName = "";
                        }
                    }
                    // Overrides whatever the loop above set, so a local path always ends with the
                    // local tab title here.
                    mBreadcrumbDisplayName = mContext.getString(R.string.common_tab_title_local);
                }
            }
            addBreadcrumbDisplayNameItem();

            applyChangesToUI();
        }
    }

    private void addRootItemsAtEnd(String newPath) {
        if (SmartDriveUtils.isRemoteFile(newPath)) {
            mBreadcrumbItems.add(REMOTE_ROOT);
            addLocalRootsToBreadcrumb(null, newPath);
        } else {
            addLocalRootsToBreadcrumb(null, newPath);
            mBreadcrumbItems.add(REMOTE_ROOT);
        }
    }

    /**
     * Always shows the current display name as a hidden item at the top.
     */
    private void addBreadcrumbDisplayNameItem() {
        BreadcrumbItem biBread = new BreadcrumbItem(mBreadcrumbDisplayName, HIDDEN, false);
        // Inserted at index 0 so it is the item the spinner shows when closed.
        mBreadcrumbItems.add(0, biBread);
    }

    /**
     * Removes double slashes from the new path and removes a trailing slash.
     */
    private String cleanupPath(String newPath) {
        // Only one pass: "///" becomes "//", not "/".
        String s = newPath.replaceAll("//", SmartDriveConstants.FILESYSTEM_SEPARATOR);
        if (s.endsWith("/"))
            s = SmartDriveUtils.removeTrailingSeparator(s);
        return s;
    }

    /**
     * Computes the display name, which is:
     * <li/> the internal name for a SD card, if the path leads to a root directory
     * <li/> the remote tab title if the path is . (root on SmartDrive)
     * <li/> the folder name in all other cases
     *
     * @return the computed display name
     */
    private String getDisplayName(String newPath) {
        if (newPath == null) {
            throw new IllegalArgumentException("newPath cannot be null");
        }

        String displayname;
        if (newPath.equals(".")) {
            displayname = mContext.getString(R.string.common_tab_title_remote);
        } else {
            // Roots recorded by addLocalRootsToBreadcrumb map to their tab labels, so a root path
            // shows e.g. "Internal" rather than its folder name.
            displayname = mapRootToDisplayname.get(newPath);
            if (displayname == null) {
                displayname = SmartDriveUtils.getFolderNameFromPath(newPath);
            }
        }
        return displayname;
    }

    /**
     * Add all local SD card roots to the bottom of the breadcrumb (use to navigating over them with the spinner)
     *
     * @param pathToExclude the path to exclude in the list (probably current path)
     * @param newPath       the current path; if it is not below the internal root, the internal root is added last
     */
    private void addLocalRootsToBreadcrumb(String pathToExclude, String newPath) {

        BreadcrumbItem biTemp = null;

        // Reloads the root list because the internal root is removed from it further down.
        initLocalRoots();

        /*
         * Get canonical path of current path to avoid wrong breadcrumb jumps
		 * later. If we didn't compare the real canonical paths, the following
		 * scenario would be broken: - this has to be accessible by path: S -
		 * this has to be accessible by path: S/./ - breadcrumb should say: S -
		 * user's current path S/ should now not be added to the breadcrumb as
		 * it's there already (the same file, accessed by two different paths!)
		 */
        String canonicalToExclude = getCanonicalOrAbsolutePath(pathToExclude);

        // add local roots
        String absolutePathInternal;
        String displayNameInternal = null;
        // Only the first root matching the external storage directory is treated as internal; the
        // loop stops there.
        for (String localRoot : localRootList) {
            try {
                absolutePathInternal = Environment.getExternalStorageDirectory().getCanonicalPath();
            } catch (IOException e) {
                absolutePathInternal = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            if (localRoot.equals(absolutePathInternal)) {
                // first element (this is the internal SD card)
                displayNameInternal = mContext.getString(R.string.common_tab_title_internal);
                BreadcrumbItem bi = new BreadcrumbItem(displayNameInternal, localRoot, true,
                        BreadcrumbItem.ItemType.INTERNAL_ROOT);

                // if first element is equal to path to exclude, don't add it to
                // breadcrumb
                if (!localRoot.equals(canonicalToExclude)) {

                    // if new path from user is given and it is not in the local root, put it at the end at the last sd card position
                    if (newPath == null || newPath.startsWith(localRoot)) {
                        mBreadcrumbItems.add(bi);
                    } else {
                        // Held back and appended after the SD card items so an unrelated internal
                        // root comes last.
                        biTemp = bi;
                    }

                }
                mapRootToDisplayname.put(bi.getAbsolutePath(), bi.getDisplayName());
                internalRoot = localRoot;
                break;
            }
        }

        if (internalRoot != null) {
            // Removed so the SD card loop below does not label the internal storage as an SD card.
            localRootList.remove(internalRoot);
        }

        // add SD card items
        int i = 1;
        String sdcardLabelBase = mContext.getString(R.string.common_tab_title_local);
        String sdcardLabelSuffix = "";
        for (String abspath : localRootList) {
            // With a single SD card the label has no number; with several they are numbered from 1
            // in list order.
            if (localRootList.size() > 1) {
                // add suffix counter if there is more than one SD card
                sdcardLabelSuffix = " " + i++;
            }

            String displayName = sdcardLabelBase + sdcardLabelSuffix;

            // add abspath to special property
            if (abspath.equals(canonicalToExclude)) {
                // if first element is equal to path to exclude, don't add it to
                // breadcrumb
                mapRootToDisplayname.put(abspath, displayName);
            } else {
                BreadcrumbItem bi = new BreadcrumbItem(displayName, abspath, true, BreadcrumbItem.ItemType.SD_ROOT);
                mBreadcrumbItems.add(bi);
                mapRootToDisplayname.put(abspath, displayName);
            }

        }

        // internal root outside of the current path goes last
        if (biTemp != null) {
            mBreadcrumbItems.add(biTemp);
        }

    }

    /**
     * @return the canonical path of the path to exclude, or its absolute path if that fails; null for null
     */
    private String getCanonicalOrAbsolutePath(String pathToExclude) {
        String canonicalPath = null;
        File file;
        if (pathToExclude != null) {
            file = new File(pathToExclude);
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = file.getAbsolutePath();
            }
        }
        return canonicalPath;
    }

    /**
     * Resets the local roots' properties and fills the local root list again.
     */
    private void initLocalRoots() {
        localRootList.clear();
        mapRootToDisplayname.clear();
        internalRoot = null;
        // Replaces the cleared list with a fresh one, so the clear above only affects the old list
        // object.
        localRootList = SmartDriveUtils.getLocalRootList();
    }

    /**
     * Joins segments up to and including the one at lastIndex, e.g. "a/b/c" with 1 gives "a/b".
     */
    private String getPathUntil(String fullPath, int lastIndex) {
        String[] pathItems = fullPath.split(SmartDriveConstants.FILESYSTEM_SEPARATOR);
        String result = "";
        String pathItem;
        // Ends only through the break; if lastIndex is past the last segment, indexing past the
        // end throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i >= 0; i++) {
            pathItem = pathItems[i];
            result += pathItem;
            if (i == lastIndex) {
                break;
            } else {
                result += SmartDriveConstants.FILESYSTEM_SEPARATOR;
            }
        }
        return result;
    }

    public interface OnBreadcrumbSelectedListener {
        // Called when a breadcrumb entry was selected
        public void onBreadcrumbSelected(String newPath);
    }

    public String getBreadcrumbDisplayName() {
        return mBreadcrumbDisplayName;
    }

}
