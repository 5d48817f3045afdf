/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * which setStatus copies into private SharedPreferences so the static status queries can read it
 * with only a Context. A successful load or expand stores the playlist in the static
 * currentPlaylist, which a later expand or save then reads. A cancel request is caught in
 * onStartCommand on the calling thread, where it sets a flag and cancels the current loader and
 * builder so running work can notice it; onDestroy cancels them too.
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

public class PlaylistManager extends IntentService
{
  /**
   * The four action strings choose a branch in onHandleIntent, and the broadcast strings are sent
   * through LocalBroadcastManager, so only receivers in this process get them.
   */
  public final static String LOAD_ACTION = getActionPrefix() + "action.LOAD";
  public final static String SAVE_ACTION = getActionPrefix() + "action.SAVE";
  public final static String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
  public final static String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
  public final static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public final static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public final static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public final static String ERROR = getActionPrefix() + "broadcast.ERROR";
  /**
   * Extra keys are private; createLoadIntent sets FILENAME and MAX_AGE, and onHandleIntent reads
   * the rest.
   */
  private final static String FILENAME = "com.velvino.mskdjoffln.PlaylistManager.extra.FILENAME";
  private final static String MAX_AGE = "com.velvino.mskdjoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String PLAYLIST_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.PLAYLIST_ID";
  private final static String STATUS = "com.velvino.mskdjoffln.PlaylistManager.extra.STATUS";
  private final static String FILES_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.FILES_RES_ID";
  private final static String TITLES_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.TITLES_RES_ID";
  private final static String DESCRIPTIONS_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String TRACK_TYPES_RES_ID = "com.velvino.mskdjoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String SAVE_AFTER_EXPANDING = "com.velvino.mskdjoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Preference file holding the last status under PREFS_STATUS, read back by getStatus.
   */
  private final static String PREFS_NAME = "com.velvino.mskdjoffln.Audioplayer_1612253698_eb0bf91ea5.PlaylistManager";
  private final static String PREFS_STATUS = "STATUS";
  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Each new load, save or expand replaces these, and they are kept afterwards, so onStartCommand
   * and onDestroy can reach the current or last worker from another thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a CANCEL intent in onStartCommand and never cleared in this class.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * A MAX_AGE of 0 turns off the age check in loadPlaylist, so the stored playlist is read however
   * old it is; without this extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(LOAD_ACTION, null, context, PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    intent.putExtra(MAX_AGE, 0L);

    return intent;
  }

  /**
   * Reads the header first, and the full playlist only when the stored timestamp is within
   * maxAgeMillis; returns null when stale, missing, failed or cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // This local shadows the status field; broadcasts later report the field, not this local.
    PlaylistStatus status = null;
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null)
    {
      try
      {
	long now = System.currentTimeMillis();

	// A missing file throws FileNotFoundException here, before any status is set, and becomes
	// NOT_FOUND below.
	playlistLoader.readHeader(this, filename);

	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
	{
	  // The time is taken before the load. Example: stored 90,000,000 ms earlier with a
	  // one-day max of 86,400,000 gives STALE. A negative age, meaning a timestamp in the future,
	  // is also treated as stale.
	  long age = now - playlistLoader.timestamp;

	  // a cached playlist older than maxAgeMillis is not used
	  if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
	  {
	    setStatus(PlaylistStatus.STALE);
	  }
	  else
	  {
	    playlist = playlistLoader.readPlaylist(this);
	    setStatus(PlaylistStatus.FRESH);
	    // The audio service is told before onHandleIntent stores the playlist in currentPlaylist
	    // and broadcasts it.
	    AudioService.onPlaylistLoaded(playlist);
	  }
	}
	else if (playlistLoader.isFailed())
	{
	  // A cancelled header read sets no status here and returns null; onHandleIntent then reports
	  // CANCELLED_LOADING.
	  status = PlaylistStatus.ERROR_LOADING;
	}
      }
      catch (FileNotFoundException fnfe)
      {
	status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioe)
      {
	ioe.printStackTrace();
	status = PlaylistStatus.ERROR_LOADING;
      }

      // Only a loader failure and the catch blocks set this local; the success paths have
      // already called setStatus.
      if (status != null)
      {
	setStatus(status);
      }
    }

    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.velvino.mskdjoffln.Audioplayer_1612253698_eb0bf91ea5.PlaylistManager.";
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws
   * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename,
   * which may be null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onStartCommand can cancel the write; onDestroy leaves it alone while
      // the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader == null)
      {
	return;
      }

      try
      {
	playlistLoader.save(this, filename);

	setStatus(PlaylistStatus.SAVED);
	broadcastPlaylistSaved(filename);

	// Returning here keeps the success path from reaching the ERROR_SAVING steps below.
	return;
      }
      catch (IOException ioe)
      {
	ioe.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every change is written through commit, so each call writes preferences synchronously on the
   * calling thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatusToPrefs(PREFS_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatusToPrefs(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
	// Stored as the enum name, which getStatus turns back into a constant with valueOf.
	editor.putString(key, status.name());
	editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the failure status before calling this; null
   * filename or id extras are left out.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS, status.name());

    if (filename != null)
    {
      intent.putExtra(FILENAME, filename);
    }

    if (playlistId != null)
    {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }

    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Reads the stored status rather than the field, so it needs no service instance; returns
   * UNKNOWN when nothing has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(PREFS_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * IntentService needs a no-argument constructor; the name is given to its worker thread.
   */
  public PlaylistManager()
  {
    super("Audioplayer_1612253698_eb0bf91ea5_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every broadcast helper uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running write is left going while the status is SAVING; a running read is marked cancelled
    // by setting the loader mode directly.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting()))
    {
      playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    }

    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (LOAD_ACTION.equals(action))
      {
	// LOADING is stored before the read so isLoadingOrExpanding reports it to other components
	// while the read runs.
	setStatus(PlaylistStatus.LOADING);
	final String filename = intent.getStringExtra(FILENAME);
	// Example: without the extra, maxAgeMillis is 86,400,000, so a playlist stored more than a day
	// ago comes back STALE and null.
	final long maxAgeMillis = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);
	final Playlist playlist;

	if ((filename != null) && !"".equals(filename))
	{
	  playlist = loadPlaylist(filename, maxAgeMillis);

	  // playlistExpander may still hold the builder of an earlier expand request, so its cancelled
	  // state also ends this load.
	  if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
	  {
	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    broadcastError(filename, null);

	    return;
	  }
	}
	else
	{
	  setStatus(PlaylistStatus.ERROR_LOADING);
	  broadcastError(filename, null);

	  return;
	}

	// Here null means stale, not found or failed; PLAYLIST_NOT_LOADED carries the status field so
	// receivers can tell which.
	if (playlist != null)
	{
	  if (playlist != null)
	  {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(PLAYLIST_LOADED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
	    // playlist.
	    currentPlaylist = playlist;
	    broadcastIntent.putExtra(FILENAME, filename);
	    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
	    localBroadcastManager.sendBroadcast(broadcastIntent);
	  }

	  return;
	}
	else
	{
	  Intent broadcastIntent = new Intent();
	  broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcastIntent.putExtra(STATUS, status.name());
	  broadcastIntent.putExtra(FILENAME, filename);
	  localBroadcastManager.sendBroadcast(broadcastIntent);

	  return;
	}
      }
      else if (EXPAND_ACTION.equals(action))
      {
	setStatus(PlaylistStatus.EXPANDING);
	Playlist playlist = null;
	Playlist expandedPlaylist = null;
	// Expansion starts from currentPlaylist, so a load or expand must have succeeded first; with
	// none, the status becomes ERROR_EXPANDING.
	playlist = currentPlaylist;
	String playlistId = null;

	if (playlist != null)
	{
	  playlistId = playlist.id;
	  // Each ID defaults to 0, which getStringArray rejects with Resources.NotFoundException, so
	  // all four array IDs are required.
	  int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
	  int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	  int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	  int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	  final String filename = intent.getStringExtra(FILENAME);
	  // Example: a null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING true,
	  // savePlaylist runs and ends in ERROR_SAVING.
	  final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	  String[] files = null;
	  String[] titles = null;
	  String[] descriptions = null;
	  String[] trackTypes = null;

	  if (cancelled)
	  {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, playlist.id);
	    return;
	  }
	  else if (playlist != null)
	  {
	    Resources resources = getResources();

	    if (resources != null)
	    {
	      // The builder takes the id and title, copies author, genre, description and artwork,
	      // then adds tracks built from the four arrays.
	      playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

	      if (playlistExpander != null)
	      {
		files = resources.getStringArray(filesResId);
		titles = resources.getStringArray(titlesResId);
		descriptions = resources.getStringArray(descriptionsResId);
		trackTypes = resources.getStringArray(trackTypesResId);
		playlistExpander.author = playlist.author;
		playlistExpander.genre = playlist.genre;
		playlistExpander.description = playlist.description;
		playlistExpander.artwork = playlist.artwork;
		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	      }
	    }
	  }

	  // Cancellation is checked before the result, so a builder cancelled during the build reports
	  // CANCELLED_EXPANDING even if build returned a playlist.
	  if ((playlistExpander != null) && playlistExpander.isCancelled())
	  {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, playlistId);

	    return;
	  }
	  else if (expandedPlaylist != null)
	  {
	    setStatus(PlaylistStatus.EXPANDED);
	    // As with loading, the audio service gets the playlist before currentPlaylist is replaced
	    // and the broadcast goes out.
	    AudioService.onPlaylistExpanded(expandedPlaylist);

	    if (expandedPlaylist != null)
	    {
	      Intent broadcastIntent = new Intent();
	      broadcastIntent.setAction(PLAYLIST_EXPANDED);
	      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      currentPlaylist = expandedPlaylist;
	      broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
	      localBroadcastManager.sendBroadcast(broadcastIntent);
	    }

	    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then SAVED
	    // or ERROR_SAVING.
	    if (savePlaylist)
	    {
	      savePlaylist(expandedPlaylist, filename);
	    }

	    return;
	  }
	  else
	  {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, playlistId);

	    return;
	  }
	}
	else
	{
	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	  broadcastError(null, playlistId);

	  return;
	}
      }
      else if (SAVE_ACTION.equals(action))
      {
	// A null currentPlaylist or a missing FILENAME ends in ERROR_SAVING inside savePlaylist.
	setStatus(PlaylistStatus.SAVING);
	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
      }
      else if (CANCEL_ACTION.equals(action))
      {
	// cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      // Handled here on the main thread because onHandleIntent takes queued intents one by one, so
      // a queued cancel would arrive only after the running load or expand had finished.
      if (CANCEL_ACTION.equals(action))
      {
	cancelled = true;

	if (playlistLoader != null)
	{
	  playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
	}

	if (playlistExpander != null)
	{
	  playlistExpander.cancel();
	}

	stopSelf();
      }
    }

    // A cancel intent still reaches super and is queued, but its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
