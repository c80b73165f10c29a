/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves. No ad service is
 * rebuilt: there is never an ad, and each load ends, on the main thread, in the listener's
 * onAdFailedToLoad with the "no fill" code (3).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Loads without an ad unit ID; the real class throws then.
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            if (listener != null) {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return false;
    }

    /** There is never a loaded ad, so there is nothing to show. */
    public void show() {
    }
}
