/*
 * Checks how Playlist moves between tracks, how it defines identity and how it types tracks, plus
 * AudioItem's round trip through a Parcel. The playlist helper builds n tracks whose file, title
 * and description are the same generated URL, with play and repeat modes set on the builder before
 * build. Each test builds its own playlists, so no state passes between them.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: moving between tracks, playlist identity, track types, AudioItem in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same array serves as files, titles and descriptions; with null type strings the builder
     * picks the types itself.
     */
    private static Playlist playlist(String id, int tracks, Playlist.PlayMode playMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8000/track" + i + ".mp3";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, null);
        builder.playMode = playMode;
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, null).build();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist("a", 3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A new playlist's first advance lands on 0, and with repeat OFF previous at 0 stays at 0
        // rather than wrapping.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.COMPLETED);
        // With repeat OFF, completing the last track moves to -1, meaning no track is current.
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = playlist("a", 3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.COMPLETED);
        // ALL_TRACKS wraps both ways: completing index 2 goes to 0, and previous from 0 goes back
        // to 2.
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist("a", 3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays index 1 when it completes, but a MANUAL advance still moves on, from 1
        // to 2.
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceARound() {
        Playlist off = playlist("a", 5, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<Integer>();
        int last = -1;
        for (int i = 0; i < 5; i++) {
            off.advance(Playlist.AdvanceReason.COMPLETED);
            played.add(off.getCurrentIndex());
            // At i == 3 the fourth shuffled track is current; previous after the fifth is expected
            // to return to it, so it follows the shuffled order, not index minus one.
            if (i == 3) {
                last = off.getCurrentIndex();
            }
        }
        assertEquals(5, played.size());
        off.previous();
        assertEquals(last, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.MANUAL);
        // From the fourth track one manual advance reaches the fifth, and the next finds the round
        // used up, so repeat OFF gives -1.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = playlist("a", 5, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        Set<Integer> others = new HashSet<Integer>();
        // Starting at 3, four manual advances visit each other index exactly once, which the set
        // {0, 1, 2, 4} confirms.
        for (int i = 0; i < 4; i++) {
            all.advance(Playlist.AdvanceReason.MANUAL);
            others.add(all.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1, 2, 4), others);
        int end = all.getCurrentIndex();
        // After the round ALL_TRACKS starts another; the index stays valid and differs from the
        // last one played, so no track repeats across the boundary.
        all.advance(Playlist.AdvanceReason.MANUAL);
        assertTrue(all.isValidIndex(all.getCurrentIndex()));
        assertNotEquals(end, all.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdButEqualIsTheSameObject() {
        Playlist a = playlist("com.example.Station", 2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist copy = playlist("com.example.Station", 1, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // isSamePlaylist compares ids only, so a copy with a different size and play mode matches
        // and null does not; isEqualTo is true only for the same object.
        assertTrue(a.isSamePlaylist(copy));
        assertFalse(a.isSamePlaylist(playlist("com.example.Other", 2, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(a.isSamePlaylist(null));
        assertFalse(a.isEqualTo(copy));
        assertTrue(a.isEqualTo(a));
    }

    @Test
    public void trackTypesComeFromTheTypeStrings() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("a", null);
        Playlist p = builder.addTracks(
                new String[] {"http://localhost:8000/live", "http://localhost:8000/show.mp3", "jingle.mp3", "http://localhost:8000/x.mp3"},
                null, null, new String[] {"stream", "File", "asset", ""}).build();
        // A "stream" item is remote and live but not downloadable, while the bare "jingle.mp3"
        // asset is not remote.
        assertTrue(p.getItem(0).type.isLiveStream() && p.getItem(0).isRemote() && !p.getItem(0).isDownloadable());
        assertTrue(p.getItem(1).isDownloadable() && !p.getItem(1).type.isLiveStream());
        assertTrue(p.getItem(2).isAsset() && !p.getItem(2).isRemote());
        assertEquals(AudioItem.Type.FILE, p.getItem(3).type);
        assertEquals(1, p.indexOfUri("http://localhost:8000/show.mp3"));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio165079_track_types, R.array.Radio165079_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist("a", 1, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name before the fields, so reading has to rewind to
        // position 0 and give a class loader that can find AudioItem.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader(), AudioItem.class);
        parcel.recycle();

        assertTrue(AudioItem.areSame(item, back));
        assertEquals("Artist", back.artist);
        assertEquals("1999", back.year);
        // Fields never set, such as album, come back null after the round trip.
        assertEquals(null, back.album);
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }
}
