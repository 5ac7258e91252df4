/*
 * Sets up the hosting activity's action bar for normal browsing or for selection, and updates its
 * title while items are selected. The constructor casts the activity to SmartDrive, so any other
 * activity type throws ClassCastException. activateActionBarNormal switches to list navigation
 * without a title. activateActionBarForSelection switches to standard navigation with a title,
 * which updateTitle then fills from the selection count.
 */
package de.sydevia.smartdrive.activity.utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.SmartDrive;

public class ActionBarUtil {

    private SmartDrive mActivity;
    private ActionBar mActionBar;

    public ActionBarUtil(SherlockFragmentActivity activity) {
        mActivity = (SmartDrive) activity;
        mActionBar = activity.getSupportActionBar();
    }

    public void activateActionBarNormal() {
        mActionBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.actionbar_bg_grad));
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    public void activateActionBarForSelection() {
        mActionBar.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.actionbar_bg_grad));
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // title
        mActionBar.setDisplayShowTitleEnabled(true);
        // home button
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    /**
     * totalItemCount is ignored, because only the checked count decides the title and subtitle.
     */
    public void updateActionBarForSelection(int checkedItemCount, int totalItemCount) {
        updateTitle(checkedItemCount);
    }

    /**
     * For 0 items, title and subtitle are cleared. For 1, the singular string is used; for 2 or
     * more, the plural one. In both cases the title is the activity's breadcrumb display name, and
     * the subtitle string is formatted with the count.
     */
    public void updateTitle(int checkedItemCount) {
        switch (checkedItemCount) {
            case 0:
                mActionBar.setTitle(null);
                mActionBar.setSubtitle(null);
                break;
            case 1:
                mActionBar.setTitle(mActivity.getBreadcrumbDisplayName());
                mActionBar.setSubtitle(mActivity.getString(R.string.actionbar_selection_items_single,
                        checkedItemCount));
                break;
            default:
                mActionBar.setTitle(mActivity.getBreadcrumbDisplayName());
                mActionBar.setSubtitle(mActivity.getString(R.string.actionbar_selection_items_multiple,
                        checkedItemCount));
        }
    }
}
