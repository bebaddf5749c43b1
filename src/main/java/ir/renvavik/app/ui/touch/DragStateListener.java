package ir.renvavik.app.ui.touch;

/**
 * Listener for when an item is touched.
 */
public interface DragStateListener {

    /**
     * Called when the item leaves the idle state.
     */
    void onItemSelected();

    /**
     * Called after the base callback has finished with the item.
     */
    void onItemCleared();
}
