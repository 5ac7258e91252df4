package de.sydevia.smartdrive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.sydevia.smartdrive.R;

/**
 * Provide a simple image view.
 */
public class GalleryImageFragment extends SherlockFragment {

    /**
     * Inflate and return the view of a single gallery image.
     * 
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false so the container, not the inflater, attaches the view. Adding it
        // here too would add it twice.
        return inflater.inflate(R.layout.gallery_image, container, false);
    }
}
