/*
 * A BroadcastReceiver whose onReceive does nothing, so every intent delivered to it is accepted
 * and ignored.
 */
package com.mivorio.dev531981.app579990;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
