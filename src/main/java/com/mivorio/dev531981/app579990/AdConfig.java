package com.mivorio.dev531981.app579990;

import java.util.HashMap;
import java.util.Map;

/** Which ad networks are on, by network name; a network missing from the map counts as on. */
public final class AdConfig {

    private static final AdConfig INSTANCE = new AdConfig();

    /**
     * Public and mutable: a network put here turns on or off for everyone using the shared
     * instance.
     */
    public final Map<String, Boolean> enabledNetworks = new HashMap<>();

    private AdConfig() {
        // No ad network is set up in this app.
        enabledNetworks.put("admob", false);
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }
}
