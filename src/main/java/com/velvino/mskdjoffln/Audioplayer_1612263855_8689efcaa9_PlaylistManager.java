/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static readStatus
 * helpers. The playlist last loaded or expanded is kept in a static field, and EXPAND and SAVE
 * both read from it, so one of those must have succeeded first. A cancel request arrives in
 * onStartCommand on the main thread and reaches the running work through shared volatile flags and
 * the loader or builder currently held.
 */
package com.velvino.mskdjoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612263855_8689efcaa9_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast string starts with the prefix returned by getActionPrefix; the
     * extras use a different prefix.
     */
    private static final String ACTION_LOAD = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand so it takes effect while earlier intents are still running,
     * rather than waiting in the queue behind them.
     */
    private static final String ACTION_CANCEL = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
     * and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Used for both failed and cancelled operations; receivers tell them apart by the status name
     * in EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.velvino.mskdjoffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.velvino.mskdjoffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvino.mskdjoffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvino.mskdjoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvino.mskdjoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvino.mskdjoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvino.mskdjoffln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist, so any saved file is read.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvino.mskdjoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.velvino.mskdjoffln.PlaylistManager.extra.STATUS";

    /**
     * Preference file and key holding the status enum's name as written by setStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives each service instance for as long as the process lives; the broadcast
     * methods set it before notifying receivers.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class resets it, so later queued LOAD or EXPAND work in the same instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, so a cancel or onDestroy reaches only the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Mirrors the last status written by this instance; the NOT_LOADED and ERROR broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1612263855_8689efcaa9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1612263855_8689efcaa9_PlaylistManager");
    }

    /**
     * The max age is set to 0, so a load started through this intent accepts the file whatever its
     * timestamp; the one-day default in onHandleIntent applies only to intents without the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1612263855_8689efcaa9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.velvino.mskdjoffln.Audioplayer_1612263855_8689efcaa9.PlaylistManager.";
    }

    /**
     * These checks read the persisted status, so they reflect the last state written by any
     * instance, not only the running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored string is parsed
     * back with valueOf, matching the name setStatus stores.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless the status is SAVING, so
        // a write started by savePlaylist is left to finish.
        if ((PlaylistStatus.SAVING != status) && (null != playlistStorage)
                && (playlistStorage.isReading() || playlistStorage.isWriting())) {
            playlistStorage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if ((null != playlistBuilder) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked; the error branch below overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only when the intent omits the extra.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((null != filename) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation discards even a successfully read playlist; playlistBuilder
                    // may be left over from an earlier EXPAND in this instance, and its cancelled
                    // state also counts here.
                    if (cancelled || ((null != playlistStorage) && playlistStorage.isCancelled())
                            || (null != playlistBuilder) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // loadPlaylist returns null for a stale, missing or unreadable file; the
                    // not-loaded broadcast carries the status so receivers can see which.
                    if (null != playlist) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist with tracks taken from four string-array resources
                // whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistFrom = getCurrentPlaylist();
                if (null != playlistFrom) {
                    String playlistId = playlistFrom.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String target = intent.getStringExtra(EXTRA_FILENAME);
                    // A null target passes this test, so with the flag set, savePlaylist is
                    // reached and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(target)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistFrom.id);
                        return;
                    } else if (null != playlistFrom) {
                        Resources res = getResources();
                        if (null != res) {
                            // Assigned to the field before building so that onStartCommand and
                            // onDestroy can cancel this builder.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    playlistFrom.id, playlistFrom.title);
                            if (null != playlistBuilder) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descr = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                // The title and id go through the constructor; the remaining
                                // metadata is copied so the expanded playlist keeps it.
                                playlistBuilder.description = playlistFrom.description;
                                playlistBuilder.genre = playlistFrom.genre;
                                playlistBuilder.artwork = playlistFrom.artwork;
                                playlistBuilder.author = playlistFrom.author;
                                playlist = playlistBuilder
                                        .addTracks(files, titles, descr, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a playlist finished after a cancel
                    // is discarded.
                    if ((null != playlistBuilder) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; the broadcast below then
                        // makes it current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save follows the expanded broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, target);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or a missing target ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String target = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, target);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, while onHandleIntent may
        // still be busy with earlier work; the flags set here are polled by that work.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistStorage) {
                playlistStorage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (null != playlistBuilder) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the header first and the full playlist only if the header's timestamp is recent
     * enough. Example: with maxAgeMillis 86,400,000 (one day) and a timestamp two hours old, age
     * is 7,200,000, so the playlist is read and status becomes FRESH. A timestamp in the future
     * gives a negative age and STALE. If the header read is cancelled without failing, the status
     * stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlistResult = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (null != playlistStorage) {
            try {
                // Taken before the header is read, so the time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistStorage.readHeader(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long age = now - playlistStorage.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlistResult = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts the load.
                        AudioService.onPlaylistLoaded(playlistResult);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistResult;
    }

    /**
     * Rejects a null playlist and a null or empty target with ERROR_SAVING; the error broadcast
     * then carries the target only if it is non-null.
     */
    private void savePlaylist(Playlist playlist, String target) {
        if (null == playlist || null == target || "".equals(target)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(target, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from reading, and with status SAVING, onDestroy leaves this
            // one alone.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (null != playlistStorage) {
                try {
                    playlistStorage.save(this, target);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(target);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(target, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so the new
     * status is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistLoaded(String source, Playlist playlist) {
        if (null == playlist) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist see the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, source);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String source) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the reason, such as NOT_FOUND, STALE or ERROR_LOADING, or LOADING when a
        // header read was cancelled without failing.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, source);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String dest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, dest);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null == playlist) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null arguments are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit rather than apply, so readStatus in another component sees the value once
                // this returns.
                editor.commit();
            }
        }
    }
}
