package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is on a network, and whether that is Wi-Fi, as the ConnectivityManager
 * tells it. The application calls init(Context) once at start; until then both answers are false.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Keeps the application context so the static field does not hold an activity.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        // Before init there is no manager, so both checks give false.
        ConnectivityManager manager = appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** Any network is up. */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** The device is on Wi-Fi. */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        // Mobile or other networks give false, though connected.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
