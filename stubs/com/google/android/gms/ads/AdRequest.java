/*
 * Stand-in for Google Mobile Ads' AdRequest, which no registry here serves. No ad service is
 * asked (see InterstitialAd), so the builder takes the test devices and network extras the app
 * passes and a request carries nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
