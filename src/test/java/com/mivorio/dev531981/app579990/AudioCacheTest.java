/*
 * Drives the audio cache through Robolectric: each test starts AudioCacheService on a cache file,
 * takes the service starts it asks for, and runs each one by hand with onHandleIntent or
 * startCommand. It then idles the main looper so the local broadcasts reach the receiver
 * registered in setUp. A local HttpServer on a free port answers four paths: a short audio body,
 * an HTML page, a 404, and a slow three-megabyte body held back by two latches so a cancel can
 * land mid-transfer. The receiver records each action with the package prefix cut off, and the
 * tests compare that list, the CacheItem state and the files on disk.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache as the stations drive it: DOWNLOAD and DELETE intents to AudioCacheService,
 * which starts FileDownloader, AudioCacheSaver and AudioCacheLoader; their broadcasts come back
 * to its receivers. A local HTTP server serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Ends with a dot: actions and extras are built by appending a name, and the receiver cuts
     * exactly this many characters off each action.
     */
    private static final String APP = "com.mivorio.dev531981.app579990.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Served by /song.mp3 and compared byte for byte with the file the cache writes.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counted down by the slow handler once its first megabyte is flushed, so the test knows the
     * download is under way before it cancels.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Counted down by the test after cancelling; until then the slow handler holds back its last
     * two megabytes.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    /**
     * Filled on the main looper, so entries appear only after idle(); tests clear it before the
     * step they check.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so these are set up again with it every
        // time.
        NetworkState.init(app);
        AudioCacheMap.init(app);
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Port 0 lets the system choose a free port; the chosen one is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", SONG));
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html", "<html></html>".getBytes()));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "audio/mpeg", null));
        server.createContext("/slow.mp3", exchange -> {
            // Half of the first progress step, then the rest once the cancel is sent.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 3 MiB, so the client expects 1 MiB now plus 2 MiB after the cancel.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                slowAsked.countDown();
                // Waits at most ten seconds, so the handler thread ends even if a test never
                // cancels.
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The four AudioCache outcomes are registered here; FileDownloader's CANCELLED is added
        // below.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(APP + "AudioCache.broadcast." + name);
        }
        filter.addAction(APP + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example an action of APP + "AudioCache.broadcast.DOWNLOADED" is stored as
                // "AudioCache.broadcast.DOWNLOADED".
                broadcasts.add(intent.getAction().substring(APP.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null body sends length -1, which HttpServer takes as a response with no body; 0 would mean
     * a chunked body of any length.
     */
    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper, which delivers the posted local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start of the service that the app asked for. */
    private Intent started(Class<?> service) {
        // Starts of other services queued ahead of the wanted one are consumed and dropped, so
        // they cannot be read later.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The cache service as a station binds it: its cache file set, and the loader run for it. */
    private AudioCacheService startCacheService() {
        // Kept in a field so send() and destroy() act on the same service instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCacheFile(CACHE_FILE);
        Intent load = started(AudioCacheLoader.class);
        // The loader runs on the test thread through onHandleIntent, not on a worker thread, so it
        // is done before the next line.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // Drops the broadcasts from loading, so a test sees only the ones from its own steps.
        broadcasts.clear();
        return controller.get();
    }

    private void send(String action, String uri) {
        // Every command goes in with start id 1.
        controller.withIntent(new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    /** A DOWNLOAD intent, and the download it starts run to its end. */
    private void download(String uri) {
        send("DOWNLOAD", uri);
        Intent request = started(FileDownloader.class);
        // Runs the download on the test thread, so it has finished when idle() delivers its
        // broadcast.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    @Test
    public void downloadGoesIntoTheCacheAndIsLoadedAfterARestart() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "/song.mp3";
        download(uri);

        assertEquals(List.of("AudioCache.broadcast.DOWNLOADED"), broadcasts);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A downloaded item is locked; the DELETE test checks that deleting unlocks it.
        assertTrue(item.locked);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(item.fileName)).toPath()));

        // Done downloading, the service saves its cache.
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        controller.destroy();
        // Registered again after destroy, as setUp does, before the second startCacheService.
        AudioCacheService.registerCache(CACHE_FILE, null);

        AudioCacheService restarted = startCacheService();
        item = restarted.getCacheItem(uri);
        assertTrue(restarted.isDownloaded(uri));
        assertTrue(item.locked);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(restarted.getFilePath(uri)).exists());

        // Asked again, it is already there.
        broadcasts.clear();
        send("DOWNLOAD", uri);
        idle();
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), broadcasts);
        // A DOWNLOAD for a cached item moves it to READY and sends ALREADY_IN_CACHE without
        // starting FileDownloader.
        assertEquals(CacheItem.CacheState.READY, restarted.getCacheItem(uri).state);
        // Nothing is downloading, so the service leaves the foreground.
        assertTrue(shadowOf(restarted).isForegroundStopped());
    }

    @Test
    public void downloadForAFileNoLongerActiveIsRecordedInIt() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri);
        Intent request = started(FileDownloader.class);
        // Another cache file becomes the active one while the track downloads.
        service.setCacheFile("other_cache.dat");
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        Intent update = started(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        assertEquals(List.of("AudioCache.broadcast.DOWNLOADED"), broadcasts);
        assertFalse(service.isDownloaded(uri));
        // Reads CACHE_FILE from disk to check that the updater wrote the item there.
        CacheItem item = AudioCacheLoader.read(app, CACHE_FILE).getItem(uri);
        assertTrue(item.locked);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "/song.mp3";
        download(uri);
        String path = service.getFilePath(uri);
        broadcasts.clear();
        // Deleting needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        send("DELETE", uri);
        // The delete runs off the test thread, so this polls up to 500 × 10 ms = 5 s, idling each
        // time to deliver the broadcast.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(List.of("AudioCache.broadcast.DELETED"), broadcasts);
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(uri).locked);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        // The system runs the downloader's intents one after another on its worker thread.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        // The first megabyte has been sent, so the downloader is mid-transfer.
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).state);

        service.cancelDownload(uri);
        // The cancel reaches the downloader as a second start, with start id 2.
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // It keeps running for the requests queued after the cancelled one.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // destroy() comes before the latch is released, so the server sends the remaining 2 MiB to
        // a downloader that has already been cancelled.
        downloader.destroy();
        cancelSent.countDown();
        // Polls up to 5 s for both CANCELLED broadcasts.
        for (int i = 0; i < 500 && broadcasts.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }

        // Cancelled when asked, and again when the transfer stopped at its next progress step.
        assertEquals(List.of("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.CANCELLED"), broadcasts);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.hasFile(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlPageAndMissingFileAreErrors() throws Exception {
        AudioCacheService service = startCacheService();
        // Both the HTML page and the 404 must end the same way.
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            broadcasts.clear();
            String uri = base + name;
            download(uri);

            // The path is the assertion message, so a failure names the case.
            assertEquals(name, List.of("AudioCache.broadcast.ERROR"), broadcasts);
            assertEquals(name, CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(name, service.hasFile(uri));
            assertFalse(name, new File(service.getFilePath(uri)).exists());
        }
    }
}
