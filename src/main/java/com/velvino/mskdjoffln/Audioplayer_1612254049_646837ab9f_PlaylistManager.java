/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers. Outcomes go out as local broadcasts whose actions share the service's prefix. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read, and is also handed to AudioService. A cancel intent is caught in onStartCommand on the
 * main thread, where it flags the loader and builder the worker may be using.
 */
package com.velvino.mskdjoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612254049_646837ab9f_PlaylistManager extends IntentService {

    /**
     * Serves both as the root of every action string and as the name of the SharedPreferences file
     * that holds the status.
     */
    private static final String PACKAGE_NAME =
            "com.velvino.mskdjoffln.Audioplayer_1612254049_646837ab9f.PlaylistManager";
    private static final String PACKAGE_PREFIX = PACKAGE_NAME + ".";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Extras use a different root from the actions, so senders and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_PREFIX = "com.velvino.mskdjoffln.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREF = "STATUS";
    /**
     * One day in milliseconds, used as the max age when a load intent carries no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
     * hence volatile; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent and never reset in this class, so for the rest of this instance's
     * life every later load or expand ends as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance and is shared with any code in the process;
     * this class sets it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1612254049_646837ab9f_PlaylistManager() {
        super("Audioplayer_1612254049_646837ab9f_PlaylistManager");
    }

    /**
     * Because max age is forced to 0, the stale check in loadPlaylist never fires for requests
     * built here; the action string is the same as ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent =
                new Intent(PACKAGE_PREFIX + "action.LOAD", null, context,
                        Audioplayer_1612254049_646837ab9f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0ms MEANS IGNORE MAX_AGE
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone so the write is not marked cancelled;
        // otherwise a loader still reading or writing is switched to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the header first and reads the full playlist only when the header is usable and fresh
     * enough. It returns null on a stale, missing, failed or cancelled read, leaving the reason in
     * status; a cancelled read leaves status at LOADING so the caller can report it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.readHeader(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    long playlistAge = now - playlistStore.timestamp;
                    // Example: maxAge 86400000 and a header timestamp two days old give an age of
                    // 172800000, above the limit, so status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        // AudioService receives the playlist before the caller sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        // PASS PLAYLIST TO AUDIOSERVICE
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it writes
     * through a fresh loader wrapping the playlist and broadcasts PLAYLIST_SAVED on success.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is set before the loader exists, so if onDestroy runs during the write it
            // sees SAVING and does not cancel it.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change is mirrored to preferences, so readStatus in any component sees the
     * latest step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF, status);

    }

    /**
     * The broadcast carries the current status field, so callers must set the failure status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker moves to its next
     * step.
     */
    private void putStatusPref(String statusKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(statusKey, value.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a PlaylistStatus with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING and rejects a null or empty file name. It then loads and sends
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra use a one-day limit, while createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the null result, so a cancelled read is
                    // reported as CANCELLED_LOADING rather than as not loaded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // A playlist that was not loaded is not sent as an error; the status
                        // extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else {
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before receivers hear of it, so
                            // a receiver calling getCurrentPlaylist gets it.
                            setCurrentPlaylist(playlist);
                            statusIntent.putExtra(EXTRA_FILENAME, fileName);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one plus four parallel
                // string-array resources named by the intent, then saves it if asked to.
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlistID = originalPlaylist.id;
                    // Resource IDs default to 0 when the intent lacks them.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test when the save flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the original id and title and copies author,
                            // artwork, description and genre, so the expanded playlist carries the
                            // same metadata.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistBuilder.author = originalPlaylist.author;
                                playlistBuilder.artwork = originalPlaylist.artwork;
                                playlistBuilder.description = originalPlaylist.description;
                                playlistBuilder.genre = originalPlaylist.genre;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is seen through the builder
                    // and reported ahead of the null check.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {

                        // AudioService is given expandedPlaylist, which also becomes the current
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // NOTIFY OF EXPANDED PLAYLIST
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            setCurrentPlaylist(expandedPlaylist);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the SAVING and SAVED
                        // statuses from savePlaylist overwrite EXPANDED in preferences.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // Expanding needs a current playlist; with none, the error broadcast carries a
                    // null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
