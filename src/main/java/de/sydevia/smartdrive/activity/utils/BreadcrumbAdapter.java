/*
 * Builds the drop-down rows of the breadcrumb spinner from a list of BreadcrumbItem objects. The
 * closed spinner uses ArrayAdapter's default view with the given layout, which shows each item's
 * toString, its display name. Only the drop-down rows are built here, in getCustomView.
 */
package de.sydevia.smartdrive.activity.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.sydevia.smartdrive.R;

import java.util.ArrayList;

public class BreadcrumbAdapter<T> extends ArrayAdapter<BreadcrumbItem> {

    private final ArrayList<BreadcrumbItem> mBreadcrumbItems;
    private final Context mContext;

    public BreadcrumbAdapter(Context context, ArrayList<BreadcrumbItem> breadcrumbItems) {
        super(context, R.layout.sherlock_spinner_item, breadcrumbItems);
        mContext = context;
        mBreadcrumbItems = breadcrumbItems;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * A new row is inflated on every call. Items not shown in the list get the hidden layout with
     * no text or icon set. Visible items get their name, an icon chosen by item type, and, for
     * roots, a special background.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator = LayoutInflater.from(mContext);
        BreadcrumbItem breadcrumbItem = mBreadcrumbItems.get(position);
        View view;
        if (!breadcrumbItem.isShowInList()) {
            view = inflator.inflate(R.layout.breadcrumb_item_hidden, null);
        } else {
            view = inflator.inflate(R.layout.breadcrumb_item, null);

            // text
            TextView tv = (TextView) view.findViewById(R.id.breadcrumb_item_text);
            tv.setText(breadcrumbItem.getDisplayName());

            // Every type other than FOLDER is a root, and roots get a distinct background that
            // sets them apart from ordinary folders.
            if (breadcrumbItem.itemType != BreadcrumbItem.ItemType.FOLDER) {
                view.setBackgroundResource(R.drawable.actionbar_navlist_entry_special);
            }

			/*
			 * Icon
			 */
            ImageView iv = (ImageView) view.findViewById(R.id.breadcrumb_item_icon);
            Drawable drawableIcon = mContext.getResources().getDrawable(breadcrumbItem.getIconDrawableId());
            iv.setImageDrawable(drawableIcon);
        }
        return view;
    }

}
