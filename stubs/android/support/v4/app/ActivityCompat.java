/*
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves.
 * Only the members the app calls; the app's minimum SDK (23) has the framework's runtime
 * permission methods, so they are called directly.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
