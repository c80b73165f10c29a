package com.mivorio.dev531981.app579990;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165085 as the app runs it: opened from the home screen, its list, the play button and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165085Test extends LiveAndFileStationTest<Radio165085> {

    public Radio165085Test() {
        super(Radio165085.class, station -> station.trackInfoTask, new String[] {"Radio 165085 Live", "Radio 165085 Live (AAC)"},
                "Radio165085/radio_playlist_4", R.array.Radio165085_track_files);
        // The current playlist is static, so it is cleared to keep each test's playlist from
        // carrying into the next.
        Radio165085_PlaylistManager.setCurrentPlaylist(null);
    }
}
