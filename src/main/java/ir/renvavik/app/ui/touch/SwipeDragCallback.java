/*
 * Turns ItemTouchHelper gestures on a RecyclerView into calls on a TouchActionListener. A
 * long-press drag up or down reports each step as onItemMove, and a swipe toward the start or end
 * reports onItemDismiss. It also tells view holders that implement DragStateListener when a
 * gesture on them begins and ends, and it draws swiped items fading out.
 */
package ir.renvavik.app.ui.touch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Callback for swipe and drag operations on RecyclerView items.
 */
public class SwipeDragCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    private final TouchActionListener listener;
    private static Paint backgroundPaint = new Paint();

    static {
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    public SwipeDragCallback(TouchActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Same movement flags for every item
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both positions are taken from the adapter at the moment of this step. Returning true
        // tells ItemTouchHelper that the item was moved.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is not passed on, so both directions dismiss the item.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe is reported here; the end is reported from clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof DragStateListener) {
                DragStateListener itemViewHolder = (DragStateListener) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof DragStateListener) {
            DragStateListener itemViewHolder = (DragStateListener) viewHolder;
            itemViewHolder.onItemCleared();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Fade out the view as it is swiped out of the parent's bounds
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float width = viewHolder.itemView.getWidth();
            // Alpha falls linearly with distance. A 540px wide item swiped 270px either way is at
            // 0.5, and it becomes fully transparent at its own width.
            float alpha = 1.0f - Math.abs(dX) / width;
            viewHolder.itemView.setAlpha(alpha);
            // For swipes, the view is moved here instead of through the superclass; drags still
            // use the default drawing.
            viewHolder.itemView.setTranslationX(dX);
        } else
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
