/*
 * Shows the images of one folder as a thumbnail grid and returns the chosen grid position to the
 * calling screen. The caller's extras pick a local folder or a remote folder, and a background
 * task builds the adapter from it. Local image files are listed directly, while remote thumbnails
 * are reused from disk or downloaded first. The sorted path list, the adapter and, for remote
 * folders, the path-to-file map are all filled from the same sorted list. A grid position
 * therefore means the same image in the adapter and in the context-menu actions, which read these
 * collections once loading ends.
 */
package de.sydevia.smartdrive.gallery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.sydevia.smartdrive.R;
import de.sydevia.smartdrive.business.model.RemoteFile;
import de.sydevia.smartdrive.data.RemoteFileContentProvider;
import de.sydevia.smartdrive.data.json.JsonAccessStrategy;
import de.sydevia.smartdrive.fragment.ImageZoomFragment;
import de.sydevia.smartdrive.gallery.ui.adapter.GridImageAdapter;
import de.sydevia.smartdrive.gallery.utils.CopyImageTask;
import de.sydevia.smartdrive.task.command.Open;
import de.sydevia.smartdrive.task.util.BooleanAsyncCallback;
import de.sydevia.smartdrive.task.util.PathHolder;
import de.sydevia.smartdrive.utils.RemoteFileHelper;
import de.sydevia.smartdrive.utils.SmartDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridGalleryActivity extends SherlockActivity
{

  private static final String LOGTAG = GridGalleryActivity.class.getSimpleName();

  private static final int DIALOG_LOAD_IMAGES = 1123;

  private static final int DIALOG_LOAD_IMAGES_PROGRESS = DIALOG_LOAD_IMAGES + 1;

  /**
   * The key is built from the simple class name, so it reads "GridGalleryActivity.is.local";
   * callers must use the constant rather than a literal.
   */
  public static final String EXTRA_IS_LOCAL = LOGTAG.concat(".is.local");

  public static final String EXTRA_FOLDER = LOGTAG.concat(".folder");

  /**
   * Defaults to true, so an intent without this extra is treated as a local folder.
   */
  private boolean mIsLocal = true;

  private String mCurrentFilePath;

  private GridView mGridView;

  private GridImageAdapter mAdapter;

  /**
   * Keyed by thumbnail file name, with the remote file's display name as value; filled only by the
   * remote loader.
   */
  private final Map<String, String> imageNameMap = new HashMap<String, String>();
  /**
   * Keyed by the thumbnail's absolute path, which is what imagePaths holds in remote mode, so a
   * grid position can be turned back into its remote file.
   */
  private final Map<String, RemoteFile> imageUriMap = new HashMap<String, RemoteFile>();
  
  /**
   * Index i holds the path shown at grid position i, because it is appended from the same sorted
   * list the adapter receives; context-menu actions rely on this alignment.
   */
  private final List<String> imagePaths = new ArrayList<String>();
  
  /**
   * Created on the first download and then reused for later ones.
   */
  private Open open = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gallery);
    
    mGridView = (GridView) findViewById(R.id.gridview);
    
    registerForContextMenu(mGridView);

    Intent intent = getIntent();
        
    // Loading starts only when a non-blank folder extra is present; otherwise the grid stays empty
    // with no adapter.
    if (intent != null)
    {
      mIsLocal = intent.getBooleanExtra(EXTRA_IS_LOCAL, true);

      mCurrentFilePath = getIntent().getStringExtra(EXTRA_FOLDER);
      
      if (mCurrentFilePath != null && mCurrentFilePath.trim().length() > 0)
      {
        if (mIsLocal)
        {
          new LoadingLocalThumbs().execute(mCurrentFilePath);
        }
        else
        {
          new LoadingRemoteThumbs().execute(mCurrentFilePath);
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Before loading finishes there is no adapter, so a rotation then does nothing; afterwards
    // only the visible range of positions is reloaded.
    if (mAdapter != null && mGridView != null)
    {
      mAdapter.reloadImages(mGridView.getFirstVisiblePosition(),
          mGridView.getLastVisiblePosition());
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;

    // Managed dialogs are created once per id and cached; the local loader calls removeDialog so
    // that the next showDialog builds a fresh one.
    if (id == DIALOG_LOAD_IMAGES)
    {
      ProgressDialog loadingDialog = new ProgressDialog(this);

      result = loadingDialog;

      loadingDialog.setMessage(getString(R.string.dialog_grid_info_loading));
      // Not cancelable, so the user waits until the local listing finishes and the task removes
      // it.
      loadingDialog.setCancelable(false);
    }
    else if (id == DIALOG_LOAD_IMAGES_PROGRESS)
    {
      ProgressDialog d = new ProgressDialog(this, ProgressDialog.STYLE_HORIZONTAL);

      result = d;
    }
    else
    {
      result = super.onCreateDialog(id);
    }

    return result;
  }
  
  @Override
  protected void onDestroy () 
  { 
    super.onDestroy();
  }
  
  private void setupGridView(GridView gridView, GridImageAdapter adapter)
  {
    mAdapter = adapter;

    gridView.setAdapter(adapter);

    // The adapter also receives scroll events, so it can react to which cells are on screen.
    gridView.setOnScrollListener(adapter);
    
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
      {
        setPositionAndClose(position);
      }
    });
  }
  
  /**
   * Returns the position under the upload key, so the caller can tell an import request from a
   * plain selection; the activity finishes right after.
   */
  private void setPositionAndImport(int position)
  {
    Intent result = new Intent();
    
    result.putExtra(ImageZoomFragment.GRID_SELECTION_UPLOAD, position);
    
    setResult(Activity.RESULT_OK, result);
    
    finish();
  }
  
  /**
   * Same result shape as the import path but under the plain selection key, used by taps and the
   * "open" menu entry.
   */
  private void setPositionAndClose(int position)
  {
    Intent result = new Intent();
    
    result.putExtra(ImageZoomFragment.GRID_SELECTION, position);
    
    setResult(Activity.RESULT_OK, result);
    
    finish();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    getMenuInflater().inflate(R.menu.context_menu_img_grid, menu);
    
    // Only one of download and upload survives: local grids offer upload, remote grids offer
    // download.
    if (mIsLocal)
    {
      menu.removeItem(R.id.menu_grid_download);
    }
    else
    {
      menu.removeItem(R.id.menu_grid_upload);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
    switch (item.getItemId())
    {
      // Every branch reads the position from the adapter menu info, which relies on the menu being
      // registered on the grid view.
      case R.id.menu_grid_open:
      {
        setPositionAndClose(info.position);
        
        break;
      }
      case R.id.menu_grid_share:
      {
        String imagePath = imagePaths.get(info.position);
      
        if (mIsLocal)
        {
          Intent intent = SmartDriveUtils.buildShareIntentForImage(this, imagePath);
          
          startActivity(Intent.createChooser(intent, getString(R.string.imageview_share_menu_title)));
        }
        else
        {
          // In remote mode imagePaths holds thumbnail paths, so the map lookup yields the remote
          // file that the copy task then shares.
          RemoteFile rf = imageUriMap.get(imagePath);
          
          CopyImageTask ciTask = new CopyImageTask(this, true, false);
          ciTask.execute(rf);
        }
        
        break;
      }
      case R.id.menu_grid_download:
      {
        // In remote mode this is the thumbnail path, and rf is the matching remote entry used for
        // the actual open.
        final String path = imagePaths.get(info.position);
        
        final RemoteFile rf = imageUriMap.get(path);
        
        BooleanAsyncCallback openCallback = new BooleanAsyncCallback()
        {
          @Override
          public void onSuccess(Boolean commandResult)
          {
            if (commandResult)
            {
              Uri fileUri = Uri.parse("file://" + path);
              
              sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
              
              if (mIsLocal)
              {
                Intent intent = SmartDriveUtils.buildStartIntent(path);
                
                startActivity(intent);
              }
              else
              {
                // the original, as the viewer's download opens it, with its state after the download
                CopyImageTask ciTask = new CopyImageTask(GridGalleryActivity.this, false, true);
                
                ciTask.execute(RemoteFileHelper.getRemoteFileFromPathNoPercentTrick(rf.getUri()));
              }
            }
          }
        };
        
        // Remote opens use the remote URI rather than the thumbnail path, and the holder marks it
        // as a file, not a folder.
        PathHolder pathHolder = new PathHolder(mIsLocal ? path : rf.getUri(), PathHolder.PathType.FILE);
        
        if (open == null)
        {
          open = new Open(this);
        }
        
        open.openAsync(pathHolder, openCallback);
        
        break;
      }
      case R.id.menu_grid_upload:
      {
        setPositionAndImport(info.position);
        
        break;
      }
      default: 
      {
        break;
      }
    }
    
    // True is returned for every item, including unknown ids, so the selection is always reported
    // as consumed.
    return true;
  }
  
  /**
   * Shows the blocking dialog before listing and removes it in onPostExecute whether or not an
   * adapter was built.
   */
  private class LoadingLocalThumbs extends AsyncTask<String, Void, GridImageAdapter>
  {
    @Override
    protected void onPreExecute()
    {
      showDialog(DIALOG_LOAD_IMAGES);
    }

    @Override
    protected GridImageAdapter doInBackground(String... params)
    {
      GridImageAdapter adapter = null;
      
      if (params != null && params.length > 0)
      {
        List<File> files = new ArrayList<File>();
       
        File folder = new File(params[0]);
        
        // listFiles returns null when the folder cannot be read or listed; nothing is then shown.
        File[] children = folder.listFiles();
        // Only regular files whose names look like images are kept; subfolders are skipped.
        if (folder.exists() && folder.isDirectory() && children != null)
        {
          for (File file : children)
          {
            if (file.isFile() && SmartDriveUtils.isFilenameSuggestsImageFile(file.getAbsolutePath()))
            {
              files.add(file);
            }
          }
        }
        
        // Sorted by plain file name with String.compareTo, so it is case-sensitive: "B.jpg" comes
        // before "a.jpg".
        Collections.sort(files, new Comparator<File>()
        {
          @Override
          public int compare(File lhs, File rhs)
          {
            return lhs.getName().compareTo(rhs.getName());
          }
        });
        
        // imagePaths is filled from the sorted list before the adapter gets it, keeping both in
        // the same order.
        for (File file : files)
        {
          imagePaths.add(file.getAbsolutePath());
        }
       
        adapter = new GridImageAdapter(GridGalleryActivity.this, files, true);
      }
      
      return adapter;
    }
    
    @Override
    protected void onPostExecute(GridImageAdapter result) 
    {
      if (result != null)
      {
        setupGridView(mGridView, result);
      }
      
      removeDialog(DIALOG_LOAD_IMAGES);
    }
  }
  
  private class LoadingRemoteThumbs extends AsyncTask<String, Integer, GridImageAdapter>
  {
    /**
     * The dialog and its views are built in the constructor, so the task must be created on the UI
     * thread.
     */
    private final AlertDialog dialog;
    
    private final TextView info;
    private final TextView progressInfo;
    private final ProgressBar progress;
    
    private int max;
    
    public LoadingRemoteThumbs()
    {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View dialogView = inflater.inflate(R.layout.dialog_download, null);
    
      info = (TextView) dialogView.findViewById(R.id.dialog_download_info);
      info.setText(R.string.dialog_grid_info_loading);
      
      progressInfo = (TextView) dialogView.findViewById(R.id.dialog_download_transfered_info);
      
      progress = (ProgressBar) dialogView.findViewById(R.id.dialog_download_progress);
      progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_color));
      progress.setProgress(0);
      // Starts indeterminate and narrow (wrap_content); the first progress update widens it and
      // switches to a percentage.
      progress.setIndeterminate(true);
      
      ViewGroup.LayoutParams params = progress.getLayoutParams();
      params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
          
      progress.setLayoutParams(params);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(GridGalleryActivity.this);
      builder.setView(dialogView);
      builder.setCancelable(true);
      
      this.dialog = builder.create();
    }
    
    @Override
    protected void onPreExecute()
    {
      this.dialog.show();
    }
    
    @Override
    protected GridImageAdapter doInBackground(String... params)
    {
      GridImageAdapter adapter = null;
      
      if (params != null && params.length > 0)
      {
        List<File> pictures = new ArrayList<File>();
        
        JsonAccessStrategy jsonStrategy = new JsonAccessStrategy();
        
        RemoteFile[] rfs = RemoteFileHelper.loadFiles(Uri.withAppendedPath(RemoteFileContentProvider.URI_ENTRIES_OF_FOLDER,
            SmartDriveUtils.encodeWithPercentReplacement(params[0])));
        
        // The first pass only counts matching entries, so the total is known before the first
        // progress report; both passes use the same filter.
        max = 0;
        
        for (RemoteFile rf : rfs)
        {
          if (!rf.isDirectory() && SmartDriveUtils.isFilenameSuggestsImageFile(rf.getUri()) && rf.getViewerThumbnailUrl() != null)
          {
            max++;
          }
        }
        
        int i = 1;
        
        for (RemoteFile rf : rfs)
        {
          if (!rf.isDirectory() && SmartDriveUtils.isFilenameSuggestsImageFile(rf.getUri()) && rf.getViewerThumbnailUrl() != null)
          {
            String thumbPath = RemoteFileHelper.generateViewerThumbPath(rf);
            
            File thumb = SmartDriveUtils.fileFromPath(thumbPath);
            long lastModified = rf.getLastModified();
            
            // A thumbnail already on disk is reused; otherwise it is downloaded with the remote
            // modification time, and is kept only if the download reports success and the file
            // exists.
            if (thumb.exists())
            {
              pictures.add(thumb);
            }
            else
            {
              boolean result = jsonStrategy.downloadThumb(rf.getViewerThumbnailUrl(), thumb.getAbsolutePath(), lastModified);
              
              if (result && thumb.exists())
              {
                pictures.add(thumb);
              }
            }
            
            // The mapping is recorded even when the download failed, and the counter advances for
            // every matching entry, so the progress text still reaches max.
            imageUriMap.put(thumb.getAbsolutePath(), rf);
            imageNameMap.put(thumb.getName(), rf.getName());
            
            publishProgress(i++);
          }
        }
        
        // Orders thumbnails by the remote file's name rather than the thumbnail file name; any
        // file missing from the map sorts to the front.
        Collections.sort(pictures, new Comparator<File>()
        {
          @Override
          public int compare(File lhs, File rhs)
          {
            int result;
            
            if (!imageUriMap.containsKey(lhs.getAbsolutePath()))
            {
              result = -1;
            }
            else if (!imageUriMap.containsKey(rhs.getAbsolutePath()))
            {
              result = 1;
            }
            else
            {
              String lhsFileName = imageUriMap.get(lhs.getAbsolutePath()).getName();
              String rhsFileName = imageUriMap.get(rhs.getAbsolutePath()).getName();
              
              result = lhsFileName.compareTo(rhsFileName);
            }
            
            return result;
          }
        });
        
        for (File file : pictures)
        {
          imagePaths.add(file.getAbsolutePath());
        }
        
        adapter = new GridImageAdapter(GridGalleryActivity.this, pictures, false);
      }
      
      return adapter;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values)
    {
      // Once the count reaches max, the text switches from loading to preparing, because sorting
      // and adapter creation still follow.
      if (values[0] < max)
      {
        info.setText(R.string.dialog_grid_info_loading);
      }
      else
      {
        info.setText(R.string.dialog_grid_info_prepare);
      }
      
      progressInfo.setText(values[0] + " / " + max);
      
      // Integer percentage: with max 3, step 1 gives 1*100/3 = 33 and step 3 gives 100.
      int progressValue = values[0] * 100 / max;
      
      progress.setIndeterminate(false);
      
      ViewGroup.LayoutParams params = progress.getLayoutParams();
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    
      progress.setLayoutParams(params);
      progress.setProgress(progressValue);
    }
    
    @Override
    protected void onPostExecute(GridImageAdapter result) 
    {
      if (result != null)
      {
        setupGridView(mGridView, result);
      }
  
      // The exception is swallowed so that closing a dialog whose window is no longer attached
      // does not crash the end of the task.
      try 
      {
        this.dialog.cancel();
      } 
      catch (IllegalArgumentException e)
      {
        
      }
    }
  }
}
