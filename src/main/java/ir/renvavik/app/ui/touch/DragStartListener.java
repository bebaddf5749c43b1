package ir.renvavik.app.ui.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Listener for manual initiation of a drag.
 */
public interface DragStartListener {

    /**
     * Receives the holder that should start being dragged.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
