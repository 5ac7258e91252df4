package de.sydevia.smartdrive.data;

import java.util.Set;

/**
 * Notifies a listener about changes of the selection of items from an adapter.
 */
public interface SelectionChangedListener {

    /**
     * Notify that the selection of the adapter has changed.
     * 
     * @param selectedItems The new set of selected items. The content depends on the type of adapter.
     */
    public void onSelectionChanged(Set<String> selectedItems);
}
