/*
 * LinearLayout that paints a drawable scrim over the system-window insets it receives, around its
 * children. fitSystemWindows keeps a copy of the insets and enables drawing only when a scrim
 * drawable exists; draw then paints the scrim into the four inset strips after the children. The
 * drawable's callback is set on attach and cleared on detach.
 */
package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads index 0 of R.styleable.ScrimInsetsFrameLayout, the same styleable the frame
        // variant uses, as the scrim; the TypedArray is recycled right after, and drawing stays
        // off until insets arrive.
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
        // Children are drawn first so the scrim covers them. Example: 720 x 1280 with insets top
        // 48, bottom 96, left 0, right 0 paints (0,0,720,48) and (0,1184,720,1280); the side
        // strips are zero wide.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Offsets by the scroll position so the strips stay at the visible edges as content
            // scrolls; restoreToCount undoes the offset.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // The left and right strips span only the height between the top and bottom strips, so
            // no corner is painted twice.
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
        // The copy keeps the stored insets independent of the caller's Rect; returning true
        // consumes the insets so children do not get them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or changing scrim invalidate this view; the callback is cleared on
            // detach so the drawable stops referring to the view.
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
