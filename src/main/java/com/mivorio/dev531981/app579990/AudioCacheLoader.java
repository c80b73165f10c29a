package com.mivorio.dev531981.app579990;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file that AudioCacheSaver wrote (extra FILENAME, in the app's files) into an
 * AudioCacheMap, registers it with AudioCacheService under that name and broadcasts LOADED; or
 * FILE_NOT_FOUND, ERROR, or CANCELLED when stopped meanwhile. The broadcasts carry the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev531981.app579990.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev531981.app579990.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The cache saved in the named file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // AtomicFile restores a backup left by an interrupted write before reading, so a
        // half-written file is not read.
        byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        return AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = read(this, fileName);
            // Checked after the read: a load stopped meanwhile registers nothing with the service.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Sends the local broadcast with the request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null when the request had none; the broadcast then carries only its action.
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
