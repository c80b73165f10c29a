package com.mivorio.dev531981.app579990;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio165096 as the app runs it: opened from the home screen, its list, controls and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio165096Test extends LiveFileAndAssetStationTest<Radio165096> {

    public Radio165096Test() {
        super(Radio165096.class, station -> station.trackInfoTask, new String[] {"Radio 165096 Live", "Radio 165096 Live (AAC)"},
                "Radio165096/radio_playlist_11", R.array.Radio165096_track_files);
        // The playlist manager's current playlist is static and is cleared so no test sees
        // another's playlist.
        Radio165096_PlaylistManager.setCurrentPlaylist(null);
    }
}
