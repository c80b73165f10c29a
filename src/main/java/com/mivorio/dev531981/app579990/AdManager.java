package com.mivorio.dev531981.app579990;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The station screens' banner ads. No ad network is set up in this app (see AdConfig), so there is
 * no banner to load: the screen's ad layout stays empty.
 */
public final class AdManager {

    /**
     * No instances; both static methods do nothing, so the layout a screen passes is left as it
     * was.
     */
    private AdManager() {
    }

    /** Loads a banner into the activity's ad layout: there is none to load. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Starts the banner again when a screen comes back: there is none. */
    public static void reset() {
    }
}
