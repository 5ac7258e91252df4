package de.sydevia.smartdrive.data;

/**
 * General interface for a {@link ListView} where entries can be selected.
 */
public abstract interface SelectableAdapter {

    /**
     * Sets if the entries of the adapter are supposed to be selectable.
     * 
     * @param selectable If the entries are selectable
     */
    public void setSelectable(boolean selectable);

    /**
     * Sets a listener that can react on changes in the selection of the entries.
     * 
     * @param listener The listener
     */
    public void setSelectionChangedListener(SelectionChangedListener listener);

    /**
     * Retrieves the currently set listener for selection changes.
     * 
     * @return The listener or {@code null} if there is none
     */
    public SelectionChangedListener getSelectionChangedListener();

    /**
     * Removes a currently set selection change listener.
     */
    public void removeSelectionChangedListener();

    /**
     * Checks whether this adapters entries are selectable.
     * 
     * @return If the entries are selectable
     */
    public boolean isSelectable();

    /**
     * Finds the position of the item in the adapter that has the specified name. This method is not the same thing as
     * {@link ArrayAdapter#getPosition(Object)} which returns the position of the object in the array of backing data.
     * 
     * @param itemName The item name to find
     * @return The position of the specified item or {@code -1} if not found
     */
    public int getItemPosition(String itemName);
}
