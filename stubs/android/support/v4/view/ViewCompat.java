/*
 * Stand-in for the Android support library's ViewCompat, which no registry here serves. Only the
 * member the app calls.
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
