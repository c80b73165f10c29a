/*
 * Stand-in for the Android support library's LinearLayoutManager, which no registry here serves.
 * The stand-in RecyclerView stacks its rows vertically itself; this answers the two questions the
 * app asks about them.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row wholly inside the list's visible area, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getVisibility() != View.GONE && child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getChildLayoutPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        // Dropped until set on a list; the support class keeps it for its first layout.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }
}
