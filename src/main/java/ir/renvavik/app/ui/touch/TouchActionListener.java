package ir.renvavik.app.ui.touch;

/**
 * Listener for manipulating items from a RecyclerView.
 */
public interface TouchActionListener {

    /**
     * Called with the position of the item swiped away.
     */
    void onItemDismiss(int position);

    /**
     * Called on each drag step; the callback always accepts the move.
     */
    void onItemMove(int fromPosition, int toPosition);
}
