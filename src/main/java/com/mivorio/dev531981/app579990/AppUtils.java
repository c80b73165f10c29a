package com.mivorio.dev531981.app579990;

import android.content.Context;

/** The app's name, for texts that mention the app. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppIndex(Context context) {
        // labelRes is 0 when the manifest gives the label as a literal string rather than a
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the label resource that getAppIndex gave. */
    public static String getAppName(Context context, int appIndex) {
        // getString(0) would throw, so index 0 loads the label through the package manager
        // instead.
        return appIndex != 0 ? context.getString(appIndex)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
