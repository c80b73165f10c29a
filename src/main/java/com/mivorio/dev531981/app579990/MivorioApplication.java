package com.mivorio.dev531981.app579990;

import android.app.Application;

/** The app; it holds the user's choice about personalised ads and sets up the network and cache helpers. */
public class MivorioApplication extends Application {

    /** Whether the user agreed to personalised ads; until then ad requests ask for none. */
    public boolean personalizedAdsConsent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Done before any screen opens; until init, NetworkState reports no network.
        NetworkState.init(this);
        AudioCacheMap.init(this);
    }
}
