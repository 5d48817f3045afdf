/*
 * Tests AudioCacheService and FileDownloader end to end against a local HTTP server. The tests
 * cover downloading, playing, deleting, rejecting bad answers, cancelling, saving and loading the
 * cache file, and switching cache files during a download. The request path decides the answer: a
 * slow prefix holds it until slowAnswer is released, missing gives a 404, and .html gives an HTML
 * content type. Each test begins with an empty cache file named cache_a.dat.
 */
package com.velvino.mskdjoffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.velvino.mskdjoffln.AudioCache.";
    private static final String EXTRA = "com.velvino.mskdjoffln.extra.";
    /**
     * Filled with (byte) i in startServer, so the values wrap every 256 bytes and a saved file can
     * be compared byte for byte.
     */
    private static final byte[] SONG = new byte[40000];
    private static final String DOWNLOADER = "com.velvino.mskdjoffln.FileDownloader.";

    /**
     * JUnit makes a new test instance for each test, so the driver's resets of statics and cached
     * files run before every test.
     */
    private final AppDriver driver = new AppDriver(CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
            DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.ERROR");
    /**
     * Holds each answer for a path starting with /slow until counted down or until ten seconds
     * pass, so a test can act while a download is in progress.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow")) {
                    // Waits on the server's thread, so the test thread can keep driving the app
                    // meanwhile.
                    slowAnswer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A 404 still sends the song bytes, so the error has to come from the status code and
            // not from an empty body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Getting the service creates it; setCurrentFile then names the cache file used by later
        // saves and loads.
        cache = driver.service(AudioCacheService.class);
        cache.setCurrentFile("cache_a.dat");
        // There is no cache file yet, which the service reports as an error.
        assertNotNull(driver.await(CACHE + "broadcast.ERROR"));
    }

    @After
    public void stopServer() {
        // Releases any held answer so the server can stop without waiting out the ten seconds.
        slowAnswer.countDown();
        server.stop(0);
    }

    private void send(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        // An explicit intent with an action, which runUntil starts even though it targets
        // AudioCacheService.
        Intent intent = new Intent(CACHE + "action." + action, null, driver.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        driver.app.startService(intent);
    }

    @Test
    public void downloadCachesTheTrackPlaysItAndDeleteRemovesIt() throws Exception {
        String uri = base + "song.mp3";
        String cached = cache.getCachedPath(uri);
        // Registers the cached path with the media player shadow, with a 1000 ms duration, so
        // playing that path can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The pending intent asks AudioService to play the cached copy once the download finishes.
        send("DOWNLOAD", uri, true, PendingIntent.getService(driver.app, 0,
                AudioService.createPlayIntent(driver.app, cached, "Song"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(cached, driver.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory()), new File(cached).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(cached).toPath()));
        assertTrue(cache.isCached(uri));
        // AudioService is started only through the autoplay intent, so seeing its path equal the
        // cached file shows that autoplay ran.
        assertTrue(driver.runUntil(() -> cached.equals(driver.service(AudioService.class).path)));

        send("DOWNLOAD", uri, false, null);
        assertNotNull(driver.await(CACHE + "broadcast.ALREADY_IN_CACHE"));
        // A second download of a cached track does no work and leaves no foreground notification
        // behind.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DELETE", uri, false, null);
        assertEquals(cached, driver.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(cached).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void htmlOrMissingAnswerIsAnError() {
        // One answer has the wrong content type and the other the wrong status; each must end in
        // ERROR with no file left.
        for (String uri : new String[]{base + "page.html", base + "missing.mp3"}) {
            send("DOWNLOAD", uri, false, null);
            assertNotNull(driver.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void offlineDownloadStartsNothingAndDropsTheNotification() {
        shadowOf(driver.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, download returns false without starting any work.
        assertFalse(cache.download(base + "song.mp3", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelWithoutExtrasStopsAllAndACancelForAnotherUriIsNoError() {
        // A FileDownloader cancel with no uri extra still answers with a cancelled broadcast.
        driver.start(new Intent(DOWNLOADER + "action.CANCEL", null, driver.app, FileDownloader.class));
        assertNotNull(driver.await(DOWNLOADER + "broadcast.CANCELLED"));
        FileDownloader downloader = driver.service(FileDownloader.class);
        Intent other = new Intent(DOWNLOADER + "action.CANCEL", null, driver.app, FileDownloader.class);
        driver.start(other.putExtra(EXTRA + "FROM_URI", base + "song.mp3"));
        // A cancel naming a uri that is not downloading only makes the service stop itself.
        assertTrue(driver.runUntil(() -> shadowOf(downloader).isStoppedBySelf()));
        // One more pass lets any late broadcast arrive before the check below.
        driver.runUntil(() -> true);
        // await removed the first cancel broadcast, so anything left from the downloader is
        // unexpected.
        assertTrue(driver.broadcasts.stream().noneMatch(b -> b.getAction().startsWith(DOWNLOADER)));
    }

    @Test
    public void fullMapDeletesItsOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that records each deleted uri.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri));
        File oldest = new File(map.getCachedPath(base + "song.mp3"));
        oldest.getParentFile().mkdirs();
        assertTrue(oldest.createNewFile());
        map.setDownloaded(base + "song.mp3", true);
        // A second entry in a one-entry map evicts the oldest. Its deletion is awaited with
        // runUntil rather than checked at once.
        map.setDownloaded(base + "other.mp3", true);
        assertTrue(driver.runUntil(() -> deleted.contains(base + "song.mp3")));
        assertFalse(oldest.exists());
        assertFalse(map.contains(base + "song.mp3"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        String uri = base + "slow.mp3";
        send("DOWNLOAD", uri, false, null);
        // The held answer keeps the download running until it is cancelled.
        assertTrue(driver.runUntil(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING));
        cache.cancelDownload(uri);
        assertNotNull(driver.await(DOWNLOADER + "broadcast.CANCELLED"));
        slowAnswer.countDown();
        // A second cancelled broadcast is expected once the held answer arrives and the download
        // ends.
        assertNotNull(driver.await(DOWNLOADER + "broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void savedCacheIsLoadedByANewInstance() {
        String uri = base + "song.mp3";
        // Marks the uri downloaded without any file, which is enough for the saved map.
        cache.markDownloaded(uri, true);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, driver.app, AudioCacheService.class);
        driver.app.startService(save);
        assertEquals("cache_a.dat", driver.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        driver.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("cache_a.dat", null);
        AudioCacheService restarted = driver.service(AudioCacheService.class);
        // Nothing counts as cached for the new instance until the saved file is read back.
        assertFalse(restarted.isCached(uri));
        // As the screen does; a LOAD_CACHE besides could start a second load that outlives the test.
        restarted.setCurrentFile("cache_a.dat");
        assertNotNull(driver.await(CACHE + "broadcast.LOADED"));
        assertTrue(restarted.isCached(uri));
    }

    @Test
    public void downloadForAnotherCacheFileGoesIntoThatFile() throws Exception {
        String uri = base + "slow.mp3";
        send("DOWNLOAD", uri, false, null);
        assertTrue(driver.runUntil(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING));
        cache.setCurrentFile("cache_b.dat");
        // Switching files during a download first saves the current file, cache_a.dat.
        assertEquals("cache_a.dat", driver.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        slowAnswer.countDown();
        assertNotNull(driver.await(CACHE + "broadcast.DOWNLOADED"));
        // The finished download is recorded in cache_a.dat, where it started, and not in the new
        // current file; reading the file directly confirms this.
        assertFalse(cache.isCached(uri));
        assertTrue(AudioCacheLoader.read(driver.app, "cache_a.dat").isCached(uri));
    }

    @Test
    public void failedDownloadForAnotherCacheFileDropsTheNotification() {
        // A slow_missing path is both held and answered with a 404.
        String uri = base + "slow_missing.mp3";
        send("DOWNLOAD", uri, false, null);
        assertTrue(driver.runUntil(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING));
        cache.setCurrentFile("cache_b.dat");
        assertNotNull(driver.await(CACHE + "broadcast.SAVED"));
        slowAnswer.countDown();
        assertNotNull(driver.await(DOWNLOADER + "broadcast.ERROR"));
        // After the failure the uri is no longer pending and the notification is gone, even though
        // the current file changed.
        assertFalse(cache.isPending(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
