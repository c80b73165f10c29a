/*
 * Stand-in for Google Mobile Ads' AdMob mediation adapter, which no registry here serves. The app
 * only names the class, as the key of the network extras it adds to an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
