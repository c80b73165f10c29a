package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: for each remote URI, a CacheItem naming its file in the cache directory and
 * its state. It holds at most maxSize tracks; past that the least recently used one is dropped
 * and its file deleted. Safe to use from several threads: the saver writes it on its own.
 */
public class AudioCacheMap {

    /** Told when a track falls out of a full cache, with whether its file could be deleted. */
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean deleted);
    }

    /** A placeholder that holds nothing; never used as a working cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map; until init runs, getDirectory returns "".
     */
    private static File directory;

    /** Sets the directory the cached files go to; the application calls it once at start. */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    EvictionListener evictionListener;
    StatusListener statusListener;

    private final int maxSize;
    /**
     * Access order (true): every get or put, getStatus and hasFile included, moves the entry to
     * the end, so the eldest is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // With maxSize 3, putting a fourth URI drops the least recently used one.
            if (size() <= maxSize) {
                return false;
            }
            String path = pathOf(eldest.getValue());
            File file = new File(path);
            // The listener hears only of records that had a file on disk; a record without one is
            // dropped silently.
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (evictionListener != null) {
                    evictionListener.onEvicted(eldest.getKey(), path, deleted);
                }
            }
            // The record goes even when the file could not be deleted; deleted tells the listener
            // which.
            return true;
        }
    };

    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /**
     * Callers hold this map's lock. Creating a record on a full map can evict another URI's
     * record.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        // "" rather than null when there is no file name, so callers test length() > 0.
        return item.fileName != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** Whether the cache has a record of the URI. */
    public synchronized boolean isDownloaded(String uri) {
        // Any record counts, even one that only has a status or progress; hasFile asks for a kept
        // file.
        return items.containsKey(uri);
    }

    /** Whether the URI's file is downloaded and kept. */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.locked && pathOf(item).length() > 0;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Records the state, and tells the status listener when it changed. */
    public void setStatus(String uri, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            // Any write creates the record, so reading the status before and after can differ in
            // isDownloaded.
            CacheItem item = itemFor(uri);
            changed = item.state != status;
            item.state = status;
        }
        // Read once into a local and called outside the lock, so the listener may call back into
        // the map and cannot turn null between test and call.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).locked = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        // Not atomic: another thread can see the new progress with the old status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The record of the URI, or an empty one when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not put into the map, so changing it changes nothing in the cache.
        return item != null ? item : CacheItem.empty();
    }

    /** The file's name in the cache directory, "" when there is none. */
    public synchronized String getLocalName(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The full path of the URI's file, or of a file name in the cache directory (the stations
     * pass CacheItem.fileName); "" when there is neither.
     */
    public synchronized String getFilePath(String uriOrName) {
        // A URI with a record wins over a file name. A name containing '/' gives "", so only names
        // directly in the cache directory resolve: "a.mp3" gives the directory plus "/a.mp3".
        CacheItem item = uriOrName != null ? items.get(uriOrName) : null;
        if (item != null) {
            return pathOf(item);
        }
        return uriOrName != null && uriOrName.length() > 0 && uriOrName.indexOf('/') < 0
                ? new File(getDirectory(), uriOrName).getPath() : "";
    }

    public String getDirectory() {
        return directory != null ? directory.getPath() : "";
    }

    /** A new path in the cache directory for the URI's file, apart from other URIs' files. */
    public String createFilePath(String uri) {
        // Example: a URI ending in /song.mp3 gives eight or fewer hex digits, "_song.mp3".
        // toHexString of a negative hash has no sign, so the name never starts with '-'.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Records that the URI's file is (to be) at the path, in the cache directory. */
    public synchronized void setPath(String uri, String path) {
        // Stores what fileNameOf gives; pathOf joins it to the cache directory when read.
        itemFor(uri).fileName = AudioCacheService.fileNameOf(path);
    }

    /** Copies the other cache's records in, over this one's records of the same URIs. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then written under this one; never holding
        // both locks keeps two maps merging into each other from deadlocking.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared, not copied, so later changes through either
                // map show in both. Puts past maxSize evict as usual.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The records as JSON, least recently used first; read back by fromJson. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not count as access, so the order written is the LRU order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("state", item.state.name())
                    .put("locked", item.locked)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        // Rebuilt at the default size, not the saved one: entries go in least recently used first,
        // so a longer file keeps only the newest. Evicted files are still deleted, but no listener
        // is told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException, not JSONException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            // Missing keys read as false and 0.
            item.locked = object.optBoolean("locked");
            // toJson's put drops a null fileName; isNull is true for a missing key, so it reads
            // back as null.
            item.fileName = object.isNull("fileName") ? null : object.getString("fileName");
            item.progress = object.optInt("progress");
            cache.items.put(object.getString("uri"), item);
        }
        return cache;
    }
}
