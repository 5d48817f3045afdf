/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a field and
 * in private shared preferences, so the static isLoading, isExpanding and isSavingOrExpanding
 * checks can read it from any component. The last loaded or expanded playlist sits in a static
 * field: expand uses it as its base and save writes it out. A cancel request is caught on the main
 * thread before it is queued; it flags the active loader and builder and stops the service.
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

public class Audioplayer_1612254257_3a7876d3d1_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by the static accessors; replaced after a successful load or
   * expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a cancel request and never cleared, so every later load or expand handled by the same
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Starts as UNKNOWN for each instance; broadcastError sends its name, so callers set it before
   * broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1612254257_3a7876d3d1_PlaylistManager()
  {
    super("Audioplayer_1612254257_3a7876d3d1_PlaylistManager");
  }
  
  private static final String ACTION_LOAD = 
    "com.velvino.mskdjoffln.Audioplayer_1612254257_3a7876d3d1.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = 
    "com.velvino.mskdjoffln.Audioplayer_1612254257_3a7876d3d1.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = 
    "com.velvino.mskdjoffln.Audioplayer_1612254257_3a7876d3d1.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = 
    "com.velvino.mskdjoffln.Audioplayer_1612254257_3a7876d3d1.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = 
    "com.velvino.mskdjoffln.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = 
    "com.velvino.mskdjoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = 
    "com.velvino.mskdjoffln.PlaylistManager.extra.PLAYLIST_ID";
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
  private static final String EXTRA_STATUS = 
    "com.velvino.mskdjoffln.PlaylistManager.extra.STATUS";
  /**
   * Every broadcast action this class sends starts with this prefix, which getBroadcastPrefix
   * returns.
   */
  static final String BROADCAST_PREFIX = 
    "com.velvino.mskdjoffln.Audioplayer_1612254257_3a7876d3d1.PlaylistManager.";
  static final String BROADCAST_PLAYLIST_LOADED = 
    BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = 
    BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = 
    BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
  private static final String PREFERENCES = 
    "com.velvino.mskdjoffln.Audioplayer_1612254257_3a7876d3d1.PlaylistManager";
  private static final String STATUS_PREFERENCES_KEY = "STATUS";
  
  /**
   * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so a saved
   * playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = 
      new Intent(
        ACTION_LOAD, null, context, 
        Audioplayer_1612254257_3a7876d3d1_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(
      EXTRA_MAX_AGE_MILLISECS, 
      0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
   * After a cancel the status is left unchanged, normally LOADING. A loader failure sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try
      {
        // Age is measured from the moment before the header is read.
        long startTime = System.currentTimeMillis();
        loader.readHeader(this, filename);
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((loader.isCancelled()) || (loader.isFailed())) {
          return playlist;
        }
        // A positive maxAge rejects playlists older than that many milliseconds
        long age = startTime - loader.timestamp;
        // For example, with maxAge 86,400,000 and a header timestamp 90,000,000 ms before
        // startTime, age exceeds maxAge and the result is STALE; a timestamp later than startTime
        // gives a negative age, which is also rejected.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // The full playlist is read only after the header passes the checks, and AudioService is
        // told before the caller broadcasts.
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it reflects the latest setStatus from any instance; with no
   * saved value it returns UNKNOWN, and valueOf throws IllegalArgumentException if the stored text
   * names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences(
      PREFERENCES, Context.MODE_PRIVATE);
    if ((preferences != null) && 
      (preferences.contains(STATUS_PREFERENCES_KEY))) {
      return PlaylistStatus.valueOf(preferences.getString(
        STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  public static String getBroadcastPrefix()
  {
    return BROADCAST_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or when writing throws
   * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader means a later cancel or onDestroy acts on this save rather than on an
      // earlier load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the in-memory field and the persisted value in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(STATUS_PREFERENCES_KEY, newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The current status name is always included; filename and playlistId only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * An expand in progress counts as loading too.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || 
      (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || 
      (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING a writing loader is left alone, so a save in progress is not cut
    // short by the service being destroyed.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && 
        ((loader.isReading() || (loader.isWriting())))) {
        loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
    }
    if ((expander != null) && 
      (expander.isRunning() || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Called on the worker thread one intent at a time, so within one instance a load, expand and
   * save never overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename check so isLoading reports true while reading; a missing or
        // empty filename then turns it into ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The load counts as cancelled if the service flag, the loader or an expander left from
          // an earlier request is cancelled; a loader cancelled mid-read leaves the status at
          // LOADING until it becomes CANCELLED_LOADING below.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && 
            ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_LOADED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting, so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              intent.putExtra(EXTRA_FILENAME, filename);
              intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intent);
            }
            else
            {
              intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING.
              intent.putExtra(EXTRA_STATUS, status.name());
              intent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(intent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // With no current playlist to expand, the request ends with ERROR_EXPANDING and an error
        // broadcast carrying neither filename nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null)
        {
          String playlistId = basePlaylist.id;
          Playlist expandedPlaylist = null;
          
          int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs both the flag and a filename other than the empty string.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expanded playlist keeps the base playlist's id and title. Description,
              // artwork, genre and author are copied over before the tracks from the four string
              // arrays are added.
              expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
              if (expander != null)
              {
                String[] files = res.getStringArray(filesRes);
                String[] titles = res.getStringArray(titlesRes);
                String[] descriptions = res.getStringArray(descriptionRes);
                String[] trackTypes = res.getStringArray(typesRes);
                expander.description = basePlaylist.description;
                expander.artwork = basePlaylist.artwork;
                expander.genre = basePlaylist.genre;
                expander.author = basePlaylist.author;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrived while tracks were being added wins over any built result.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService hears of the new playlist before the expanded broadcast goes out, and
            // any save follows that broadcast, so SAVED or an error arrives after EXPANDED.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null)
            {
              intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(intent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect even while
   * onHandleIntent is busy; the cancel intent is still passed to super and is then ignored by
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
