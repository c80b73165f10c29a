/*
 * Stand-in for the Android support library's RecyclerView, which no registry here serves. The
 * app's lists are short, so this one binds every row of its adapter at once and stacks the rows
 * top to bottom, each inside the offsets its item decorations ask for; the decorations draw under
 * the rows, and the list scrolls by dragging. Only the members the app calls, plus
 * addItemDecoration, which is how a decoration is put on a list.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a row for every item at once, lays the rows out itself and scrolls only while a finger
 * drags, with no fling, unlike the library's RecyclerView, which binds only the rows on screen,
 * leaves placement to its LayoutManager and keeps scrolling after a fling.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final Rect decorationOffsets = new Rect();
    private final int touchSlop;
    private int contentHeight;
    private int pendingScrollPosition = NO_POSITION;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Every change lays the list out again here, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // The manager only gets a back reference to this list, and layout runs the same with or
        // without one, whereas the library's RecyclerView lays out nothing until a manager is set.
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** The old adapter's rows are always dropped: nothing is pooled here. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.lists.remove(this);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildViewHolder(getChildAt(i)).position = NO_POSITION;
        }
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.lists.add(this);
        }
        bindRows();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).holder : null;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getLayoutPosition() : NO_POSITION;
    }

    /** Scrolls so that the row at the position is at the top, or as near as the list allows. */
    public void scrollToPosition(int position) {
        if (isLayoutRequested() || position >= getChildCount()) {
            pendingScrollPosition = position;
            requestLayout();
        } else if (position >= 0) {
            scrollTo(0, getChildAt(position).getTop() - getPaddingTop());
        }
    }

    /**
     * Binds a row for each of the adapter's items. A row already at that index with the same view
     * type is bound again; others are created.
     */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        ViewHolder[] old = new ViewHolder[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildViewHolder(getChildAt(i));
            old[i].position = NO_POSITION;
        }
        removeAllViews();
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < old.length && old[i].itemViewType == type
                    ? old[i] : adapter.onCreateViewHolder(this, type);
            holder.itemViewType = type;
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
            ((LayoutParams) holder.itemView.getLayoutParams()).holder = holder;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                decorationOffsets.setEmpty();
                decoration.getItemOffsets(decorationOffsets, child, this, state);
                insets.left += decorationOffsets.left;
                insets.top += decorationOffsets.top;
                insets.right += decorationOffsets.right;
                insets.bottom += decorationOffsets.bottom;
            }
            measureChildWithMargins(child, widthSpec, insets.left + insets.right, unspecified, 0);
            height += insets.top + params.topMargin + child.getMeasuredHeight() + params.bottomMargin + insets.bottom;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            top += insets.top + params.topMargin;
            int left = getPaddingLeft() + insets.left + params.leftMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + params.bottomMargin + insets.bottom;
        }
        contentHeight = top + getPaddingBottom();
        int position = pendingScrollPosition;
        pendingScrollPosition = NO_POSITION;
        if (position >= 0 && position < getChildCount()) {
            scrollTo(0, getChildAt(position).getTop() - getPaddingTop());
        } else {
            scrollTo(0, getScrollY());
        }
    }

    /** Keeps the scroll inside the rows. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    /** Follows a vertical drag; true once the finger has moved past the touch slop. */
    private boolean drag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - lastY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollBy(0, (int) (lastY - event.getY()));
                    lastY = event.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams
                ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> lists = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Binds the rows of every list showing this adapter again. */
        public final void notifyDataSetChanged() {
            for (RecyclerView list : new ArrayList<>(lists)) {
                // Rows are bound again at once, inside this call, whereas the library only marks
                // its rows as changed and binds them again in its next layout pass.
                list.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item this row is bound to, or NO_POSITION once it is no longer in a list. */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            // Always the same value as getAdapterPosition here, whereas the library can report a
            // different layout position while adapter changes wait for the next layout.
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public static class State {
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder holder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
