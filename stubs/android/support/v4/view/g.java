/*
 * Stand-in for the Android support library's MenuItemCompat, under the obfuscated name g that most
 * of the app's files use (android.support.v4.view.MenuItemCompat callers are to be pointed here),
 * which no registry here serves. The refresh spinner is the menu item's action view: b shows it,
 * a hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    /** Stops the refresh spinner by collapsing the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the refresh spinner by expanding the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
