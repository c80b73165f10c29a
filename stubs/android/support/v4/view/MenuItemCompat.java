/*
 * Stand-in for the Android support library's MenuItemCompat, which no registry here serves. Only
 * the members the app calls. The refresh spinner is the menu item's action view:
 * expandActionView shows it, collapseActionView hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    /** Stops the refresh spinner by collapsing the item's action view. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the refresh spinner by expanding the item's action view. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
