/*
 * Drives AudioCacheService through its start intents and its bound API against a local HTTP
 * server, checking the local broadcasts it sends and the cache entries it keeps. The service hands
 * work to FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Robolectric only
 * records those starts, so each test fetches the started intent with nextStarted and runs it
 * through support.start before awaiting the result broadcast. Action, extra and broadcast names
 * are built from three prefix constants. Cache maps travel through the app's private files using
 * AudioCacheMap write and read.
 */
package com.music.banyuwangigood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The tests append a short name to each prefix, for example ACTION + "DOWNLOAD" or EXTRA +
     * "FROM_URI", to build the full action and extra keys.
     */
    private static final String EXTRA = "com.music.banyuwangigood.extra.",
            ACTION = "com.music.banyuwangigood.AudioCache.action.",
            BROADCAST = "com.music.banyuwangigood.AudioCache.broadcast.";
    /**
     * The same bytes are served for both .mp3 and .html paths, so only the Content-Type header
     * tells the two apart; downloaded files are compared against these bytes.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes(StandardCharsets.US_ASCII);
    private ServiceTestSupport support;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // The receiver is registered for every broadcast the tests await before the service is
        // started, so broadcasts sent while the service is being started are also recorded.
        support = new ServiceTestSupport(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        // Serves *.mp3 as audio, *.html as a page and answers 404 for anything else.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3");
            if (audio || path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(SONG);
                }
            } else {
                // A length of -1 sends the 404 with no response body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is created once per test with the START action, and later commands reach
        // this same instance through direct onStartCommand calls.
        cache = support.start(AudioCacheService.class,
                new Intent(ACTION + "START", null, support.app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        support.close();
        server.stop(0);
    }

    /**
     * Sends an action with the FROM_URI and OVERWRITE extras straight to onStartCommand, using
     * flags 0 and start id 2.
     */
    private void command(String action, String url, boolean overwrite) {
        cache.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "OVERWRITE", overwrite), 0, 2);
    }

    /** Runs the download that AudioCacheService started. */
    private void runDownloader() {
        // The download runs only when a test calls this, so each test chooses when it happens
        // relative to its other commands.
        support.start(FileDownloader.class, support.nextStarted(FileDownloader.class));
    }

    /**
     * Reads a cache file from the app's private storage into a fresh map that has no delete
     * listener.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(support.app.openFileInput(filename))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes a one-entry cached map whose path is /music/<filename>.mp3; for example,
     * "loaded.cache" gives /music/loaded.cache.mp3, the path checked in the load test.
     */
    private void writeMap(String filename, String url) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(url, "/music/" + filename + ".mp3");
        map.setCached(url, true);
        try (DataOutputStream out = new DataOutputStream(
                support.app.openFileOutput(filename, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    @Test
    public void boundClientUsesTheApi() {
        // The binder is cast to LocalBinder, and its getService must return the very instance
        // started in setUp.
        IBinder binder = cache.onBind(new Intent(support.app, AudioCacheService.class));
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
        assertSame(cache, service);
        String url = base + "/bound.mp3";
        service.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // setStatus is expected to broadcast STATUS_CHANGE, with the status name under STATUS and
        // the url under FILE.
        Intent change = support.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        service.setCacheFlag(url, true);
        service.setCacheProgress(url, 40);
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(40, item.progress);
        assertTrue(service.hasCacheEntry(url));
        // The flag and progress make the entry exist, but isCacheFileKnown stays false until
        // downloadIfAbsent, which starts FileDownloader with the path that getCachePath then
        // reports.
        assertFalse(service.isCacheFileKnown(url));

        assertTrue(service.downloadIfAbsent(url));
        assertTrue(service.isCacheFileKnown(url));
        assertEquals(service.getCachePath(url),
                support.nextStarted(FileDownloader.class).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadFetchesTheFileAndAutoplays() throws IOException {
        String url = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(support.app, 0,
                new Intent("com.music.banyuwangigood.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
        runDownloader();
        support.await(BROADCAST + "DOWNLOADING");
        String path = support.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getCacheItem(url).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        // Autoplay shows up as the first broadcast sent through the Context carrying the PLAY
        // action wrapped in the PendingIntent.
        assertEquals("com.music.banyuwangigood.test.PLAY",
                shadowOf(support.app).getBroadcastIntents().get(0).getAction());

        // Without OVERWRITE, a second request for a cached url is answered with ALREADY_IN_CACHE
        // and the same path, and the service leaves the foreground.
        command("DOWNLOAD", url, false);
        assertEquals(path, support.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // OVERWRITE downloads to a new file and deletes the old one.
        command("DOWNLOAD", url, true);
        assertEquals(path, support.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        runDownloader();
        // The new download must land at a path other than the deleted one.
        assertNotEquals(path, support.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadErrorsOnMissingFileOrHtml() {
        // The two urls fail in different ways: the .ogg path gets a 404 from the server, and the
        // .html path gets a 200 with a text/html type. The message must name the cause, and no
        // file may remain at the cache path.
        for (String url : new String[] {base + "/missing.ogg", base + "/login.html"}) {
            command("DOWNLOAD", url, false);
            runDownloader();
            String message = support.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(url.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(new File(cache.getCachePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        File file = new File(support.app.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), SONG);
        String url = base + "/kept.mp3";
        // The path is set on the service's map field directly, so the entry points at a file that
        // this test made itself.
        cache.currentCache.setFileName(url, file.getPath());
        cache.setCacheFlag(url, true);
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        Intent deleted = support.await(BROADCAST + "DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(url).cached);

        // A file already gone is only unflagged; an unknown url is not handled.
        cache.setCacheFlag(url, true);
        // delete returns true for a known url even when its file is already gone, and sends no
        // DELETED broadcast in that case; for a url with no entry it returns false.
        assertTrue(cache.delete(url));
        assertFalse(cache.getCacheItem(url).cached);
        assertFalse(support.hasReceived(BROADCAST + "DELETED"));
        assertFalse(cache.delete(base + "/unknown.mp3"));
    }

    @Test
    public void saveCacheWritesTheMap() throws IOException {
        String url = base + "/saved.mp3";
        cache.setCacheFlag(url, true);
        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 2);
        // SAVE_CACHE only starts AudioCacheSaver; the file exists once that service has run, which
        // the test then confirms by reading it back.
        support.start(AudioCacheSaver.class, support.nextStarted(AudioCacheSaver.class));
        assertEquals("saved.cache", support.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = readMap("saved.cache").getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
    }

    @Test
    public void loadCacheReadsTheSavedFile() throws IOException {
        String url = base + "/loaded.mp3";
        writeMap("loaded.cache", url);
        cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded.cache"), 0, 2);
        support.start(AudioCacheLoader.class, support.nextStarted(AudioCacheLoader.class));
        assertEquals("loaded.cache", support.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.getCacheItem(url).cached);
        assertEquals("/music/loaded.cache.mp3", cache.getCachePath(url));

        // LOAD_CACHE with no name loads the current cache's file again.
        cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 3);
        support.start(AudioCacheLoader.class, support.nextStarted(AudioCacheLoader.class));
        support.await(BROADCAST + "LOADED");
        assertTrue(cache.getCacheItem(url).cached);
    }

    @Test
    public void mergeLoadsAnOlderCacheAndDeletesItsFile() throws IOException {
        String olderUrl = base + "/older.mp3", currentUrl = base + "/current.mp3";
        cache.setCacheFlag(currentUrl, true);
        writeMap("older.cache", olderUrl);
        // The loader is started directly with MERGE_AND_DELETE instead of through the service.
        // Entries from the older file must join the current ones rather than replace them.
        support.start(AudioCacheLoader.class, new Intent(support.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("older.cache", support.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.getCacheItem(olderUrl).cached);
        assertTrue(cache.getCacheItem(currentUrl).cached);
        // The file check polls rather than assuming the older file is already gone when LOADED
        // arrives.
        support.waitFor(() -> !support.app.getFileStreamPath("older.cache").exists());
        assertTrue(AudioCacheService.isNotFound(support.app, "older.cache"));
    }

    @Test
    public void missingCacheFilesGiveErrorOrNotFound() {
        // Without merging, a missing file ends in ERROR. With MERGE_AND_DELETE, a missing file
        // only makes isNotFound true and sends no ERROR.
        cache.loadCache("absent.cache", false);
        support.start(AudioCacheLoader.class, support.nextStarted(AudioCacheLoader.class));
        support.await(BROADCAST + "ERROR");

        support.start(AudioCacheLoader.class, new Intent(support.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "absent-older.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        support.waitFor(() -> AudioCacheService.isNotFound(support.app, "absent-older.cache"));
        assertFalse(support.hasReceived(BROADCAST + "ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String url = base + "/other.mp3";
        // The download is queued while first.cache is current, and the current cache is then
        // switched to second.cache before the download runs. AudioCacheUpdater must record the
        // result in first.cache, leaving the current map without the url.
        cache.loadCache("first.cache", false);
        assertTrue(cache.downloadIfAbsent(url));
        Intent download = support.nextStarted(FileDownloader.class);
        cache.loadCache("second.cache", false);
        support.start(FileDownloader.class, download);
        support.start(AudioCacheUpdater.class, support.nextStarted(AudioCacheUpdater.class));
        Intent downloaded = support.await(BROADCAST + "DOWNLOADED");
        String path = download.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        CacheItem recorded = readMap("first.cache").getItem(url);
        assertTrue(recorded.cached);
        assertEquals(path, recorded.filePath);
        assertFalse(cache.hasCacheEntry(url));
    }
}
