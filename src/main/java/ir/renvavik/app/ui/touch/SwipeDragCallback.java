package ir.renvavik.app.ui.touch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

/**
 * Callback for swipe and drag operations on RecyclerView items.
 */
public class SwipeDragCallback extends android.support.v7.widget.a.a_2.a_3 {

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
    public int a(RecyclerView recyclerView, RecyclerView.v viewHolder) {
        // Same movement flags for every item
        return b(3, 48);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.v source, RecyclerView.v target) {
        // Forwards both positions and returns true, so the move is never refused.
        listener.onItemMove(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.v viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.e());
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public boolean b() {
        return true;
    }

    @Override
    public void b(RecyclerView.v viewHolder, int actionState) {
        // Any state other than idle
        if (actionState != 0) {
            // Holders that do not implement DragStateListener are skipped.
            if (viewHolder instanceof DragStateListener) {
                DragStateListener itemViewHolder = (DragStateListener) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.b(viewHolder, actionState);
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.v viewHolder) {
        // The item is reported as cleared only after the base handling has run.
        super.c(recyclerView, viewHolder);

        if (viewHolder instanceof DragStateListener) {
            DragStateListener itemViewHolder = (DragStateListener) viewHolder;
            itemViewHolder.onItemCleared();
        }
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.v viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Fade out the view as it is swiped out of the parent's bounds
        if (actionState == 1) {
            float width = viewHolder.a.getWidth();
            // Alpha drops linearly with swipe distance. On a 400-pixel-wide view, dX of -100 gives
            // 0.75, and a full width gives 0.
            float alpha = 1.0f - Math.abs(dX) / width;
            viewHolder.a.setAlpha(alpha);
            viewHolder.a.setTranslationX(dX);
        } else
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
