package com.mivorio.dev531981.app579990;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165091 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165091Test extends LiveFileAndAssetStationTest<Radio165091> {

    public Radio165091Test() {
        super(Radio165091.class, station -> station.trackInfoTask, new String[] {"Radio 165091 Live", "Radio 165091 Live (AAC)"},
                "Radio165091/radio_playlist_7", R.array.Radio165091_track_files);
        // The manager's current playlist is static and cleared here so tests start from the same
        // state.
        Radio165091_PlaylistManager.setCurrentPlaylist(null);
    }
}
