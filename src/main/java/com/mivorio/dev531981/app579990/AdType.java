package com.mivorio.dev531981.app579990;

/** The ad networks that an InterstitialHelperBase can stand for. */
public final class AdType {

    /**
     * Compared by value; ADMOB is the only network defined here.
     */
    public static final int ADMOB = 1;

    private AdType() {
    }
}
