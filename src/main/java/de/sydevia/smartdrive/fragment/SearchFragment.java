package de.sydevia.smartdrive.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.activity.SmartDrive;
import de.sydevia.smartdrive.activity.dialogs.FragmentDialogManager;
import de.sydevia.smartdrive.business.AsyncCallback;
import de.sydevia.smartdrive.business.FileCommand;
import de.sydevia.smartdrive.business.SmartDriveException;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.business.state.OfflineAvailableState;
import de.sydevia.smartdrive.data.FileListViewHolder;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.RemoteFileListAdapter;
import de.sydevia.smartdrive.data.SelectableFileArrayAdapter;
import de.sydevia.smartdrive.data.SelectionChangedListener;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.task.command.Open;
import de.sydevia.smartdrive.task.command.Search;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;
import de.sydevia.smartdrive.utils.ThumbCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The search fragment is responsible for performing the search on
 * the given path. It searches for files on the server or on the 
 * local device depending on the path setting.
 */
public class SearchFragment extends SherlockListFragment implements SelectionChangedListener {
  
  public static final String QUERY = "searchQuery";
  public static final String PATH = "searchPath";
  
  private static final String LOGTAG = SearchFragment.class.getSimpleName();
  
  public static final int SEARCH_QUERY_MIN_LENGTH = 3;
  
  private SherlockFragmentActivity mActivity;
  private Context mContext;
  private View mView;
  private String mQuery;
  private String mPath;
  private ProgressDialog progressDialog;
  private ArrayList<File> result = null;
  private String lastSearchRoot = null;
  private Open open = null;
  
  /**
   * The super implementation is called to have the fragment 
   * initialized. A reference to the associated activity is 
   * stored in a field for convenience.
   * <br/><br/>
   * The search path and query are extracted from the arguments
   * and stored in member fields.
   * 
   * @param   savedInstanceState  interface from Android framework
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mActivity = getSherlockActivity();
    // The application context is kept because it outlives the activity; it is used for toasts,
    // adapters and intents.
    mContext = mActivity.getApplicationContext();
    
    final Bundle args = getArguments();
    if (args == null)
    {
      throw new IllegalArgumentException("arguments must be set for this fragment");
    }
    
    // Both arguments are required; a missing path or query throws here, so the rest of the class
    // can use mPath and mQuery without null checks.
    if (args.getString(PATH) == null || args.getString(QUERY) == null)
    {
      throw new IllegalArgumentException("path and query cannot be null in the arguments");
    }
    else
    {
      mPath = args.getString(PATH);
      mQuery = args.getString(QUERY);
    }
  }
  
  /**
   * Called by the Fragment framework to retrieve the view
   * that has been loaded from a layout xml file.<br/><br/>
   * 
   * A reference to the loaded view is kept in a member 
   * variable and the list view is initialized.
   * 
   * @param   inflater  instance of LayoutInflater used to inflate views
   * @param   container container the view is attached to or set as content
   * @param   savedInstanceState  contains data prematurely saved to restore state
   * @return  loaded view
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, 
      Bundle savedInstanceState) 
  {
    mView = inflater.inflate(R.layout.search, container, false);
    initListView();
    return mView;
  }
  
  /**
   * Performs the search again each time the fragment resumes.
   */
  @Override
  public void onResume()
  {
    // Searching in onResume repeats the query each time the fragment comes back, and rebuilds the
    // list adapter and breadcrumb.
    handleSearchRequest(mQuery);
    super.onResume();
  }

  /**
   * The results' adapter stops observing the thumbnail cache with the list it fills.
   */
  @Override
  public void onDestroyView()
  {
    stopObservingThumbs();
    super.onDestroyView();
  }

  private void stopObservingThumbs()
  {
    ListAdapter shown = ((ListView) mView.findViewById(android.R.id.list)).getAdapter();
    if (shown instanceof RemoteFileListAdapter) {
      ThumbCache.getInstance().deleteObserver((RemoteFileListAdapter) shown);
    }
  }
  
  /**
   * Sets up the breadcrumb, hides the select-all checkbox and
   * registers the click handling of the result list.
   */
  private void initListView()
  {
    View bread = mView.findViewById(R.id.breadcrumb);
    bread.setBackgroundColor(getResources().
        getColor(android.R.color.darker_gray));
    
    mView.findViewById(R.id.breadcrumb_path).setVisibility(View.VISIBLE);
    mView.findViewById(R.id.select_all).setVisibility(View.GONE);

    
    ListView lv = (ListView) mView.findViewById(android.R.id.list);
    
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        FileListViewHolder h = (FileListViewHolder) view.getTag();
        String remoteOrLocalUri = h.remoteUri;
        
        // Remote folders carry this mime type; a null mime type marks a local item, whose list
        // entry is a File.
        if ("application/directory".equals(h.mimeType))
        {
          // is remote folder clicked
          openRemoteFolder(remoteOrLocalUri);
        }
        else if (h.mimeType == null)
        {
          // probably any local object (File or Folder)
          File file = (File) adapter.getItemAtPosition(position);
          
          // Local items are opened as a folder in SmartDrive or as a file by type.
          if (file.isDirectory())
          {
            // is local folder
            openLocalFolder(file);
          }
          else
          {
            // is local file
            openLocalFile(file);
          }
        }
        else
        {
          // any remote file... already synced (offline available) or not
          openRemoteFile(remoteOrLocalUri);
        }
      }
      
      private void openRemoteFile(String remoteOrLocalUri)
      {
        // user has clicked on a remote file
        if (remoteOrLocalUri != null && SmartDriveUtils.isRemoteFile(remoteOrLocalUri))
        {
          // start sync and open asynchronously with progress dialog
          new SyncAndOpenRemoteFileTask().execute(remoteOrLocalUri);
        }
      }
      
      private void openLocalFile(final File file)
      {
        // Images are shown in the gallery directly, without going through Open.
        if (SmartDriveUtils.isFilenameSuggestsImageFile(file.getPath()))
        {
          // start intent to view the image in the gallery
          Intent intent = SmartDriveUtils.buildLocalGalleryIntent(mContext, file.getPath());
          startActivity(intent);
        }
        else
        {
          // open is an async task itself
          BooleanAsyncCallback openCallback = new BooleanAsyncCallback() {

            @Override
            public void onSuccess(Boolean commandResult) {
              // Open reports through this callback; false means no way to show the file was found.
              if (commandResult == true) {
                // This is the final asynchronous callback
                // the file can now be viewed in the default
                // activity for this file type
                Uri uri = Uri.parse("file://" + file.getPath());
                
                // let the media scanner pick up the file before it is opened
                getSherlockActivity().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                
                final Intent openIntent = SmartDriveUtils.buildStartIntent(file.getPath());
                startActivity(openIntent);
              }
              else {
                // user informed about error
                FragmentDialogManager fdm = new FragmentDialogManager(getFragmentManager(),
                    getSherlockActivity(), null);
                fdm.showUnsupportedFileTypeDialog();
              }
            }
            
          };
          
          PathHolder pathHolder = new PathHolder(file.getPath(), PathHolder.PathType.FILE);
          
          if (open == null)
          {
            open = new Open(getSherlockActivity());
          }
          open.openAsync(pathHolder, openCallback);
        }
      }
      
      private void openLocalFolder(File file)
      {
        // user has clicked on a local folder, open it in SmartDrive
        Intent intent = new Intent(mContext, SmartDrive.class);
        intent.putExtra("localUri", file.getPath());
        // SINGLE_TOP reuses an existing SmartDrive activity at the top of the stack instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
      
      private void openRemoteFolder(String remoteOrLocalUri)
      {
        // user has clicked on remote folder, open it in SmartDrive
        Intent intent = new Intent(mContext, SmartDrive.class);
        intent.putExtra("remoteUri", remoteOrLocalUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
    };
    
    lv.setOnItemClickListener(listener);
  }
  
  /**
   * Shows the query in the breadcrumb and performs the search.
   * 
   * @param query search query
   */
  private void handleSearchRequest(String query) {
    // The list view setup is repeated on every search so that the breadcrumb and click listener
    // are set even after the view is recreated.
    initListView();
    String label = getString(R.string.search_label) + " " + query;
    
    TextView tv = (TextView) mView.findViewById(R.id.breadcrumb_path);
    tv.setTextColor(getResources().getColor(android.R.color.black));
    tv.setText(label);
    
    // Queries under the minimum length, SEARCH_QUERY_MIN_LENGTH being 3, only show a toast and are
    // neither searched nor saved to history.
    if (SmartDriveUtils.isSearchQueryTooShort(query)) {
      handleQueryTooShort();
    }
    else {
      // The query is trimmed and lowercased in the default locale before it is stored in history
      // and searched, so "  Foo " and "foo" are the same query.
      String normalizedQuery = query.trim().toLowerCase(Locale.getDefault());
      saveQueryToHistory(normalizedQuery);

      // "-" marks the remote root; executeRemoteSearch turns it into "." before searching.
      if (mPath.equals("-")) {
        executeRemoteSearch(normalizedQuery);
      } else {
        // a remote path is searched on the server
        if (SmartDriveUtils.isRemoteFile(mPath)) {
          executeRemoteSearch(normalizedQuery);
        } else {
          // Search in the local file system
          executeLocalSearch(normalizedQuery);
        }
      }
    }
  }
  
  /**
   * Informs the user that the query was too short
   */
  private void handleQueryTooShort() {
    String errormsg = getText(R.string.search_error_query_too_short).toString();
    Toast.makeText(mContext, errormsg, Toast.LENGTH_LONG).show();
  }
  
  /**
   * This method invokes search, register the callback and 
   * cares about the prepare and finish steps. As the search
   * takes some time, it is performed asynchronously. As the
   * UI will be updated afterwards, callbacks are used.
   * 
   * @param   queryString query that the user enterd
   */
  private void executeLocalSearch(String queryString)
  {
    resetEmptyMessage();
    
    AsyncCallback localSearchCallback = new AsyncCallback() {

      @Override
      public void onProgressUpdate(FileCommand fileCommand) {
      }

      @Override
      public void onPreExecute() {
        ListView list = (ListView) mView.findViewById(android.R.id.list);
        // The list starts with an empty adapter so stale results disappear while the local search
        // runs.
        SelectableFileArrayAdapter adapter = new SelectableFileArrayAdapter(
            mContext, R.layout.entry, new ArrayList<File>());
        adapter.setSelectionChangedListener(SearchFragment.this);
        adapter.setSearchView();
        list.setAdapter(adapter);
        list.setOnScrollListener(adapter);
      }

      @Override
      public void onPostExecute(FileCommand fileCommand) {
        switch (fileCommand.getType()) {
        case SEARCH:
          // The result and search root are kept in fields; showResultsInListview needs both to be
          // non-null.
          result = fileCommand.getResultFileArrayList();
          lastSearchRoot = fileCommand.getFolderPath();
          showResultsInListview();
          break;
        case OPEN:
          String destination = fileCommand.getDestination();
          mActivity.sendBroadcast(
              new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                  Uri.parse("file://" + destination)));
          Intent open = SmartDriveUtils.buildStartIntent(destination);
          List<ResolveInfo> openList = mActivity.getPackageManager()
              .queryIntentActivities(open, PackageManager.MATCH_DEFAULT_ONLY);

          // A chooser is used only when no activity resolves the intent by default.
          if (openList != null && !openList.isEmpty()) {
            startActivity(open);
          } else {
            startActivity(Intent.createChooser(open, ""));
          }
          break;
        default:
          throw new UnsupportedOperationException("FileCommand: '"
              + fileCommand + "' not supported yet");
        }

      }
    };
    
    final Search<ArrayList<File>> search = Search.createForLocal(mActivity);
    PathHolder searchInFolder = new PathHolder(mPath, PathHolder.PathType.FOLDER);
    search.searchAsync(searchInFolder, queryString, localSearchCallback);
  }
  
  /*
   * This method invokes search, register the callback and 
   * cares about the prepare and finish steps. As the search
   * takes some time, it is performed asynchronously. As the
   * UI will be updated afterwards, callbacks are used.
   * 
   * @param   queryString query that the user enterd
   */
  private void executeRemoteSearch(String queryString)
  {
    /*
     * The path '-' stands for the remote root, which the
     * search addresses with the relative path '.'.
     */
    if ("-".equals(mPath)) {
      this.mPath = ".";
    }
    
    // Without an allowed network connection the empty view gets the offline message and no search
    // is started.
    if (SmartDriveUtils.isNetworkConnectionAllowed() == false)
    {
      CharSequence message = getText(R.string.search_error_offline_msg);
      TextView tv = (TextView) mView.findViewById(android.R.id.empty);
      tv.setText(message);
    }
    else
    {
      
      // The empty text is reset first because an earlier offline attempt may have replaced it.
      resetEmptyMessage();
    
      AsyncCallback remoteSearchCallback = new AsyncCallback() {
    
        @Override
        public void onProgressUpdate(FileCommand fileCommand) {}
    
        @Override
        public void onPreExecute() {}
    
        @Override
        public void onPostExecute(FileCommand fileCommand) {
          switch (fileCommand.getType()) {
          case SEARCH:
            
            ((ProgressBar) mView.findViewById(R.id.searchProgressBar)).setVisibility(View.GONE);
            showEmptyMessage();
            
            RemoteFile[] res = fileCommand.getResultRemoteFiles();
            // A null result leaves the previous adapter in place.
            if (res != null) {
              stopObservingThumbs();
              ListView list = (ListView) mView.findViewById(android.R.id.list);
              RemoteFileListAdapter adapter = new RemoteFileListAdapter(mActivity, R.layout.entry, res);
    
              list.setAdapter(adapter);
              list.setOnScrollListener(adapter);
    
              // The adapter observes the thumbnail cache so that list entries can update when
              // thumbnails arrive.
              ThumbCache.getInstance().addObserver(adapter);
            }
            break;
          case OPEN:                
            // let the media scanner pick up the file before it is opened
            String destination = fileCommand.getDestination();
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
                Uri.parse("file://" + destination));
            mActivity.sendBroadcast(scan);

            Intent intentForOpen = SmartDriveUtils.buildStartIntent(destination);
            // Remote opens always go through a chooser, unlike local ones which start directly
            // when a default handler exists.
            startActivity(Intent.createChooser(intentForOpen, ""));
            break;
          default:
            throw new UnsupportedOperationException(
                "FileCommand: '" + fileCommand + "' not supported yet");
          }

        }
      };
      
      // The empty view is hidden while the search runs so it does not show before results arrive.
      hideEmptyMessage();
      ((ProgressBar) mView.findViewById(R.id.searchProgressBar)).setVisibility(View.VISIBLE);
      
      Search<RemoteFile[]> search = Search.createForRemote(mContext);
      PathHolder searchInFolder = new PathHolder(mPath, PathHolder.PathType.FOLDER);
      search.searchAsync(searchInFolder, queryString, remoteSearchCallback);
    }
  }
  
  /**
   * Every view looked up through this helper is cast to TextView, so it suits only ids such as the
   * empty view.
   */
  private TextView findViewById(final int id) {
    return (TextView) mView.findViewById(id);
  }
  
  private void showEmptyMessage()
  {
    findViewById(android.R.id.empty).
      setVisibility(View.VISIBLE);
  }
  
  private void hideEmptyMessage()
  {
    findViewById(android.R.id.empty).
      setVisibility(View.GONE);
  }
  
  private void resetEmptyMessage()
  {
    findViewById(android.R.id.empty).
      setText(R.string.search_list_is_empty);
  }
  
  private void showProgressDialog()
  {
      progressDialog = new ProgressDialog(getSherlockActivity());
      progressDialog.setMessage(getString(R.string.dialog_download_transfer_prepare));
      progressDialog.setCancelable(false);
      progressDialog.show();
  }
  
  /**
   * Saves the query in the recent search history of the
   * app's search suggestion provider.
   * 
   * @param   query   query to save to the query history
   */
  private void saveQueryToHistory(final String query)
  {
    SearchRecentSuggestions suggestions = 
      new SearchRecentSuggestions(mContext, "de.sydevia.smartdrive.SearchSuggestionProvider", 1);
    suggestions.saveRecentQuery(query, null);
  }
  
  /**
   * Abstract method from SelectionChangedListener 
   * interface that gets invoked when the selection
   * state (currently selected files) changes. This
   * means no action for SearchFragment will be 
   * performed.
   * 
   * @param   elementPaths   set of selected paths
   */
  public final void onSelectionChanged(Set<String> elementPaths) {}
  
  /**
   * After the local search has been completed this
   * method creates a listAdapter containing the result
   * of the operation and sets it on the list view
   * to show the results.
   */
  private void showResultsInListview()
  {
    // Nothing is shown until both the result list and its search root have been set by a completed
    // local search.
    if (result != null && lastSearchRoot != null) {
      ListView list = (ListView) mView.findViewById(android.R.id.list);
      
      SelectableFileArrayAdapter adapter = new SelectableFileArrayAdapter(mContext,
          R.layout.entry, new ArrayList<File>());
      
      adapter.setSelectionChangedListener(this);
      adapter.setSearchView();
      // The search root is passed to the adapter for displaying results relative to the searched
      // folder.
      adapter.setSearchRoot(lastSearchRoot);
     
      for(File file: result)
      {
        adapter.add(file);
      }
    
      list.setAdapter(adapter);
      list.setOnScrollListener(adapter);
    }
  }
  
  /**
   * Opens the local copy of the given remote file, either the
   * synced offline copy or the one in the user's temp folder.
   * 
   * @param   path    full remote path to the file with filename
   */
  private void openPreparedFile(final String path)
  {
    if (path == null)
    {
      throw new IllegalArgumentException("path cannot be null");
    }
    
    final RemoteFile remoteFileFromPath = RemoteFileHelper.getRemoteFileFromPath(path);
    String localPath;
    if (remoteFileFromPath.isOfflineAvailable())
    {
      localPath = RemoteFileHelper.getLocalPathForSynchedRemoteFile(remoteFileFromPath);
    }
    else
    {
      // Files that are not offline available are looked up in the user's temp folder with the "./"
      // prefix removed, e.g. "./docs/a.pdf" becomes tempFolder + "docs/a.pdf".
      localPath = SmartDriveUtils.getUserSpecificTempFolder() + path.replace("./", "");
    }
    
    boolean exists = new File(localPath).exists();
    
    // A missing file is only logged; the media scan and open intent are still sent for the path.
    if (!exists) {
      Log.e(LOGTAG, "file cannot be found: " + localPath);  
    }
    
    Uri localFileUri = Uri.parse("file://" + localPath);
        
    // let the media scanner pick up the file before it is opened
    mContext.sendBroadcast(
        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localFileUri));
    
    final Intent openIntent = SmartDriveUtils.buildStartIntent(localPath);
    
    boolean isAvailable;
    List<ResolveInfo> openList = mContext.getPackageManager().
    queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
    
    // If no activity handles the intent by default, a chooser is shown so the user can still pick
    // an app.
    if (openList != null && !openList.isEmpty()) {
      isAvailable = true;
    }
    else {
      isAvailable = false;
    }

    if (isAvailable)
    {
      startActivity(openIntent);
    }
    else
    {
      Intent chooser = Intent.createChooser(openIntent, "");
      startActivity(chooser);
    }
    
  }
  
  private class SyncAndOpenRemoteFileTask extends
    AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgressDialog();
    }

    @Override
    protected String doInBackground(String... params) {
      String resultPath = null;
      // Runs off the UI thread; a null or empty argument, a path with no '/' past index 0, a
      // failed listing or no cached entries all yield null, which onPostExecute reports as an
      // error dialog.
      if (params != null && params.length > 0) {
        final String path = params[0];
        
        final int indexOfSlash = path.lastIndexOf('/');

        // A slash at index 0 or none at all gives no parent folder, so the file is not synced and
        // null is returned. For "./docs/a.pdf" the parent is "./docs".
        if (indexOfSlash > 0) {
          final String parentFolder = path.substring(0, indexOfSlash);

          final Uri uri = Uri.withAppendedPath(
              RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER,
              SmartDriveUtils.encodeWithPercentReplacement(parentFolder));
          
          // The cached entries of the parent folder are compared with a fresh server listing so
          // that entries new on the server get into the content provider before the file is
          // opened.
          final RemoteFile[] cachedFiles = RemoteFileHelper.loadFiles(uri);
          final List<RemoteFile> update = new ArrayList<RemoteFile>();
          final List<RemoteFile> remove = new ArrayList<RemoteFile>();
          final List<RemoteFile> add = new ArrayList<RemoteFile>();
          
          RemoteFile[] serverFiles = null;
          
          JsonAccessStrategy jsonStrategy = new JsonAccessStrategy();
          try {
            serverFiles = jsonStrategy.ls(parentFolder);
          } catch (SmartDriveException e) {
            // no listing: the null result reaches onPostExecute, which shows the dialog on the
            // main thread
          }
          
          // Both listings must exist; if either is null nothing is written and the task reports
          // failure instead of opening.
          if (serverFiles != null && cachedFiles != null)
          {
            RemoteFileHelper.syncCachedRemoteFilesWithServer(serverFiles, cachedFiles,
                update, remove, add);

            // Only the added entries are inserted here; the update and remove lists are filled by
            // the sync helper but not written back in this task.
            int i = 0;
            final ContentValues[] values = new ContentValues[add.size()];
            for (final RemoteFile newFile : add)
            {
              final ContentValues value = newFile.asContentValues();
              // New entries are stored as not offline available, so openPreparedFile later looks
              // for them in the temp folder rather than the sync location.
              value.put("offavailable",
                  OfflineAvailableState.NOT_OFFLINE_AVAILABLE.getType());

              values[i++] = value;
            }
            
            mActivity.getContentResolver().bulkInsert(uri, values);
            
            resultPath = path;
          }
        }
      }
      
      return resultPath;
    }

    @Override
    protected void onPostExecute(final String res) {
      super.onPostExecute(res);
      // Every task shows a new dialog in onPreExecute and stores it in the shared field, so this
      // dismisses the most recent dialog.
      progressDialog.dismiss();
      
      if (res == null)
      {
        FragmentDialogManager fdm = new FragmentDialogManager(
            getFragmentManager(), mActivity, null);
        fdm.showUnsupportedFileTypeDialog();
      }
      else 
      {
        /*
         * open is an async task itself
         */
        BooleanAsyncCallback openCallback = new BooleanAsyncCallback() {

          @Override
          public void onSuccess(Boolean commandResult) {
            if (commandResult) {
              // Runs only after Open reports success, when a local copy is expected to exist.
              openPreparedFile(res);
            }
            else {
              FragmentDialogManager fdm = new FragmentDialogManager(
                  getFragmentManager(), mActivity, null);
              fdm.showUnsupportedFileTypeDialog();
            }
          }
          
        };
        
        PathHolder pathHolder = new PathHolder(res, PathHolder.PathType.FILE);
        
        // One Open instance is created lazily and shared by local and remote opens of this
        // fragment.
        if (open == null)
        {
          open = new Open(getSherlockActivity());
        }
        open.openAsync(pathHolder, openCallback);
      }
    }
    
  }
  
}
