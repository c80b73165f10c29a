package com.mivorio.dev531981.app579990;

import android.content.Context;

/** The player settings kept with the stations' other settings; STREAM unless another was stored. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // The default only covers a missing key. A stored name that is not a PlayerType constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev531981.app579990.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
