/*
 * Checks that SetRingtoneService, given an audio item, a folder and a ringtone type in its intent,
 * stores the track in a file, adds a MediaStore audio entry flagged as an alarm, makes that entry
 * the default alarm sound and broadcasts RINGTONE_SET. It also checks that an unreadable asset
 * gives an ERROR broadcast with nothing inserted. A content provider registered under the
 * MediaStore authority records every insert. A local receiver records the short name of each
 * result action. Each test runs the service's handler on the test thread, then drains the main
 * looper so that posted broadcasts arrive before the assertions.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A track set as a sound through SetRingtoneService, started as the stations start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and broadcast action is this prefix plus a short name; the receiver strips
     * it, so recorded broadcasts read like "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev531981.app579990.SetRingtoneService.";
    /**
     * The bytes the local server sends, compared byte for byte with the file the MediaStore entry
     * points at.
     */
    private static final byte[] SONG = "ID3 an alarm".getBytes();

    /** The MediaStore, as far as the service uses it: it takes in audio entries. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test methods see the same
         * list; setUp clears it before each test.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the running insert count, so the first entry gets id 1, which the first
            // test expects in the alarm URI.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Context context;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MediaStoreProvider.inserted.clear();
        // Registered under MediaStore.AUTHORITY, so the service's inserts into MediaStore URIs
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter.match fails when the intent carries a category the filter lacks, so this
        // lets result intents with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setAsAlarm(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio165079/radio_playlist_0");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // create() builds the service, and onHandleIntent is then called directly, so all of its
        // work finishes before setAsAlarm returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The local broadcast stub posts deliveries to the main handler; without idling, the
        // broadcasts list would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackBecomesTheAlarmSound() throws Exception {
        // Port 0 asks for any free port; the request URL reads it back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wake.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        try {
            // Stopped in finally so the port is freed even if the service throws; the download
            // must already be complete when setAsAlarm returns.
            setAsAlarm(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/wake.mp3", AudioItem.Type.FILE, "Wake up", ""));
        } finally {
            server.stop(0);
        }

        // Exactly one broadcast is expected; a second RINGTONE_SET or an extra ERROR fails the
        // test.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        ContentValues entry = MediaStoreProvider.inserted.get(0);
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Only the requested type, TYPE_ALARM, is flagged; the ringtone flag is present and false.
        assertEquals(false, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Wake up", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertArrayEquals(SONG, Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        // The entry the MediaStore gave back is the alarm sound.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertEquals(MediaStore.AUTHORITY, alarm.getAuthority());
        // Id 1 is the first and only insert the provider handed back, so the alarm sound is that
        // entry.
        assertEquals(1, ContentUris.parseId(alarm));
    }

    @Test
    public void unreadableTrackIsAnError() {
        // No asset by this name is packaged, so the service cannot read the track.
        setAsAlarm(new AudioItem("missing.mp3", AudioItem.Type.ASSET, "Missing", ""));

        assertEquals(List.of("ERROR"), broadcasts);
        assertTrue(MediaStoreProvider.inserted.isEmpty());
        // On failure the default alarm sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
