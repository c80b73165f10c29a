/*
 * FrameLayout that paints a drawable scrim over the system-window insets it receives, around its
 * children. fitSystemWindows stores the insets and turns drawing on only when a scrim drawable was
 * set in the layout attributes; draw then paints that scrim into the top, bottom, left and right
 * inset strips after the children are drawn. The drawable's callback follows the view's attachment
 * to the window.
 */
package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Takes index 0 of the styleable as the scrim and recycles the TypedArray right after;
        // drawing stays off until insets arrive.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (ta == null) {
            return;
        }

        scrim = ta.getDrawable(0);
        ta.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim lies on top. Example: a 1080 x 1920 view with
        // insets top 63, bottom 126, left and right 0 gets strips (0,0,1080,63) and
        // (0,1794,1080,1920), while the side strips have zero width and paint nothing.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifts by the scroll offset so the strips stay at the view's visible edges while its
            // content scrolls; restoreToCount removes the shift.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // The side strips run only between the top and bottom strips, so the corners are
            // painted once.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets do not follow later changes to the caller's Rect; returning
        // true marks the insets as consumed, so children do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable invalidate this view when it changes; cleared on detach so the
            // drawable no longer refers to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
