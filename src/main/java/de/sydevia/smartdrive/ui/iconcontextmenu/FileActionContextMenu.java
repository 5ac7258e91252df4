/*
 * Shows the items of a menu resource as a list in a FileActionDialog and reports the tapped item
 * to a listener. The menu is inflated once in the constructor. The disable methods then remove
 * items from it, and show() takes a snapshot of whatever items remain. A tap closes the dialog and
 * passes the item, together with the current info object, to the listener. Removals can't be
 * undone on an instance, so they must come before show().
 */
package de.sydevia.smartdrive.ui.iconcontextmenu;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.sydevia.smartdrive.R;

/**
 * The action menu of the explorers: the items of a menu resource, less those that were disabled,
 * shown as a list in a FileActionDialog. A tap hands the item and the info to the listener.
 */
public class FileActionContextMenu
{
	public static interface FileActionContextItemSelectedListener
	{
		void onContextItemSelected(MenuItem item, Object info);
	}

	private final Activity mActivity;
	private final Menu mMenu;
	private FileActionContextItemSelectedListener mListener;
	private Object mInfo;

	public FileActionContextMenu(Activity activity, int menuResId)
	{
		mActivity = activity;
		// The PopupMenu only supplies an empty Menu to inflate into; its anchor view is never
		// attached and the popup itself is never shown.
		mMenu = new PopupMenu(activity, new View(activity)).getMenu();
		new MenuInflater(activity).inflate(menuResId, mMenu);
	}

	public void setOnIconContextItemSelectedListener(FileActionContextItemSelectedListener listener)
	{
		mListener = listener;
	}

	public void setInfo(Object info)
	{
		mInfo = info;
	}

	public void disableCopy() { mMenu.removeItem(R.id.menu_copy); }

	public void disableDelete() { mMenu.removeItem(R.id.menu_delete); }

	public void disableImport() { mMenu.removeItem(R.id.menu_import); }

	public void disableMove() { mMenu.removeItem(R.id.menu_move); }

	public void disableMultiselect() { mMenu.removeItem(R.id.menu_multiselect); }

	public void disableNewFolder() { mMenu.removeItem(R.id.menu_new_folder); }

	public void disableOffAvailable() { mMenu.removeItem(R.id.menu_off_avail); }

	public void disableRename() { mMenu.removeItem(R.id.menu_rename); }

	public void disableSelectAll() { mMenu.removeItem(R.id.menu_select_all); }

	public void disableShare() { mMenu.removeItem(R.id.menu_share); }

	public void disableUpload() { mMenu.removeItem(R.id.menu_upload); }

	public void show()
	{
		// The list is copied in menu order so that the dialog's position index "which" picks out
		// the same item the row showed.
		final List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < mMenu.size(); i++) {
			items.add(mMenu.getItem(i));
		}
		ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mActivity, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The cast holds because the root view of simple_list_item_1 is a TextView; the
				// adapter's own text is replaced by the item title.
				TextView row = (TextView) super.getView(position, convertView, parent);
				MenuItem item = getItem(position);
				row.setText(item.getTitle());
				// The item icon is placed to the left of the title; an item with no icon shows
				// text only.
				row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				row.setCompoundDrawablePadding(16);
				return row;
			}
		};
		new FileActionDialog(mActivity, adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The dialog closes even when no listener is set. mInfo is read at the moment of
				// the tap, so the value from the last setInfo call wins.
				dialog.dismiss();
				if (mListener != null) {
					mListener.onContextItemSelected(items.get(which), mInfo);
				}
			}
		}).show();
	}
}
