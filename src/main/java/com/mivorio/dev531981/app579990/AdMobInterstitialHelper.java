/*
 * Wraps AdMob interstitial loading and display for the shared interstitial base class. loadAd
 * builds a request and creates a fresh InterstitialAd with a listener. showAd displays a loaded
 * ad, first asking AudioService to pause playback and recording in base-class static state whether
 * that service exists. When the ad closes, the listener clears the ad, resumes any paused audio
 * item and calls onAdDismissed; a load failure clears the ad and calls onAdLoadFailed. The whole
 * network can be switched off through the enabledNetworks map in AdConfig.
 */
package com.mivorio.dev531981.app579990;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase
{
    /**
     * Null until loadAd creates one, and set back to null by release, by ad close and by load
     * failure, so isReady reports false and loadAd starts over.
     */
    InterstitialAd interstitialAd;
    String adUnitId;

    public AdMobInterstitialHelper(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    @Override
    protected boolean isReady()
    {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected boolean showAd(Activity callingActivity)
    {
        boolean retVal = false;

        // Returns false without touching audio state when the network is disabled or no ad has
        // finished loading.
        if(isEnabled())
        {
            new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

            if (interstitialAd != null && interstitialAd.isLoaded())
            {
                final Context context = callingActivity;
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);

                // Kept so the close listener has a context to resume audio with after the ad is
                // dismissed.
                currentActivity = callingActivity;

                // Registered before the pause intent is sent, so the PAUSED broadcast from the
                // service can be caught.
                registerAudioReceiver();

                // If the audio service is not running, we cannot pause it, hence we won't be able to resume it at the end.
                InterstitialHelperBase.pauseRequested = true;

                // startService() returns null if the audio service could not be found.
                audioServiceExists = (callingActivity.startService(new Intent("com.mivorio.dev531981.app579990.audio.action.PAUSE_IF_PLAYING", null, currentActivity, AudioService.class)) != null);

                new StringBuilder("Audio service exists: ").append(audioServiceExists);

                // Without the service, the state set above is rolled back, so onAdClosed skips the
                // resume path; the ad is still shown.
                if (!audioServiceExists)
                {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");

                    currentActivity = null;
                    InterstitialHelperBase.pauseRequested = false;
                    unregisterAudioReceiver();
                }

                interstitialAd.show();
                retVal = true;
            }
        }

        return retVal;
    }

    @Override
    protected void release()
    {
        // Only the reference is dropped; no method is called on the ad itself.
        if (this.interstitialAd != null)
        {
            this.interstitialAd = null;
        }
    }

    /** Adds the given test devices to the builder and returns it. */
    private static AdRequest.Builder addTestDevices(final AdRequest.Builder builder, final List<String> testDevices) {
        // Returns the builder unchanged for an empty list. testDevices must not be null whenever
        // builder is non-null, since isEmpty is called on it.
        if (builder == null || testDevices.isEmpty()) {
            return builder;
        }

        for (int i = 0; i < testDevices.size(); ++i) {
            builder.addTestDevice(testDevices.get(i));
        }
        return builder;
    }

    /** Creates the listener that resumes audio when the ad is closed and reports load failures. */
    private AdListener getAdListener() {
        return new AdListener() {
            @Override
            public void onAdClosed() {
                // Cleared first, so a later loadAd creates a new ad instead of reusing this one.
                interstitialAd = null;

                final Context context = currentActivity;
                if (context != null && InterstitialHelperBase.audioServiceExists)
                {
                    unregisterAudioReceiver();
                    // When the base class holds a paused item, that item is sent back with
                    // PLAY_IF_PAUSED and then cleared. Otherwise only the pending pause request is
                    // cancelled.
                    if (InterstitialHelperBase.pausedAudioItem != null)
                    {
                        Intent intent = new Intent("com.mivorio.dev531981.app579990.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                        intent.putExtra("com.mivorio.dev531981.app579990.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                        context.startService(intent);

                        InterstitialHelperBase.pausedAudioItem = null;
                    }
                    else
                    {
                        InterstitialHelperBase.pauseRequested = false;
                    }
                }

                // Cleared after the audio step, which needs it as context, and before
                // onAdDismissed notifies the base class.
                currentActivity = null;
                onAdDismissed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);

                // With the ad nulled, the next loadAd is free to start a new request.
                interstitialAd = null;
                onAdLoadFailed();
            }

            @Override
            public void onAdLoaded() {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
            }

            @Override
            public void onAdOpened() {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
            }
        };
    }

    @Override
    protected int getType(){ return AdType.ADMOB; }

    @Override
    public String getNetworkName()
    {
        return "admob";
    }

    @Override
    protected boolean loadAd(Activity activity)
    {
        // Skips a new request while one is still loading, and returns true whether or not a
        // request was started.
        if (activity != null && isEnabled() && (interstitialAd == null || ! interstitialAd.isLoading()))
        {
            boolean isAgeRestricted = ((MivorioApplication)activity.getApplicationContext()).personalizedAdsConsent;

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder = addTestDevices(adRequestBuilder, Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108","C51A0605F37ACDBBE2B50644DF698F1B"));

            String hashedDeviceIds = "";

            if(!hashedDeviceIds.isEmpty())
            {
                String[] arr = new String[]{};
                adRequestBuilder = addTestDevices(adRequestBuilder, !hashedDeviceIds.isEmpty() ? Arrays.asList(hashedDeviceIds.split("\\s*,\\s*")) : Arrays.asList(arr));
            }

            // When the application's personalizedAdsConsent flag is false, the request carries
            // npa=1 in the AdMob adapter extras.
            if(!isAgeRestricted)
            {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest rq = adRequestBuilder.build();
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(this.adUnitId);

            // Set the adListener
            interstitialAd.setAdListener(getAdListener());
            // Loading is asynchronous. Results arrive only through the listener attached just
            // above, so the listener must be set before this call.
            interstitialAd.loadAd(rq);
        }
        return true;
    }

    @Override
    protected boolean isEnabled()
    {
        Boolean isEnabledValue = AdConfig.getInstance().enabledNetworks.get("admob");
        // A missing "admob" key counts as enabled. Only an explicit false in enabledNetworks turns
        // the network off.
        return isEnabledValue != null ? isEnabledValue : true;
    }
}
