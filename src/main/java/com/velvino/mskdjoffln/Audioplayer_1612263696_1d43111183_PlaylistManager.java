/*
 * Runs playlist jobs one at a time on a background worker thread. A job can load a playlist file
 * if it is recent enough, expand the current playlist with tracks from string-array resources, or
 * save a playlist to a file. Each job records its progress as a PlaylistStatus, both in a field
 * and in private shared preferences, so other components can query it through the static
 * readStatus helpers even when no job is running. Results go out as local broadcasts, and a
 * playlist that loads or expands successfully becomes the process-wide current playlist in a
 * static field, which later expand and save requests read. A cancel intent is acted on as soon as
 * it arrives rather than after queued jobs, by flagging the loader and the builder.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audioplayer_1612263696_1d43111183_PlaylistManager extends android.app.IntentService {
    /**
     * Every request action is built from getActionPrefix, so all action names share one prefix
     * that receivers and senders must match exactly.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Result broadcasts go through the local broadcast manager, and receivers read the filename,
     * playlist id and status extras declared below.
     */
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a fixed package prefix rather than getActionPrefix, so their strings differ
     * from the action names.
     */
    private static final String EXTRA_FILENAME = "com.velvino.mskdjoffln." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velvino.mskdjoffln." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.mskdjoffln." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.mskdjoffln." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.mskdjoffln." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.mskdjoffln." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.mskdjoffln." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, and a missing extra means
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.mskdjoffln." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvino.mskdjoffln." + "PlaylistManager.extra.STATUS";

    /**
     * The preferences file holding the last status: setStatus writes it and readStatus reads it,
     * so the state stays visible after this service instance is gone.
     */
    private static final String SHARED_PREFS_NAME = "com.velvino.mskdjoffln." + "Audioplayer_1612263696_1d43111183" + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread; each load and save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus, and the broadcast helpers send its name as the
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts set it, and
     * expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1612263696_1d43111183_PlaylistManager() {
        super("Audioplayer_1612263696_1d43111183_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so a file with any
        // timestamp is read.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612263696_1d43111183_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * reads the current playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // Restore preferences
        if (settings != null && settings.contains(PREF_STATUS)) {
            // The default is used only for an absent key, which contains has already ruled out, so
            // the stored name is parsed; valueOf throws IllegalArgumentException for a name that
            // is not a constant.
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Playlist Manager is in process of expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Playlist Manager is in process of loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand
        // request can end in a save.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Playlist Manager is in process of saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.velvino.mskdjoffln." + "Audioplayer_1612263696_1d43111183" + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612263696_1d43111183_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unless we are in the middle of saving, flag the loader to stop
        // as soon as it can
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish; otherwise a loader that is still reading or
            // writing is switched to CANCELLED.
            if ((playlistStore != null)
                    && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        // The builder is cancelled whether or not a save is running.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so
        // loads, expands and saves never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast, before
                // any loader is created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, through the flag set by
                // onStartCommand, the loader's state, or a builder left from an earlier expand;
                // any of them reports CANCELLED_LOADING even if a playlist was read.
                if (cancelled
                        || ((playlistStore != null) && (playlistStore.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

                }

                if (playlist != null) {
                    // broadcastPlaylistLoaded also makes this playlist the current one before it
                    // notifies receivers.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Expansion works on the current playlist, so a load or an expand must have
                // succeeded earlier in the process.
                final Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save after expansion needs the extra set to true and a filename that is not
                // empty; a null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpansion = (!"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expand(originalPlaylist, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                }
                // A builder cancelled while it was building reports CANCELLED_EXPANDING, even if
                // build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is set before the optional save, which then moves the status to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the original one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The saved playlist is whichever one is current when this job runs, not when the
                // intent was sent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is handled at once instead of waiting in the queue
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag before an expand and after a load, so either job
                // is abandoned once it is set.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation of the loader and
                // the builder.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass, which queues it, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The loader is stored in the field before it is used, so onStartCommand and onDestroy can
        // cancel it while it reads.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        try {
            // The time is taken before the header is read, so the age is measured from when
            // loading began.
            long currentTimeMillis = System.currentTimeMillis();
            playlistStore.readHeader(this, filename);
            if (playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled read returns null and leaves the status at LOADING; onHandleIntent then
            // reports the cancellation.
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                return result;
            }

            // With maxAgeMillis at one day (86,400,000) and a file stamped 90,000,000 ms ago, the
            // age exceeds the limit, so the status becomes STALE and no tracks are read; a
            // timestamp in the future gives a negative age and is stale as well.
            long ageMillis = currentTimeMillis - playlistStore.timestamp;
            if ((maxAgeMillis > 0)
                    && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND instead of as a loading error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns null without an original playlist or resources. The result keeps the original's id
     * and title and copies its title, author, description and artwork.
     */
    private Playlist expand(Playlist originalPlaylist, int filesResId,
                            int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        if (originalPlaylist == null) {
            return null;
        }

        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        // The builder is kept in the field so that a cancel can reach it during addTracks and
        // build.
        expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                originalPlaylist.title);
        if (expander != null) {
            // All four arrays are passed whole to addTracks, which decides how entries pair up
            // across them.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources
                    .getStringArray(descriptionsResId);
            String[] trackTypes = resources
                    .getStringArray(trackTypesResId);

            expander.title = originalPlaylist.title;
            expander.author = originalPlaylist.author;
            expander.description = originalPlaylist.description;
            expander.artwork = originalPlaylist.artwork;

            result = expander.addTracks(files, titles, descriptions,
                    trackTypes).build();
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, meaning there is no current playlist, and a null or empty filename both
        // end in ERROR_SAVING with an error broadcast.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist to write it and replaces any loader from an earlier
        // load; onDestroy leaves it running because the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is written to the field and committed to preferences, and commit writes
     * synchronously, so readStatus sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(ACTION_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum name, which PlaylistStatus.valueOf turns back into a
        // value.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(ACTION_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes current before receivers are notified.
            setCurrentPlaylist(playlist);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistSaved(String filenameSaved) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filenameSaved);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present, but the filename and the playlist id are added only
        // when they are not null, so receivers must allow for either one to be absent.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void saveStatus(String key, PlaylistStatus state) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name, so readStatus can restore it with valueOf.
                editor.putString(key, state.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }

}
