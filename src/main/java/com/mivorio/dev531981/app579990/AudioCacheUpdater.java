package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (action SET_DOWNLOADED;
 * extras AUDIO_CACHE_FILENAME, KEY = the URI, PATH = its file): the cache registered under that
 * name, else the one in the file (else a new one), marks the URI downloaded and is saved. Then it
 * broadcasts SAVED, ERROR, or CANCELLED when stopped first, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT among them). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_DOMAIN = "com.mivorio.dev531981.app579990.extra.";
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev531981.app579990.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.mivorio.dev531981.app579990.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same notification id as AudioCacheSaver, so both services show one notification.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action broadcasts nothing.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_DOMAIN + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_DOMAIN + "KEY");
        String path = intent.getStringExtra(EXTRA_DOMAIN + "PATH");
        String result;
        try {
            // A registered cache is changed in place, so whoever holds it sees the change at once.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh cache; an unreadable one gives ERROR and
                    // is not overwritten.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the change: a stop leaves a registered cache marked in memory but the
            // file as it was.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, fileName, cache);
                result = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        AudioCacheLoader.broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
