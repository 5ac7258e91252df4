/*
 * Inflates the static help screen layout as the fragment's view without attaching it to the
 * container; it holds no state and handles no input.
 */
package de.sydevia.smartdrive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.sydevia.smartdrive.R;

public class HelpScreenFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.helpscreen, container, false);
    }

}
