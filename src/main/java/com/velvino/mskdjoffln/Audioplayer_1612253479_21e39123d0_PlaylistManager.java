/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. The playlist in use is kept in a
 * static field that outlives any single service instance. A successful load stores it there,
 * expand rebuilds it from string-array resources and replaces it, and save writes it to a file.
 * Every status change is written both to a volatile field and, synchronously, to
 * SharedPreferences, so other components can query progress through the static readers. A cancel
 * request is handled in onStartCommand on the main thread, which reaches a running loader or
 * builder directly.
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

public class Audioplayer_1612253479_21e39123d0_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager";
    /**
     * Prefix with a trailing dot, returned by getPrefsName; the preferences file itself is opened
     * under PREFS_NAME without the dot.
     */
    private static final String PREFS_PREFIX_CONSTANT = PREFS_NAME + ".";

    public static String getPrefsName() {
        return PREFS_PREFIX_CONSTANT;
    }




    public static final String ACTION_LOAD = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.action.CANCEL";

	/**
	 * Extra holding the maximum playlist age in milliseconds. A missing extra defaults to one day,
	 * and zero or less skips the staleness check.
	 */
	public static final String LOAD_PLAYLIST_ACTION_PARAM_PLAYLIST_MAX_AGE_MILLISECS = "com.velvino.mskdjoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXPAND_PLAYLIST_ACTION_PARAM_FILES_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXPAND_PLAYLIST_ACTION_PARAM_TITLES_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXPAND_PLAYLIST_ACTION_PARAM_DESCRIPTIONS_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXPAND_PLAYLIST_ACTION_PARAM_TRACK_TYPES_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXPAND_PLAYLIST_ACTION_PARAM_SAVE_AFTER_EXPANDING = "com.velvino.mskdjoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    public static final String EXTRA_FILENAME = "com.velvino.mskdjoffln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.velvino.mskdjoffln.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = "com.velvino.mskdjoffln.Audioplayer_1612253479_21e39123d0.PlaylistManager.broadcast.ERROR";



    /**
     * Preferences key under which setStatus stores the status name and readStatus looks it up.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";


    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of this service and survives onDestroy while the
     * process lives. Set by a successful load or expand, or by setCurrentPlaylist, and read by
     * expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and stays true for the rest of this instance's life, so every
     * later load or expand on the same instance reports as cancelled.
     */
    private volatile boolean killed = false;

	/**
	 * Replaced by each load and each save, so cancel and onDestroy act on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Created anew by each expand and kept afterwards, so the cancel checks in later requests
	 * still look at it.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1612253479_21e39123d0_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audioplayer_1612253479_21e39123d0_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, because every handler path ends in a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


	/**
	 * The loader is left alone during SAVING so a file write can finish, but a running or pending
	 * builder is always cancelled.
	 */
	@Override
	public void onDestroy() {

        // stop unfinished work unless a save is in progress
        if(status != PlaylistStatus.SAVING) {

            if (this.playlistLoader != null) {

                if (playlistLoader.isWriting() || playlistLoader.isReading()) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
            }
        }

		if(playlistBuilder != null) {

            if(playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
		}

		super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, with the default of 86,400,000 ms a header written 90,000,000 ms
                // ago is stale; createLoadIntent sends 0 instead.
                final long maxAgeInMillisecs = intent.getLongExtra(LOAD_PLAYLIST_ACTION_PARAM_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails before any file access. broadcastError omits a
                // null filename from the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast error to UI
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation wins even when a playlist was read, so currentPlaylist is not
                    // replaced. By then loadPlaylist may already have passed the playlist to
                    // AudioService.
                    if(killed || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast error to UI
                        broadcastError(filename, null);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            // broadcast that the Playlist has loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // broadcast playlist not loaded to UI
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist savedPlaylist = currentPlaylist;
                String savedPlaylistId = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                // A missing resource id stays 0. All four ids are handed to getStringArray below,
                // so each must name a string-array resource.
                int filenamesResId = intent.getIntExtra(EXPAND_PLAYLIST_ACTION_PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXPAND_PLAYLIST_ACTION_PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXPAND_PLAYLIST_ACTION_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXPAND_PLAYLIST_ACTION_PARAM_TRACK_TYPES_RES_ID, 0);

                // Expansion builds on the playlist already held. With none held, it fails with
                // ERROR_EXPANDING and no playlist id.
                if(savedPlaylist != null) {

                    savedPlaylistId = savedPlaylist.id;

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a null filename still reads the save flag;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXPAND_PLAYLIST_ACTION_PARAM_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the build completely.
                    if(killed) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error to UI
                        broadcastError(null, savedPlaylistId);
                        return;
                    }
                    else if (savedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // The expanded playlist keeps the id and title of the one it replaces,
                            // so receivers can match it by id.
                            playlistBuilder = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.title);

                            if(playlistBuilder != null) {
                                String[] filenames = resources.getStringArray(filenamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the author, genre, description and artwork so the expanded playlist keeps
                                // the saved playlist's metadata.
                                playlistBuilder.author = savedPlaylist.author;
                                playlistBuilder.genre = savedPlaylist.genre;
                                playlistBuilder.description = savedPlaylist.description;
                                playlistBuilder.artwork = savedPlaylist.artwork;
                                // addTracks receives all four arrays, and build produces the
                                // expanded playlist.
                                expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // A cancelled builder is reported as cancelled even if build returned a
                    // playlist, and currentPlaylist keeps the old one.
                    if((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error to UI
                        broadcastError(null, savedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced in the next step.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast the playlist expansion to the UI
                        Intent broadcastIntent = new Intent();
                        // Only the playlist id is broadcast; receivers fetch the playlist itself
                        // through getCurrentPlaylist.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs on the same worker thread right after the expand
                        // broadcast. The status then moves from EXPANDED to SAVING, and on to
                        // SAVED or ERROR_SAVING, each outcome with its own broadcast.
                        if(saveAfterExpanding) {
                            // save the expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // broadcast error to UI
                        broadcastError(null, savedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error to UI
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Any failure inside savePlaylist, including a null currentPlaylist or filename,
                // replaces this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. That lets a
     * cancel reach work already running in onHandleIntent. The cancel intent is still queued by
     * super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // set killed to true so any running operation will terminate
                this.killed = true;

				if(playlistLoader != null) {
					playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}

				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}

                // stopSelf leads to onDestroy, which repeats the cancellation of the loader and
                // builder.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent and supplies the return value that tells the
        // system how to restart the service.
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {


        Playlist loadedPlaylist = null;

        // Kept in the field rather than a local so that a cancel arriving mid-read can mark it
        // CANCELLED.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before the header is read, so the time spent reading does not
                // count toward the age.
                long currentTimeInMillisecs = System.currentTimeMillis();

				playlistLoader.readHeader(this, filename);

				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// For example, a header timestamp 5,000 ms ahead of now gives an age of
					// -5,000, and a negative age counts as stale whenever the check is on.
					long playlistAgeInMillisecs = (currentTimeInMillisecs - playlistLoader.timestamp);

					// a max age of zero or less disables the staleness check
					if (maxAgeInMillisecs > 0 && (playlistAgeInMillisecs < 0 || playlistAgeInMillisecs > maxAgeInMillisecs)) {
                        // tell the UI not to load the playlist
                        setStatus(PlaylistStatus.STALE);
					}
					else {
						// The full playlist is read only after the header passes the age check,
						// and the loaded playlist goes to AudioService before onHandleIntent
						// checks for cancellation.
						loadedPlaylist = playlistLoader.readPlaylist(this);

                        // tell the UI that the Playlist has loaded
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            }
			catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        

        return loadedPlaylist;
    }
	

    /**
     * Ends in exactly one of two outcomes: SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast. A null playlist, a null or empty filename and an IOException all take the
     * error path.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        
        if(playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while the status is SAVING, so onDestroy leaves this loader
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

            if(playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);

                    // Returning here skips the shared error tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast error to UI
        broadcastError(filename,null);
    }


    /**
     * The field is updated before the preferences write, so broadcastError, which reads the field,
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void writeStatus(String name, PlaylistStatus status) {
        // Uses the same file name and mode as readStatus, so values written here are visible to
        // the static readers.
        SharedPreferences sharedPref = Audioplayer_1612253479_21e39123d0_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // Stored as the enum constant's name, which readStatus turns back into a constant
                // with valueOf.
                editor.putString(name, status.name());
                // force synchronous writing
                editor.commit();
            }
        }
    }


    /**
     * The status extra comes from the field at call time, so every caller sets the error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastSaved(String filename) {
        // broadcast that the Playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the persisted status, which may have been left by an earlier instance of this service
     * that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * True while a load or an expand is in progress, going by the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * True while a save or an expand is in progress, going by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come only from name() in
     * writeStatus, so valueOf gets back a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


	/**
	 * Returns the playlist held in the static field, which may be null if no load or expand has
	 * succeeded and none was set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the static playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// builds a load request whose max age of zero turns off the staleness check
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent reach this service only. Its action routes it to
		// the load branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612253479_21e39123d0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(LOAD_PLAYLIST_ACTION_PARAM_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
