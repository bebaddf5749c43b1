/*
 * Lays a flat list of items out as a grid inside a list view by making each list row a horizontal
 * LinearLayout of equal-width cells. updateColumns sets columnCount from the screen width in dp,
 * getCount turns the item count into a row count, and getView fills row p with the items starting
 * at p*columnCount, asking the subclass for each cell's content through getCellView. Rows and
 * cells are reused: existing cells are refilled or hidden instead of rebuilt.
 */
package ir.renvavik.app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ir.renvavik.app.AppUtils;

import java.util.List;

public abstract class GridRowAdapter<T> extends ArrayAdapter<T> {

    /**
     * Items per row, set to 1 by the two-argument constructor and recomputed by updateColumns;
     * getCount and getView both divide by it, so it must be at least 1.
     */
    protected Integer columnCount;
    /**
     * Width in dp of one column, as computed by updateColumns.
     */
    protected int columnWidth;
    protected Activity activity;

    private final boolean compactMode = false;

    private static final AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

    public GridRowAdapter(Activity activity, List<T> objects, Integer columnCount) {
        super(activity, 0, objects);
        this.activity = activity;
        this.columnCount = columnCount;
    }

    public GridRowAdapter(Activity activity, List<T> objects) {
        this(activity, objects, 1);
    }

    /**
     * Example: with 360dp available and a minimum of 100, this gives 3 columns of 120dp each,
     * while a minimum of 400 gives a single 360dp column.
     */
    public void updateColumns(float minColumnWidth) {
        float availableWidth = getAvailableWidthDp();
        if (minColumnWidth >= availableWidth)
            columnCount = 1;
        else
            columnCount = (int) (availableWidth / minColumnWidth);
        columnWidth = (int) (availableWidth / columnCount);
    }

    @Override
    public int getCount() {
        // Rounds up so that a partly filled last row still counts: 7 items in 3 columns give
        // (7+2)/3 = 3 rows.
        return (super.getCount() + columnCount - 1) / columnCount;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not item ids, because each list position is a whole row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView != null)
            row = (LinearLayout) convertView;
        else {
            row = new LinearLayout(activity);
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Mirrors the row horizontally, so the first item of each row appears at the right
            // edge.
            row.setRotationY(180);
        }

        int i = 0;
        // Row position p covers the flat item indexes p*columnCount up to
        // p*columnCount+columnCount-1, and i counts the cell within the row.
        for (int j = columnCount * position; j < columnCount * position + columnCount; j++) {
            if (i < row.getChildCount()) {
                FrameLayout cell = (FrameLayout) row.getChildAt(i);
                if (j < super.getCount()){
                    View cellView = cell.getChildAt(0);
                    // For a reused cell the returned view is ignored, so getCellView must update
                    // the passed cellView in place. The returned view is only added when the cell
                    // was empty.
                    View newView = getCellView(j, getItem(j), cellView);
                    if (cellView != null)
                        cellView.setVisibility(View.VISIBLE);
                    else if (newView != null)
                        cell.addView(newView);
                }
                else {
                    // Indexes past the end of the list occur only in the last row. Their cells
                    // stay in the row, but their content is hidden, so the filled cells keep their
                    // widths.
                    View cellView = cell.getChildAt(0);
                    if (cellView != null)
                        cellView.setVisibility(View.GONE);
                }
            } else {
                FrameLayout cell = new FrameLayout(activity);
                cell.setLayoutParams(cellParams);
                int padding = (int) AppUtils.dpToPx(activity, 4);
                // 4dp left and right, 8dp on top, and no bottom padding.
                cell.setPadding(padding, padding * 2, padding, 0);
                if (j < super.getCount())
                    cell.addView(getCellView(j, getItem(j), null));
                row.addView(cell);
            }
            i++;
        }

        return row;
    }

    protected abstract View getCellView(int position, T item, View convertView);

    protected float getAvailableWidthDp() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Converts pixels to dp; for example, 1080px at density 3 is 360dp.
        return metrics.widthPixels / metrics.density;
    }
}
