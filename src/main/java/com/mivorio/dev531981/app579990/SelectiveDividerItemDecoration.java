/*
 * Adds spacing and draws divider drawables between RecyclerView items, deciding for each item
 * whether it gets a divider. A view holder that implements DividerSelector decides for its own
 * item, and any other holder falls back to showDividerByDefault. getItemOffsets reserves a gap
 * before each item: the divider's intrinsic size when a divider is shown, plus extra padding for
 * the first content item and the last item. onDraw then paints the divider into that gap. Both
 * methods call shouldDrawDivider, so the offsets and the drawing agree on which items have
 * dividers. The drawable comes from the theme's listDivider attribute.
 */
package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} that draws dividers
 * between items for which {@link DividerSelector#isDividerEnabled()} is {@code true}.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Its intrinsic height sets the gap in vertical mode, and its intrinsic width sets it in
     * horizontal mode.
     */
    private final Drawable divider;
    private final int orientation;
    /**
     * basePadding is added before every item that has a divider. edgePadding starts equal to it
     * and pads the first content item and the last item.
     */
    private final int basePadding;
    private final int edgePadding;
    /**
     * Always true here, so position 0 is treated as a header and position 1 is the first content
     * item.
     */
    private final boolean hasHeader;
    private boolean showDividerByDefault;

    /**
     * Creates a new SelectiveDividerItemDecoration
     *
     * @param context
     * @param attrs   Attribute set containing {@code android.R.attr.listDivider}
     * @param orientation either RecyclerView.VERTICAL or RecyclerView.HORIZONTAL
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The theme resolves listDivider when attrs does not set it, and the TypedArray must be
        // recycled once the drawable is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != RecyclerView.VERTICAL && orientation != RecyclerView.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = basePadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int padding = 0;
        int bottomPadding = 0;
        int itemPosition = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        // Example with count 5: position 1 gets edgePadding before it and position 4 gets it
        // after. With count 2, position 1 is both first and last, but this else-if gives it only
        // the leading padding.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            padding = edgePadding;
        } else if (itemPosition == (count - 1)) { // last item? add wide bottom padding
            bottomPadding = edgePadding;
        }

        // The header at position 0 never gets a divider. Example with basePadding 16 and a divider
        // 2 px high: position 1 gets a top offset of 16+16+2 = 34, and a middle item gets 16+2 =
        // 18.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            padding += basePadding;
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, padding + divider.getIntrinsicHeight(), 0, bottomPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(padding + divider.getIntrinsicWidth(), 0, bottomPadding, 0);
            }
        } else {
            // Items without a divider keep only their edge padding, which is zero for middle
            // items.
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, padding, 0, bottomPadding);
            } else {
                outRect.set(padding, 0, bottomPadding, 0);
            }
        }
    }

    private boolean shouldDrawDivider(View itemView, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(itemView);
        if (vh instanceof DividerSelector) {
            DividerSelector selector = (DividerSelector) vh;
            return selector.isDividerEnabled();
        } else {
            return showDividerByDefault;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int childPadding = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first visible child never gets a divider, whatever
            // its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider is placed directly above the child's margin and follows item
                    // animations through the rounded translation. Example: top 100, margin 0,
                    // height 2, translationY 0 gives bounds 98 to 100, so the padding sits above
                    // the divider in the reserved gap.
                    final int top = child.getTop() - params.topMargin - childPadding
                            + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + childPadding;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int childPadding = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // This mirrors the vertical case along the x axis and follows translationX
                    // during animations.
                    final int left = child.getLeft() - params.leftMargin - childPadding
                            + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + childPadding;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * An interface that view holders can implement to indicate whether or not
     * the divider should be present for that item.
     */
    public interface DividerSelector {
        /**
         * @return {@code true} if the divider should be shown; otherwise, {@code false}
         */
        boolean isDividerEnabled();
    }
}
