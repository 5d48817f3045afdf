/*
 * Drives the playlist manager service only through intents and broadcasts. Each test starts the
 * service with an action built from PREFIX plus extras keyed by EXTRA, then waits on AppDriver for
 * the broadcast that reports the outcome and checks its extras together with the status the
 * manager stores. The tests share the static current playlist, the file FILE in app storage and
 * AudioService's static playlist field. expandAndSave is the common setup: it writes a saved
 * playlist of the example tracks that later loads, cancels and playback depend on. Further tests
 * cover the other manager classes, a cancel sent while the worker looper is held, and AudioService
 * moving on to the next track.
 */
package com.velvino.mskdjoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are formed as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = Audioplayer_1612263855_8689efcaa9_PlaylistManager.getActionPrefix();
    /**
     * Extra keys use this fixed string, not PREFIX, so every manager class reads FILENAME, STATUS
     * and the other extras under the same keys.
     */
    private static final String EXTRA = "com.velvino.mskdjoffln.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.dat";

    /**
     * These are the five broadcast actions that the tests later pass to driver.await.
     */
    private final AppDriver driver = new AppDriver(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    private Intent intent(String action) {
        // The intent is explicit: it has no data and is aimed at this manager class, so the other
        // manager classes never receive it.
        return new Intent(PREFIX + "action." + action, null, driver.app,
                Audioplayer_1612263855_8689efcaa9_PlaylistManager.class);
    }

    private String status() {
        // The enum name is returned so that it can be compared with plain strings such as "SAVED"
        // or "FRESH".
        return Audioplayer_1612263855_8689efcaa9_PlaylistManager.readStatus(driver.app).name();
    }

    /** Adds the app's example tracks to an expand intent. */
    private static Intent withTracks(Intent expand) {
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        // Resource ids go into the intent, not the arrays themselves. The four arrays run in
        // parallel, so position i describes one track.
        return expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Expands an empty current playlist with the app's example tracks and saves it to FILE. */
    private void expandAndSave() {
        // The playlist starts with no tracks, so after expanding it holds exactly the example
        // tracks. Its id "id" comes back as PLAYLIST_ID in the expanded broadcast.
        Audioplayer_1612263855_8689efcaa9_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("id", "Title").build());
        Intent expand = withTracks(intent("EXPAND"));
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the single expand request also writes FILE, so a PLAYLIST_SAVED broadcast
        // follows the PLAYLIST_EXPANDED one.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        driver.app.startService(expand);
        assertEquals("id", driver.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, driver.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", status());
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        expandAndSave();
        // Clearing the in-memory playlist means the one checked below can only have come from the
        // file.
        Audioplayer_1612263855_8689efcaa9_PlaylistManager.setCurrentPlaylist(null);
        driver.app.startService(Audioplayer_1612263855_8689efcaa9_PlaylistManager.createLoadIntent(driver.app, FILE));
        assertNotNull(driver.await(PREFIX + "broadcast.PLAYLIST_LOADED"));
        Playlist loaded = Audioplayer_1612263855_8689efcaa9_PlaylistManager.getCurrentPlaylist();
        List<String> files = Arrays.asList(driver.app.getResources().getStringArray(R.array.track_files));
        // Loading must keep track order: path i and title i equal entry i of the resource arrays,
        // and a successful load leaves the status FRESH.
        assertEquals(files.size(), loaded.tracks.size());
        for (int i = 0; i < files.size(); i++) {
            assertEquals(files.get(i), loaded.tracks.get(i).path);
            assertEquals(driver.app.getResources().getStringArray(R.array.track_titles)[i], loaded.tracks.get(i).title);
        }
        assertEquals("FRESH", status());
    }

    private void writeForeignFile() throws Exception {
        try (FileOutputStream out = driver.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
    }

    @Test
    public void loadFailsForMissingStaleAndForeignFiles() throws Exception {
        // No file has been written yet in this test, so the first load reports NOT_FOUND.
        driver.app.startService(Audioplayer_1612263855_8689efcaa9_PlaylistManager.createLoadIntent(driver.app, FILE));
        assertEquals("NOT_FOUND", driver.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // After sleeping 20 ms the freshly saved file is older than the 5 ms MAX_AGE_MILLISECS
        // below, so the load reports STALE instead of loading.
        Thread.sleep(20);
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        driver.app.startService(load);
        assertEquals("STALE", driver.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // FILE now holds bytes that cannot be read as a playlist, so the load reports
        // ERROR_LOADING, and the stored status keeps that value.
        writeForeignFile();
        driver.app.startService(Audioplayer_1612263855_8689efcaa9_PlaylistManager.createLoadIntent(driver.app, FILE));
        assertEquals("ERROR_LOADING", driver.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", status());
    }

    /** Loads a foreign file, then expands, through one of the other copies of the manager. */
    private void checkCopy(Intent load, Supplier<PlaylistStatus> status, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current) {
        // These classes are checked by polling their stored status rather than by awaiting a
        // broadcast.
        driver.app.startService(load);
        assertTrue(driver.runUntil(() -> status.get() == PlaylistStatus.ERROR_LOADING));
        Playlist base = new Playlist.PlaylistBuilder("id", "Title").build();
        setCurrent.accept(base);
        // Copying the load intent keeps its target class and FILENAME extra. Only the action
        // changes, from LOAD to EXPAND, and the track resource ids are added.
        driver.app.startService(withTracks(new Intent(load).setAction(load.getAction().replace("LOAD", "EXPAND"))));
        // The wait compares identity, so it passes only once expanding has put a new Playlist
        // object in place of base.
        assertTrue(driver.runUntil(() -> current.get() != base));
        // The expanded playlist must be the very object stored in AudioService's static field, not
        // an equal copy.
        assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void otherCopiesReportAForeignFileAndHandOnTheExpandedPlaylist() throws Exception {
        // One foreign file serves all six checks; each class reads its status through getStatus or
        // readStatus, whichever it offers.
        writeForeignFile();
        checkCopy(PlaylistManager.createLoadIntent(driver.app, FILE), () -> PlaylistManager.getStatus(driver.app),
                PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist);
        checkCopy(AudioplayerPlaylistManager.createLoadIntent(driver.app, FILE),
                () -> AudioplayerPlaylistManager.getStatus(driver.app),
                AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist);
        checkCopy(Audioplayer_1612253479_21e39123d0_PlaylistManager.createLoadIntent(driver.app, FILE),
                () -> Audioplayer_1612253479_21e39123d0_PlaylistManager.readStatus(driver.app),
                Audioplayer_1612253479_21e39123d0_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1612253479_21e39123d0_PlaylistManager::getCurrentPlaylist);
        checkCopy(Audioplayer_1612254049_646837ab9f_PlaylistManager.createLoadIntent(driver.app, FILE),
                () -> Audioplayer_1612254049_646837ab9f_PlaylistManager.readStatus(driver.app),
                Audioplayer_1612254049_646837ab9f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1612254049_646837ab9f_PlaylistManager::getCurrentPlaylist);
        checkCopy(Audioplayer_1612254257_3a7876d3d1_PlaylistManager.createLoadIntent(driver.app, FILE),
                () -> Audioplayer_1612254257_3a7876d3d1_PlaylistManager.getStatus(driver.app),
                Audioplayer_1612254257_3a7876d3d1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1612254257_3a7876d3d1_PlaylistManager::getCurrentPlaylist);
        checkCopy(Audioplayer_1612263696_1d43111183_PlaylistManager.createLoadIntent(driver.app, FILE),
                () -> Audioplayer_1612263696_1d43111183_PlaylistManager.readStatus(driver.app),
                Audioplayer_1612263696_1d43111183_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1612263696_1d43111183_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void cancelStopsTheLoadUnderWay() {
        expandAndSave();
        Audioplayer_1612263855_8689efcaa9_PlaylistManager manager =
                driver.service(Audioplayer_1612263855_8689efcaa9_PlaylistManager.class);
        // mServiceLooper is read by reflection. Pausing it keeps the queued load from running, so
        // it cannot finish before the CANCEL intent has been delivered.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        driver.start(Audioplayer_1612263855_8689efcaa9_PlaylistManager.createLoadIntent(driver.app, FILE));
        driver.start(intent("CANCEL"));
        // Idling runs the queued work, and the load then has to end with CANCELLED_LOADING on the
        // ERROR broadcast.
        shadowOf(worker).idle();
        assertEquals("CANCELLED_LOADING", driver.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // With no current playlist there is nothing to write, so SAVE must answer with
        // ERROR_SAVING.
        Audioplayer_1612263855_8689efcaa9_PlaylistManager.setCurrentPlaylist(null);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        driver.app.startService(save);
        assertEquals("ERROR_SAVING", driver.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void audioServicePlaysAPathThenTheNextTrackOfTheLoadedPlaylist() {
        expandAndSave();
        driver.app.startService(Audioplayer_1612263855_8689efcaa9_PlaylistManager.createLoadIntent(driver.app, FILE));
        assertNotNull(driver.await(PREFIX + "broadcast.PLAYLIST_LOADED"));
        String[] files = driver.app.getResources().getStringArray(R.array.track_files);
        for (String file : files) {
            // ShadowMediaPlayer only plays data sources that have registered media info. Each
            // track gets a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        driver.app.startService(AudioService.createPlayIntent(driver.app, files[0], "Morning Walk"));
        AudioService service = driver.service(AudioService.class);
        assertTrue(driver.runUntil(() -> service.player != null && service.player.isPlaying()));
        // The first player is kept so the test can show that a new MediaPlayer is used for the
        // next track.
        MediaPlayer first = service.player;
        // Advancing the main looper by 1500 ms passes the 1000 ms duration, so the first track
        // completes and the service moves on to files[1].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(files[1], service.path);
        assertTrue(service.player != first && service.player.isPlaying());

        driver.app.startService(new Intent(AudioService.ACTION_STOP, null, driver.app, AudioService.class));
        // The condition is already true, so this only lets pending work run once before the stop
        // is checked.
        driver.runUntil(() -> true);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
