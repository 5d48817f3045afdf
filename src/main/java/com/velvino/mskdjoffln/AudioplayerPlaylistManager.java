/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local in-app broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file via loadPlaylist, EXPAND builds a new playlist from the current one's
 * metadata plus tracks from string-array resources, and SAVE writes the current playlist via
 * savePlaylist. Status is kept in a volatile field and in private shared preferences, so static
 * helpers like getStatus can read it from any context. EXPAND and SAVE use the static current
 * playlist, so a LOAD or setCurrentPlaylist must come first. Cancel intents take effect in
 * onStartCommand, ahead of queued work.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String NAME = "Audioplayer_1612263526_24afd097e3_PlaylistManager";
    private static final String ACTION_PREFIX = "com.velvino.mskdjoffln.";
    // Also the name of the shared preferences that hold the status
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "Audioplayer_1612263526_24afd097e3.PlaylistManager";
    /**
     * Prefix for the request actions; getActionPrefix exposes it, trailing dot included, so
     * callers can build the same action strings.
     */
    private static final String ACTION = BROADCAST_ACTION_PREFIX + ".";
    private static final String ACTION_LOAD = ACTION + "action.LOAD";
    private static final String ACTION_SAVE = ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION + "action.EXPAND";
    /**
     * Extra keys live in their own namespace, apart from the actions; EXTRA_FILENAME is read from
     * requests and also written into broadcasts.
     */
    private static final String EXTRA_FILENAME = ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = ACTION_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These broadcast actions go out through LocalBroadcastManager, so only receivers in this
     * app's process get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST = BROADCAST_ACTION_PREFIX + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST +"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST +"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST +"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST +"ERROR";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Created in onCreate; every broadcast path uses it, so it must exist before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String STATUS_KEY = "STATUS";
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile; it
     * is never set back to false, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast send it, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with code that calls
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the work the
     * worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
 
    public AudioplayerPlaylistManager() {
        super(NAME);
    }

    /**
     * Sets the max age to 0, which turns off the staleness check, so a playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the header reads cleanly and, for a positive maxAgeMillis, its
     * timestamp falls within that age; every other path returns null and leaves a status for the
     * caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Stored in the field before reading, so a cancel arriving in onStartCommand can flag this
        // loader mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return loadedPlaylist;
        }
        try {
            // Taken before the header is read, so time spent reading does not count toward the
            // file's age.
            long nowMillis = System.currentTimeMillis();
            loader.readHeader(this, filename);
            // On cancel this returns null and leaves the status as the caller set it; the caller's
            // check catches it. A loader error is recorded as ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
				long ageMillis = nowMillis - loader.timestamp;
                // Example with a max age of one day (86,400,000 ms): a timestamp two days old
                // gives an age of 172,800,000, which is over the limit, so the status is STALE; a
                // timestamp in the future gives a negative age, also STALE. A max age of 0 skips
                // both checks.
                if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // The status becomes FRESH only after the body is read, and AudioService is told
                // of the new playlist before the caller broadcasts.
                loadedPlaylist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    /**
     * Both this and isSaving count EXPANDING, so an expand, which may also save, reports as both
     * loading and saving; both read the persisted status, not a live instance.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(BROADCAST_ACTION_PREFIX, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the field and the preferences together, so broadcasts built afterwards and readers in
     * other components see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(BROADCAST_ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast goes out.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise any loader read or write is cancelled,
        // and a pending or running expand is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)) {
                if ((loader.isReading() || loader.isWriting())) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
            }
        }
        if ((expander != null)) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because this runs on the main thread at once,
        // while onHandleIntent would only see the cancel after the current request finishes.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent reaches it later and does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING, and when the
                // filename was null the error broadcast carries none.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and wins over any result: even a loaded
                // playlist is dropped, the status becomes CANCELLED_LOADING and an error broadcast
                // goes out. The expander check also covers one left over from an earlier EXPAND in
                // this instance.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one for EXPAND and SAVE.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The status extra tells receivers why the load failed, for example STALE for
                    // a file that is too old, or NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoading and isSaving return true until the request ends.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expand works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist basePlaylist = currentPlaylist;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                // Missing ids default to 0, which getStringArray cannot resolve and for which it
                // throws Resources.NotFoundException, so callers must pass all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // passes this test and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the base playlist's id and title, then takes its
                        // author, genre, description and artwork, so only the tracks come from
                        // resources.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String [] fileNames = resources.getStringArray(filesResId);
                            String [] titles = resources.getStringArray(titlesResId);
                            String [] descriptions = resources.getStringArray(descriptionsResId);
                            String [] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = basePlaylist.author;
                            expander.genre = basePlaylist.genre;
                            expander.description = basePlaylist.description;
							expander.artwork = basePlaylist.artwork;

                            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after the build: a cancel during addTracks or build reports
                // CANCELLED_EXPANDING even if a playlist came back.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is set and AudioService is told before the broadcast; when a save
                    // follows, savePlaylist then overwrites the status with SAVING and then with
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at this moment; savePlaylist sets
                // SAVING again and checks for null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Requires a non-null playlist and a non-empty filename, else it records ERROR_SAVING and
     * sends an error broadcast. The new loader goes into the shared field, where onDestroy leaves
     * it running while the status is SAVING, but a cancel intent still marks it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set before the broadcast, so receivers that query getStatus see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers must call setStatus first; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
             broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
