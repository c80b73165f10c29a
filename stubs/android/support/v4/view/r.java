/*
 * Stand-in for the Android support library's ViewCompat, under the obfuscated name r the app uses,
 * which no registry here serves. Only the member the app calls.
 */
package android.support.v4.view;

import android.view.View;

public final class r {

    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
