/*
 * Binds a list of local files to list rows and tracks which of them are checked, keyed by absolute
 * path. getView inflates a row, or reuses one, and fills its icon, name, info text, optional
 * folder line and checkbox. Checkbox events, selectAll, deselectAll and setSelectedItems all
 * change one shared path set, and the listener hears of changes from the first three. Image-file
 * thumbnails load through LocalImageLoader at once until the list reports a scroll-state change,
 * and after that only from retrieveThumbnails. Each notifyDataSetChanged rebuilds the alphabetical
 * section index used for fast scrolling.
 */
package de.sydevia.smartdrive.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.fragment.LocalExplorerFragment;
import de.sydevia.smartdrive.utils.FileIconUtil;
import de.sydevia.smartdrive.utils.LocalImageLoader;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectableFileArrayAdapter extends ArrayAdapter<File> implements OnCheckedChangeListener, SelectableAdapter,
    OnScrollListener, SectionIndexer {
  private final LayoutInflater mInflater;
  private final Resources mResources;
  private final List<File> mFiles;
  private final FileIconUtil mFileIconUtil;

  /**
   * Absolute paths of the checked files; getView reads it to restore each checkbox when a row is
   * bound.
   */
  private final Set<String> mSelected = new HashSet<String>();
  private SelectionChangedListener mSelectionChangedListener;

  private LocalExplorerFragment mLocalFragment = null;
  private boolean mSelectable = false;
  /**
   * Set only by setSearchView; it picks the layout at inflation and whether holder.folder is
   * filled, so it must be set before the first getView call.
   */
  private boolean mSearch = false;
  private int absolutePathCutAt;

  // Headers for each section in alphabet
  private HashMap<String, Integer> mAlphaIndexer;
  /**
   * Sorted labels from the keys of mAlphaIndexer, each "#" or an uppercased first character.
   */
  private String[] mSections;

  /**
   * True after any scroll-state change and reset on every data change; while true, getView shows a
   * placeholder and defers thumbnail loading.
   */
  private boolean mHasScrolled = false;

  // keys=index values=imageview
  private final Map<Integer, ImageView> mImageViewMap;

  // caching and loading of images
  private final LocalImageLoader mImageLoader;

  // Fonts for the explorer
  private Typeface robotoBold = null, robotoRegular = null;

  /**
   * Optional; when set, fast scroll is enabled on it after each data change.
   */
  private ListView mListView = null;

  /**
   * Constructor of SelectableFileArrayAdapter
   */
  public SelectableFileArrayAdapter(Context context, int textViewResourceId, List<File> files) {
    super(context, textViewResourceId, files);
    mImageLoader = new LocalImageLoader(context);
    mInflater = LayoutInflater.from(context);
    mFileIconUtil = new FileIconUtil(context);
    mResources = context.getResources();
    // Keeps the caller's list, which getItem, getAll and getItemPosition read directly.
    mFiles = files;
    mImageViewMap = new HashMap<Integer, ImageView>(mFiles.size());

    // Fonts are applied in getView only when both are non-null, so a failure here leaves the
    // default typefaces.
    try {
      robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
      robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    } catch (RuntimeException exception) {

    }
  }

  @Override
  public void notifyDataSetInvalidated() {
    super.notifyDataSetInvalidated();
    // Restarts the non-deferred state, so the next bound image rows load their thumbnails
    // directly.
    mHasScrolled = false;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final File file = getItem(position);
    // getItem reads mFiles directly, so a null entry yields a null row view.
    if (file == null) return null;

    // New rows inflate and cache their child views in a FileListViewHolder; recycled rows reuse
    // the holder from their tag.
    if (convertView == null) {
      if (mSearch) {
        convertView = mInflater.inflate(R.layout.entry_search, null);
      } else {
        convertView = mInflater.inflate(R.layout.entry, null);
      }

      final FileListViewHolder holder = new FileListViewHolder();
      holder.checkbox = (CheckBox) convertView.findViewById(R.id.file_entry_checkbox);

      // The listener is attached to rows inflated while selectable; rows created earlier get it
      // when they are bound after setSelectable(true).
      if (mSelectable) {
        holder.checkbox.setOnCheckedChangeListener(this);
      }

      if (mSelectable) {
        // Posted to the row's queue, so it runs after the current inflation instead of during it.
        convertView.post(SmartDriveUtils.getTouchDelegateActionForEntryCheckbox(convertView, holder.checkbox));
      }

      holder.icon = (ImageView) convertView.findViewById(R.id.file_entry_icon);
      holder.name = (TextView) convertView.findViewById(R.id.file_entry_name);
      holder.info = (TextView) convertView.findViewById(R.id.file_entry_info);
      holder.uri = Uri.parse(file.getAbsolutePath());

      if (mSearch) {
        holder.folder = (TextView) convertView.findViewById(R.id.file_entry_folder);
      }

      holder.imageViewSync = (ImageView) convertView.findViewById(R.id.file_entry_sync);
      holder.imageViewSync.setVisibility(View.GONE);

      if (robotoBold != null && robotoRegular != null) {
        holder.name.setTypeface(robotoBold);
        holder.info.setTypeface(robotoRegular);

        if (mSearch) {
          holder.folder.setTypeface(robotoRegular);
        }
      }
      convertView.setTag(holder);

      // The context menu is registered only for rows inflated while the fragment is not in
      // action-mode selection.
      if (mLocalFragment != null && !mLocalFragment.mActionModeSelection) {
        mLocalFragment.registerForContextMenu(convertView);
      }
    }

    if (mLocalFragment != null) {
      // Set again on every bind so the click reports the current file and position; a recycled row
      // would otherwise report its earlier item.
      convertView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mLocalFragment != null) {
            mLocalFragment.onItemClick(file, position);
          }
        }
      });
    }

    final FileListViewHolder holder = (FileListViewHolder) convertView.getTag();

    if (!mSearch) {
      // The path stored here is what onCheckedChanged reads to update mSelected; search rows skip
      // it.
      holder.checkbox.setTag(file.getAbsolutePath());
    }
    holder.name.setText(file.getName());

    if (mSearch) {
      holder.folder.setText(file.getParentFile().getAbsolutePath());
    }

    holder.name.setTextColor(mResources.getColorStateList(R.drawable.explorer_list_color_text_entry));
    holder.info.setTextColor(mResources.getColorStateList(R.drawable.explorer_list_color_text_entry_info));

    holder.uri = Uri.parse(file.getAbsolutePath());

    if (file.isDirectory()) {
      holder.icon.setImageResource(R.drawable.ic_folder);
      // file.list() returns null when the directory cannot be listed, so the count falls back to
      // 0.
      int count = file.list() == null ? 0 : file.list().length;
      holder.info.setText(SmartDriveUtils.getInfoString(mResources, file.lastModified(), count, true));
      holder.isFolder = true;
    } else {
      holder.isFolder = false;
      if (SmartDriveUtils.isFilenameSuggestsImageFile(file.getAbsolutePath())) {
        // Lets retrieveThumbnails find this row's image view by position once scrolling settles.
        mImageViewMap.put(Integer.valueOf(position), holder.icon);
        // load bitmap only when no scrolling takes place
        if (mHasScrolled) {
          // After a scroll the placeholder is shown and the view only registered with the loader;
          // retrieveThumbnails later loads the bitmap.
          holder.icon.setImageResource(R.drawable.ic_image);
          mImageLoader.updateMap(holder.icon, file);
        } else {
          mImageLoader.displayImage(file, holder.icon);
        }
      } else {
        int icon = mFileIconUtil.getFileIcon(file.getAbsolutePath());
        holder.icon.setImageResource(icon);
      }
      holder.info.setText(SmartDriveUtils.getInfoStringDateTime(mResources, file.lastModified(), file.length(), false));
    }

    if (mSelectable) {
      // With the listener in place, setChecked fires only when the box state differs, and then
      // with a value that already matches mSelected, so the early returns in onCheckedChanged
      // leave the set and listener untouched.
      holder.checkbox.setOnCheckedChangeListener(this);
      holder.checkbox.setChecked(mSelected.contains(file.getAbsolutePath()));
      holder.checkbox.setVisibility(View.VISIBLE);     
    } else if(!mSearch) {
      holder.checkbox.setVisibility(View.GONE);
    }

    return convertView;
  }

  public void selectAll() {
    // Adds every path in mFiles; paths selected earlier stay in the set even if they are no longer
    // listed.
    mSelected.addAll(getAll());
    if (mSelectionChangedListener != null) {
      mSelectionChangedListener.onSelectionChanged(mSelected);
    }
    // Rebinds the rows so the checkboxes show the new set.
    notifyDataSetChanged();
  }

  public void deselectAll() {
    mSelected.clear();
    if (mSelectionChangedListener != null) {
      mSelectionChangedListener.onSelectionChanged(mSelected);
    }
    notifyDataSetChanged();
  }

  /**
   * Builds a new set on each call, so duplicate files give one path.
   */
  public Set<String> getAll() {
    final Set<String> allItems = new HashSet<String>();
    for (final File file : mFiles) {
      allItems.add(file.getAbsolutePath());
    }
    return allItems;
  }

  @Override
  public void clear() {
    super.clear();
    // Cached thumbnails are dropped together with the items.
    mImageLoader.clearCache();
  }

  @Override
  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    // The path getView stored in the checkbox tag.
    final String path = (String) buttonView.getTag();

    if (isChecked) {
      // Repeated events for an unchanged state return here, which keeps rebinding in getView from
      // notifying the listener.
      if (mSelected.contains(path)) {
        return;
      }
      mSelected.add(path);

    } else {
      if (!mSelected.contains(path)) {
        return;
      }
      mSelected.remove(path);
    }

    // Without a listener the set still changes but there is no notification or redraw.
    if (mSelectionChangedListener != null) {
      mSelectionChangedListener.onSelectionChanged(mSelected);
      notifyDataSetChanged();
    }
  }

  @Override
  public boolean isSelectable() {
    return mSelectable;
  }

  @Override
  public void setSelectable(final boolean selectable) {
    mSelectable = selectable;
    notifyDataSetChanged();
  }

  @Override
  public void setSelectionChangedListener(final SelectionChangedListener listener) {
    mSelectionChangedListener = listener;
  }

  @Override
  public SelectionChangedListener getSelectionChangedListener() {
    return mSelectionChangedListener;
  }

  @Override
  public void removeSelectionChangedListener() {
    mSelectionChangedListener = null;
  }

  public Set<String> getSelected() {
    // Returns the field itself, so callers see later changes and their edits change the selection.
    return mSelected;
  }

  public void setSearchView() {
    this.mSearch = true;
  }

  public void setSearchRoot(String root) {
    this.absolutePathCutAt = root.length();
  }

  @Override
  public int getItemPosition(String itemName) {
    // linear search by file name
    if (itemName != null && itemName.length() > 0) {
      for (int i = 0; i < mFiles.size(); i++) {
        if (mFiles.get(i).getName().equals(itemName)) {
          return i;
        }
      }
    }
    return -1;
  }

  public void setFragment(LocalExplorerFragment fragment) {
    this.mLocalFragment = fragment;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Every state change, flinging included, marks the list as scrolled, so later binds defer
    // image loading.
    mHasScrolled = true;

    // Thumbnails are fetched on idle or touch scroll, but not during a fling.
    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
      retrieveThumbnails(view);
    }
  }

  private void retrieveThumbnails(AbsListView view) {
    for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
      // Skips positions at or past the current count, which the visible range can include after
      // the data shrinks, and directories, which get no thumbnail.
      if (getCount() == 0 || i >= getCount() || getItem(i).isDirectory()) {
        // folder or out of range
      } else {
        // The image view comes from mImageViewMap, filled in getView for image files at that
        // position.
        mImageLoader.displayImage(getItem(i), mImageViewMap.get(Integer.valueOf(i)));
      }
    }
  }

  public void setSelectedItems(Set<String> selectedItems) {
    // Merges into the current selection without clearing it, notifying the listener or redrawing.
    mSelected.addAll(selectedItems);
  }

  private void setupSections() {
    mAlphaIndexer = new HashMap<String, Integer>();
    int size = getCount();

    // a hashmap that stores data from a _list in form of (FIRST_LETTER, _POSITION)
    // iteration backwards ensures the resulting hashmap has the smallest values
    for (int i = size - 1; i >= 0; i--) {
      final File element = getItem(i);

      // first character of the file name as uppercase, replace this by any other function to alter the index
      String ch;

      // Determine if the filename is starting with a number or a letter
      try {
        // A name whose first character parses as an integer, e.g. "7notes.txt", goes to "#";
        // otherwise the first character is uppercased, so "apple" and "Avocado" share "A".
        Integer.valueOf(element.getName().substring(0, 1));

        // No exception - it's an integer
        ch = "#";
      } catch (NumberFormatException e) {
        // Exception thrown - it's a letter
        ch = element.getName().toUpperCase().substring(0, 1);
      }

      // put the current section into the filesindexer with
      // ch = char at first position
      // i = index in the list
      mAlphaIndexer.put(ch, i);
    }

    // convert Set into an ArrayList that we can sort then
    Set<String> keys = mAlphaIndexer.keySet();

    // A HashMap key set has no order, so the keys are copied into a list and sorted; "#" sorts
    // before "A" because its character code is lower.
    Iterator<String> it = keys.iterator();
    ArrayList<String> keyList = new ArrayList<String>();

    while (it.hasNext()) {
      String key = it.next();
      keyList.add(key);
    }

    Collections.sort(keyList);

    // convert the this list of all section headers (chars) into an array
    mSections = new String[keyList.size()];
    keyList.toArray(mSections);
  }

  @Override
  public Object[] getSections() {
    return mSections;
  }

  // get the position for a given section
  @Override
  public int getPositionForSection(int section) {
    int pos = 0;

    // No GetKey of a map function - so assemble the key ourself by iterating over the fast scroller sections array and
    // retrieving the corresponding
    // value from the HashMap
    if (section >= mSections.length) {
      // A section index past the last label yields the number of labels.
      pos = mAlphaIndexer.size();
    } else {
      String standardSection = mSections[section];
      // setupSections walked backwards, so this is the first position for the label, e.g. files
      // Bar, baz, Cat give B to 0 and C to 2.
      pos = mAlphaIndexer.get(standardSection);
    }

    return pos;
  }

  @Override
  public int getSectionForPosition(int position) {
    return 0;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Sections are rebuilt on every change, including selection-only redraws from selectAll and
    // deselectAll.
    setupSections();
    // Newly bound image rows load directly again until the next scroll-state change.
    mHasScrolled = false;

    if (mListView != null) {
      mListView.setFastScrollEnabled(true);
    }
  }

  @Override
  public File getItem(int position) {
    return mFiles.get(position);
  }

  @Override
  public long getItemId(int position) {
    // IDs are positions, so an ID changes when the list order changes.
    return position;
  }

  public void setListView(ListView mListView) {
    this.mListView = mListView;
  }

}
