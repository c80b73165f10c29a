package com.mivorio.dev531981.app579990;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165094 as the app runs it: opened from the home screen, its list, the play button and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165094Test extends LiveAndFileStationTest<Radio165094> {

    public Radio165094Test() {
        super(Radio165094.class, station -> station.infoTask, new String[] {"Radio 165094 Live", "Radio 165094 Live (AAC)"},
                "Radio165094/radio_playlist_10", R.array.Radio165094_track_files);
        // The current playlist is static, so it is cleared to keep tests independent.
        Radio165094_PlaylistManager.setCurrentPlaylist(null);
    }
}
