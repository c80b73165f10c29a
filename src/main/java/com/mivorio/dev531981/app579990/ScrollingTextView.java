package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Keeps marquee text scrolling.
 * <p>
 * According to the Android TextView documentation, Marquee effects only work if the view has focus.
 * <p>
 * To get around this requirement, this implementation overrides the focus state so that it is always focused/true.
 * <p>
 * During onFocusChanged, override it to do nothing if the focus is being lost.  Otherwise, it is being gained so do that.
 * <p>
 * onWindowFocusChanged likewise only passes on window focus being gained.  This means that regardless of what other methods of
 * setting/clearing focus happen, it will report focused/true and any marquee text will always auto-scroll.
 */

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * This method is how TextView determines whether or not to apply Marquee text
     */
    @Override
    public boolean isFocused()
    {
        // Always true, so the marquee keeps running, and any caller asking isFocused also gets
        // true.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        //Override onFocusChanged.  If the focus is lost then just do nothing.
        if (focused)
        {
            // Losing focus is never passed on, so TextView's own focus-loss handling, which would
            // stop the marquee, does not run.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        //Only pass on window focus being gained.
        if (hasWindowFocus)
        {
            // Window focus loss is swallowed for the same reason.
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }


}
