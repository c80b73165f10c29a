package com.mivorio.dev531981.app579990;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165099 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165099Test extends LiveFileAndAssetStationTest<Radio165099> {

    public Radio165099Test() {
        super(Radio165099.class, station -> station.trackInfoTask, new String[] {"Radio 165099 Live", "Radio 165099 Live (AAC)"},
                "Radio165099/radio_playlist_13", R.array.Radio165099_track_files);
        // The current playlist is static, so it is cleared before each test starts.
        Radio165099_PlaylistManager.setCurrentPlaylist(null);
    }
}
