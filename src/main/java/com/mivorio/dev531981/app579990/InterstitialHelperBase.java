package com.mivorio.dev531981.app579990;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad of one ad network. While an ad shows, the audio is paused: the helper asks
 * the AudioService to pause and learns from its STATE_CHANGED broadcast (state "Paused", with the
 * paused item as extra AUDIO_ITEM) which item to play again when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** Set by showAd until the pause it asked for has been seen. */
    static boolean pauseRequested;
    /** Whether the AudioService answered the pause request. */
    static boolean audioServiceExists;
    /** The item that was paused for the ad. */
    static AudioItem pausedAudioItem;

    protected LocalBroadcastManager broadcastManager;
    protected Activity currentActivity;

    /**
     * The receiver belongs to this helper, but the three static fields above are shared by every
     * helper.
     */
    private BroadcastReceiver audioReceiver;

    protected abstract boolean isReady();

    protected abstract boolean showAd(Activity activity);

    protected abstract void release();

    protected abstract int getType();

    public abstract String getNetworkName();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isEnabled();

    /** Listens for the AudioService's pause while pauseRequested is set. */
    protected void registerAudioReceiver() {
        // Registers once; calling again while registered does nothing. broadcastManager must be
        // set before.
        if (audioReceiver == null) {
            audioReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a pause that follows a request counts; any other broadcast is ignored.
                    if (pauseRequested && "Paused".equals(intent.getStringExtra("com.mivorio.dev531981.app579990.extra.STATE"))) {
                        pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev531981.app579990.extra.AUDIO_ITEM");
                        // Cleared so that only the first Paused broadcast after the request sets
                        // pausedAudioItem.
                        pauseRequested = false;
                    }
                }
            };
            broadcastManager.registerReceiver(audioReceiver, new IntentFilter("com.mivorio.dev531981.app579990.broadcast.STATE_CHANGED"));
        }
    }

    protected void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            // Cleared so a later registerAudioReceiver registers anew.
            audioReceiver = null;
        }
    }

    /** Called when a shown ad has been closed. */
    protected void onAdDismissed() {
    }

    /** Called when an ad could not be loaded. */
    protected void onAdLoadFailed() {
    }
}
