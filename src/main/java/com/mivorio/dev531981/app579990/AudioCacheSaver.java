package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache AudioCacheService registered under a file name (extra FILENAME) to that file
 * in the app's files, then broadcasts SAVED; or ERROR, or CANCELLED when stopped first. The
 * broadcasts carry the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev531981.app579990.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services' foreground work, in AudioCacheService's channel. */
    static Notification notification(Context context) {
        // The channel "audio_cache" must already exist; on Android 8 and later a notification in
        // an unknown channel is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the cache to the named file, whole or not at all. */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        // Serialized before the file is opened, so a JSONException leaves the old file untouched.
        byte[] data = cache.toJson().getBytes(StandardCharsets.UTF_8);
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            // Only a complete write is committed; failWrite discards the partial file and keeps
            // the previous contents.
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started in the foreground must call startForeground soon after creation. It
        // shares its notification id with AudioCacheUpdater, so one notification stands for both.
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // The cache must have been registered under this name first; an unregistered name gives
        // ERROR and writes nothing.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result;
        // Checked once before writing: a stop during the write still reports the write's own
        // result.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        AudioCacheLoader.broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
