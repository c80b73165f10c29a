package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of a theme, such as the toolbar theme that the attribute R.attr.toolbar_theme names. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource that the theme attribute attr names, or 0 when the theme does not set it. */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. resourceId is also 0 when the
        // attribute holds a plain value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context that uses the style themeResId over the context's theme. */
    public static Context obtainTheme(Context context, int themeResId) {
        // Each call makes a new wrapper; the given context keeps its own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, white when it has none. */
    public static int getPrimaryColor(Context themed) {
        // Pass the context from obtainTheme to read the toolbar theme's colour rather than the
        // activity's.
        return color(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context themed, int attr, int fallback) {
        // The array is recycled in finally, so it is handed back even when getColor throws.
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        try {
            // The fallback is used when the theme does not define attr.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
