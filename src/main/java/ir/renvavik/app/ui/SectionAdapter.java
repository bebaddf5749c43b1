package ir.renvavik.app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A header row before each non-empty section, then that section's items in grid rows of as many
 * columns as the item width allows. Sections follow sectionSizes; a section's header keeps its
 * index in sectionSizes even when empty sections before it are skipped.
 */
public abstract class SectionAdapter<T> extends BaseAdapter {

    protected int backgroundColor;
    private final Activity activity;
    private final List<T> items;
    private final int[] sectionSizes;
    private int columnCount = 1;
    /** One entry per list row: -1 - section for a header, else the index of the row's first item. */
    private final ArrayList<Integer> rows = new ArrayList<>();
    /** For each row, the index after its last item (header rows: unused). */
    private final ArrayList<Integer> rowEnds = new ArrayList<>();

    public SectionAdapter(Activity activity, List<T> items, int[] sectionSizes) {
        this.activity = activity;
        this.items = items;
        this.sectionSizes = sectionSizes;
        buildRows();
    }

    /** Fits as many columns of this width (dp) as the screen holds, at least one. */
    public void setItemWidth(float dp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float availableWidth = metrics.widthPixels / metrics.density;
        columnCount = dp >= availableWidth ? 1 : (int) (availableWidth / dp);
        buildRows();
        notifyDataSetChanged();
    }

    private void buildRows() {
        rows.clear();
        rowEnds.clear();
        int start = 0;
        for (int section = 0; section < sectionSizes.length; section++) {
            int end = start + sectionSizes[section];
            if (end > start) {
                rows.add(-1 - section);
                rowEnds.add(start);
            }
            for (int i = start; i < end; i += columnCount) {
                rows.add(i);
                rowEnds.add(Math.min(i + columnCount, end));
            }
            start = end;
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position) < 0 ? null : items.get(rows.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) < 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int first = rows.get(position);
        if (first < 0)
            return getHeaderView(-1 - first, convertView);

        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Mirrored like GridRowAdapter's rows, so the first item sits at the right edge.
            row.setRotationY(180);
        }
        row.setBackgroundColor(backgroundColor);
        for (int c = 0; c < columnCount; c++) {
            FrameLayout cell;
            if (c < row.getChildCount()) {
                cell = (FrameLayout) row.getChildAt(c);
            } else {
                cell = new FrameLayout(activity);
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(cell);
            }
            View itemView = cell.getChildAt(0);
            int index = first + c;
            if (index < rowEnds.get(position)) {
                View view = getView(index, items.get(index), itemView);
                if (itemView == null)
                    cell.addView(view);
                else
                    itemView.setVisibility(View.VISIBLE);
            } else if (itemView != null) {
                // An empty slot keeps its cell so every column keeps the same width
                itemView.setVisibility(View.GONE);
            }
        }
        return row;
    }

    /** Fills (or makes, when convertView is null) the view of the item at this index. */
    public abstract View getView(int position, T item, View convertView);

    protected abstract View getHeaderView(int sectionIndex, View convertView);
}
