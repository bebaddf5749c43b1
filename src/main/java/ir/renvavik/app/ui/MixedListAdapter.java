/*
 * Presents items split into consecutive sections as one list, with a header row before every
 * non-empty section. sectionSizes gives how many list items belong to each section, in order.
 * rebuildHeaders turns these sizes into the list positions of the headers. getView uses those
 * positions to choose between a header view and an item view, shifting item positions back by the
 * number of headers before them.
 */
package ir.renvavik.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MixedListAdapter<T> extends ArrayAdapter<T> {
    /**
     * Overwritten with sectionSizes.length in both the constructor and setSectionSizes.
     */
    private int sectionCount = 3;
    private ArrayList<Integer> headerPositions = new ArrayList<>();
    private HashMap<Integer, Integer> positionMap = new HashMap<>();
    protected int[] sectionSizes;

    @Override
    public int getViewTypeCount() {
        // Type 0 is a header and type 1 an item, as returned by getItemViewType, so a recycled
        // convertView comes from a row of the same kind.
        return 2;
    }

    public MixedListAdapter(Activity activity, List<T> objects, int [] sectionSizes) {
        super(activity, 0, objects);
        this.sectionSizes = sectionSizes;
        sectionCount = sectionSizes.length;

        rebuildHeaders();
    }

    public void setSectionSizes(int[] sizes) {
        this.sectionSizes = sizes;
        sectionCount = sizes.length;
        rebuildHeaders();
    }

    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < headerPositions.size(); i++) {
            if (position == headerPositions.get(i))
                return 0;
        }

        return 1;
    }

    @Override
    public int getCount() {
        // Counts every item plus one row per non-empty section. This lines up with the header
        // positions only when the section sizes add up to the item count.
        return super.getCount() + headerPositions.size();
    }

    private int getSectionIndex(int position) {
        // Only header positions are keys, so this may be called only where getItemViewType returns
        // 0.
        return positionMap.get(position);
    }

    // Number of headers before given position
    private int countHeadersBefore(int position) {
        int count = 0;
        for (int i = 0; i < headerPositions.size(); i++) {
            if (position > headerPositions.get(i))
                count++;
        }
        return count;
    }

    private void rebuildHeaders() {
        headerPositions.clear();
        positionMap.clear();
        // Example: sizes {2, 0, 3} put headers at 0 (section 0) and 3 (section 2). The empty
        // section gets no header and takes no positions.
        int position = 0;
        for (int i = 0; i < sectionCount; i++) {
            if (sectionSizes[i] != 0) {
                headerPositions.add(position);
                positionMap.put(position, i);
                position += 1 + sectionSizes[i];
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0)
            return getHeaderView(getSectionIndex(position), convertView);
        else
            return getItemView(getItem(position - countHeadersBefore(position)), convertView);
    }

    protected abstract View getHeaderView(int section, View convertView);

    protected abstract View getItemView(T item, View convertView);
}
