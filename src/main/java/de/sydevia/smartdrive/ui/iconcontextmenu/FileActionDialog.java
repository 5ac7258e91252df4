/*
 * Shows an alert dialog whose content is a list inflated from a layout and filled by the adapter
 * the caller passes in. A tap on a row goes to the caller's click listener, with the row position
 * as the which argument. The dialog does not dismiss itself, so the caller decides what each row
 * does and whether to close the dialog.
 */
package de.sydevia.smartdrive.ui.iconcontextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.sydevia.smartdrive.R;

public class FileActionDialog extends AlertDialog {

	private static final String LOGTAG = FileActionDialog.class.getSimpleName();
	private static final Boolean DEBUG = false;
	
	// Properties
	private final DialogInterface.OnClickListener mClickListener;
	private final ListAdapter mAdapter;
	private ListView mListView;

	public FileActionDialog(Context context, Adapter adapter, DialogInterface.OnClickListener clickListener) {
		super(context);
		
		// The cast works only for a ListAdapter; any other Adapter fails here with a
		// ClassCastException.
		mAdapter = (ListAdapter)adapter;
		mClickListener = clickListener;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LayoutInflater inflater = getLayoutInflater();
    	View contentGroup = inflater.inflate(R.layout.dialog_file_action, null);
    	// setView must run before super.onCreate, because AlertDialog builds its content from the
    	// view set here.
    	this.setView(contentGroup);
    	
    	mListView = (ListView) contentGroup.findViewById(R.id.list);
    	
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				mClickListener.onClick(FileActionDialog.this, position);
			}
        });
    	
        super.onCreate(savedInstanceState);
    }
}
