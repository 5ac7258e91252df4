/*
 * Holds one breadcrumb entry: the name shown, the path it leads to, whether it appears in the
 * drop-down list, and a fixed item type. The type is set once in the constructor and picks the
 * icon in getIconDrawableId. The three-argument constructor sets it to FOLDER. toString returns
 * the display name, which is what ArrayAdapter shows in the closed spinner.
 */
package de.sydevia.smartdrive.activity.utils;

import de.sydevia.smartdrive.R;

public class BreadcrumbItem {

    private String displayName, absolutePath;
    private boolean showInList;
    /**
     * Public and final, so callers read it directly but cannot change it after construction.
     */
    public final ItemType itemType;

    public BreadcrumbItem(String displayName, String absolutePath, boolean showInList, ItemType itemType) {
        this.displayName = displayName;
        this.absolutePath = absolutePath;
        setShowInList(showInList);
        this.itemType = itemType;
    }

    public BreadcrumbItem(String displayname, String absolutepath, boolean showInList) {
        this(displayname, absolutepath, showInList, ItemType.FOLDER);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public boolean isShowInList() {
        return showInList;
    }

    public void setShowInList(boolean showInList) {
        this.showInList = showInList;
    }

    /**
     * @return the icon - either a folder, the standard local SD card or the SmartDrive cloud symbol
     */
    public int getIconDrawableId() {
        int iconId;
        // SD_ROOT and INTERNAL_ROOT use the same SD card icon. FOLDER falls to the default branch
        // and gets the folder icon.
        switch (itemType) {
            case SD_ROOT:
                iconId = R.drawable.ic_tab_sdcard_active;
                break;
            case INTERNAL_ROOT:
                iconId = R.drawable.ic_tab_sdcard_active;
                break;
            case SMARTDRIVE_ROOT:
                iconId = R.drawable.ic_tab_smartdrive_active;
                break;
            default:
                // a normal folder
                iconId = R.drawable.ic_folder;
        }
        return iconId;
    }

    static enum ItemType {
        FOLDER,
        SMARTDRIVE_ROOT,
        INTERNAL_ROOT,
        SD_ROOT
    }

}
