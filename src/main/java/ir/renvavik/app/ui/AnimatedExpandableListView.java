/*
 * expandGroupAnimated marks the group as openingGroup in the adapter for 250 ms, and every child
 * view the adapter builds in that time gets a grow animation. The timer clears the mark only if no
 * other group was marked since. collapseGroupAnimated shrinks the group's child rows on screen and
 * collapses the group once the animation ends, or at once if none is shown. With an adapter of
 * another kind, expandGroupAnimated only expands.
 */
package ir.renvavik.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can open and close with an animation: the children of an
 * opening group grow into place, those of a closing group shrink away before it collapses. Its
 * adapter must extend AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    static final int ANIMATION_DURATION = 250;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            this.adapter = (AnimatedExpandableListAdapter) adapter;
        }
    }

    public boolean expandGroupAnimated(final int groupPos) {
        if (adapter != null) {
            // Set before expandGroup, so child views built for this expansion see the mark.
            adapter.openingGroup = groupPos;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clears only its own mark. If group 2 opens and then group 5 within 250 ms,
                    // group 2's timer leaves openingGroup at 5.
                    if (adapter.openingGroup == groupPos) adapter.openingGroup = -1;
                }
            }, ANIMATION_DURATION);
        }
        return expandGroup(groupPos);
    }

    public boolean collapseGroupAnimated(final int groupPos) {
        // A group that is already collapsed returns false without animating.
        if (!isGroupExpanded(groupPos)) return false;
        boolean animating = false;
        for (int i = 0; i < getChildCount(); i++) {
            // i counts on-screen rows from the first visible one, so the sum is the flat position
            // that is decoded into group and child.
            long position = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(position) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(position) == groupPos) {
                getChildAt(i).startAnimation(scale(1, 0));
                animating = true;
            }
        }
        // When none of the group's children is on screen, it collapses at once and returns
        // collapseGroup's result.
        if (!animating) return collapseGroup(groupPos);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs when the shrink ends. true has already been returned, so collapseGroup's
                // own result is not passed on.
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        return true;
    }

    static Animation scale(float fromY, float toY) {
        // Scales height only, about the view's top-left corner, for 250 ms.
        Animation animation = new ScaleAnimation(1, 1, fromY, toY);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    /**
     * Subclasses make child rows in createChildView and count them in getChildItemCount; rows of a
     * group that is opening get the grow animation here.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * -1 means no group is opening.
         */
        int openingGroup = -1;

        public abstract View createChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getChildItemCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = createChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Any child of the marked group built during the 250 ms grows, including rows that
            // appear by scrolling.
            if (groupPosition == openingGroup) view.startAnimation(scale(0, 1));
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Subclasses supply the child count only through getChildItemCount.
            return getChildItemCount(groupPosition);
        }
    }
}
