package com.mivorio.dev531981.app579990;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, with the track being played and the way the next one is chosen.
 * Playlists are made by a PlaylistBuilder (from a station's resource arrays) or read back from
 * the JSON file a PlaylistFile saved. Two playlists with the same id are the same playlist.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /** OFF stops after the last track; ALL_TRACKS starts again; ONE_TRACK replays a finished track. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator for every playlist's shuffles.
     */
    private static final Random random = new Random();

    /** The owning station's class name. */
    public String id;
    public String name;
    /** The assets folder that asset tracks' uris are relative to. */
    public String folder;
    public PlaylistSource source;
    public PlayMode playMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The order of a round of shuffled play; made again when the user picks a track. */
    private List<Integer> shuffleOrder;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        source = builder.source;
        playMode = builder.playMode;
        repeatMode = builder.repeatMode;
        // A copy: tracks the builder adds later do not reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
    }

    /**
     * True when a station's track list has a track at a URL (type "stream" or "file"): such a
     * list is built by the station's PlaylistManager and kept in a file for a day. A list of
     * assets only is built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A type array shorter than the files gives null types for the rest; an empty file
            // list is not expandable.
            if (AudioItem.Type.of(at(types, i), files[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; a playlist needs no set-up, so it does nothing. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        // A new current track drops the shuffle order, so the next move makes one that starts with
        // this track.
        shuffleOrder = null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), though perhaps another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track: in list order, or in a shuffled order that plays each track once
     * a round. After the last one, OFF leaves no current track and the other repeat modes start
     * again; a COMPLETED track stays current under ONE_TRACK.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        // Only a finished track repeats under ONE_TRACK; a MANUAL advance moves on, and with no
        // current track one is picked.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        boolean again = repeatMode != RepeatMode.OFF;
        if (playMode == PlayMode.SHUFFLE) {
            // With no current track indexOf gives -1, so play starts at the order's first track.
            int next = shuffleOrder(false).indexOf(currentIndex) + 1;
            if (next < size) {
                // The field was just filled by shuffleOrder(false).
                currentIndex = shuffleOrder.get(next);
            } else {
                // The new round ends with the track just played, so its first track differs unless
                // the list has one track.
                currentIndex = again ? shuffleOrder(true).get(0) : -1;
            }
        } else {
            int next = currentIndex + 1;
            // Example, size 3: from 2 to 0, or to -1 under OFF.
            currentIndex = (next < size) ? next : (again ? 0 : -1);
        }
    }

    /** Moves back a track, in the order advance() goes; before the first, to the last unless OFF. */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        boolean again = repeatMode != RepeatMode.OFF;
        if (playMode == PlayMode.SHUFFLE) {
            int back = shuffleOrder(false).indexOf(currentIndex) - 1;
            // Before the first track: the order's last, or under OFF stay at its first; previous
            // never leaves no current track.
            currentIndex = shuffleOrder.get((back >= 0) ? back : (again ? size - 1 : 0));
        } else {
            int back = currentIndex - 1;
            // With no current track, back is -2: the last track, or the first under OFF.
            currentIndex = (back >= 0) ? back : (again ? size - 1 : 0);
        }
    }

    /**
     * The shuffled order, made when missing or stale. A new order starts with the current track;
     * a new round ends with it, so it is not played twice running.
     */
    private List<Integer> shuffleOrder(boolean newRound) {
        // Also rebuilt when the track count changed, since the old order would skip tracks or name
        // missing ones.
        if (newRound || shuffleOrder == null || shuffleOrder.size() != items.size()) {
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            Collections.shuffle(order, random);
            // The cast removes the value, not the element at that position; -1 is never in the
            // order, so nothing is put back.
            if (order.remove((Integer) currentIndex)) {
                // Example, current 4: a new order is [4, ...]; a new round is [..., 4].
                order.add(newRound ? order.size() : 0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    private static String at(String[] values, int index) {
        // A missing array, or one shorter than index, gives null.
        return (values != null && index < values.length) ? values[index] : null;
    }

    /**
     * Makes a playlist: the settings are public fields, the tracks come from a station's four
     * resource arrays. The manager's worker thread may be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String name;
        public String folder = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three flags are read by other threads, hence volatile.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean built;

        /** A station's builder: the id is the station's class name. */
        public PlaylistBuilder(Context context) {
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each file (a URL, or an asset path under the folder), with the title,
         * description and type ("stream", "file" or "asset") at the same index. Stops when
         * cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // Cancel is checked before each track; tracks added so far stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], AudioItem.Type.of(at(trackTypes, i), files[i]), at(titles, i), at(descriptions, i)));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            built = true;
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist kept as JSON in a file of the app's cache folder. load() reads the file and its
     * time (timestamp, ms), read() makes the playlist of what was loaded; save() writes one.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // Already cancelled: returns without reading or error, and read() will then fail.
            if (!begin()) {
                return;
            }
            try {
                File file = new File(context.getCacheDir(), filename);
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Stops at end of file or at a cancel, checked once per buffer.
                    for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read parses nothing, leaving json as it was.
                if (isCancelled()) {
                    return;
                }
                timestamp = file.lastModified();
                json = new JSONObject(bytes.toString("UTF-8"));
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                // JSON errors reach callers as IOException, like file errors.
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load() read. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                // Missing keys fall back: id and name to null, folder to empty, the modes to their
                // defaults.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.folder = json.optString("folder", "");
                // A name no enum value has throws IllegalArgumentException, reported as
                // IOException below.
                builder.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                builder.playMode = PlayMode.valueOf(json.optString("playMode", PlayMode.SEQUENTIAL.name()));
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required; a track without them fails the whole read.
                    AudioItem item = new AudioItem(track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")),
                            track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                Playlist loaded = builder.build();
                // Set after build, as the builder has no index; -1 when absent. The shuffle order
                // is unset, so a new one is made on the first move.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, replacing the file whole. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            begin();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null value removes its key, so absent fields are left out and read back as
                    // null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("source", name(playlist.source))
                        .put("playMode", name(playlist.playMode)).put("repeatMode", name(playlist.repeatMode))
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                File file = new File(context.getCacheDir(), filename);
                // Written to a .part file, then renamed over the old one, so a failed write leaves
                // the previous file whole.
                File part = new File(context.getCacheDir(), filename + ".part");
                OutputStream out = new FileOutputStream(part);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                // The file's own time, as load() reads it.
                timestamp = file.lastModified();
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        private static String name(Enum<?> value) {
            return (value == null) ? null : value.name();
        }

        /** RUNNING unless already cancelled; false when cancelled. */
        private synchronized boolean begin() {
            // Once cancelled, no load or save changes the state again.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void end(LoaderState result) {
            // A cancel set while working is never replaced by the result.
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
