/*
 * Runs the player screen. onCreate registers one local receiver for playlist-manager and cache
 * broadcasts, asks Audioplayer_1612263855_8689efcaa9_PlaylistManager to load PLAYLIST_FILE, and
 * binds AudioCacheService. Each broadcast or new binding refreshes TrackAdapter, which lists the
 * tracks with their download state. A tap resolves the track through ResultLoader and plays it
 * with AudioService; a long press offers info, download, delete or cancel. Track info is gathered
 * on a background thread while dialog 3 is shown, and ends in dialog 2.
 */
package com.velvino.mskdjoffln;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays a tapped track and offers track info and
 * downloads on a long press.
 */
public class AudioplayerActivity extends AppCompatActivity {

    static final String PLAYLIST_FILE = "playlist.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * These are key prefixes for the manager's EXPAND extras and for AudioCacheService's intent
     * extras.
     */
    private static final String MANAGER_EXTRA = "com.velvino.mskdjoffln.PlaylistManager.extra.";
    private static final String CACHE_EXTRA = "com.velvino.mskdjoffln.extra.";

    /**
     * The track fields are filled through the static helpers below, and applyTrackInfo turns them
     * into trackInfoText.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    String trackPath;
    boolean trackInfoShown;
    private String trackInfoText = "";
    /**
     * The list starts empty, so the adapter shows no rows until a playlist broadcast arrives.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    /**
     * This is null until the binding connects and again after it disconnects; every use below
     * except the info action checks it first.
     */
    private AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1612263855_8689efcaa9_PlaylistManager.getActionPrefix();
            // When no saved playlist loads, an empty playlist with the resource id and title
            // becomes current. The manager is then asked to fill it from the resource arrays and
            // save it to PLAYLIST_FILE, and PLAYLIST_EXPANDED is among the actions the receiver
            // listens for.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1612263855_8689efcaa9_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(getString(R.string.playlist_id),
                                getString(R.string.playlist_title)).build());
                Intent expand = new Intent(prefix + "action.EXPAND", null, context,
                        Audioplayer_1612263855_8689efcaa9_PlaylistManager.class);
                expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files);
                expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles);
                expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if (intent.getAction().startsWith(prefix)) {
                // Any other broadcast with the manager's prefix replaces the list with the current
                // playlist's tracks.
                tracks = Audioplayer_1612263855_8689efcaa9_PlaylistManager.getCurrentPlaylist().tracks;
            }
            // Every broadcast, including the cache's, rebinds the rows so the downloaded labels
            // follow the cache.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder<AudioCacheService> holds only for a service running in this
            // process.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // The service is pointed at CACHE_FILE, then the rows are refreshed because their
            // downloaded state couldn't be known before binding.
            cacheService.setCurrentFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        String prefix = Audioplayer_1612263855_8689efcaa9_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        for (String action : new String[]{"LOADED", "DOWNLOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction("com.velvino.mskdjoffln.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is started, so the load's result
        // broadcast finds it in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1612263855_8689efcaa9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has a single item, so any selection opens the settings.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    static void loadTrackResult(AudioplayerActivity activity, AudioItem item, LoadedResult result) {
        // The item's title goes along so AudioService can still find the track when result.path is
        // a cached file rather than item.path.
        activity.startService(AudioService.createPlayIntent(activity, result.path, item.title));
    }

    static void clearTrackInfo(AudioplayerActivity activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = "";
        activity.trackPath = "";
        activity.trackInfoShown = false;
    }

    static void applyTrackInfo(AudioplayerActivity activity) {
        // Non-empty fields are joined by newlines: with artist and year set and the rest empty or
        // null, the text is the artist, a newline, then the year.
        StringBuilder text = new StringBuilder();
        for (String field : new String[]{activity.trackArtist, activity.trackAlbum,
                activity.trackYear, activity.trackDescription, activity.trackPath}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.trackInfoText = text.toString();
        // Dialog 2 is made anew from these fields the next time it is shown.
        activity.removeDialog(2);
    }

    static void resetPlayback(AudioplayerActivity activity) {
        activity.startService(new Intent(AudioService.ACTION_STOP, null, activity, AudioService.class));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the retrieval message; any other id, in practice 2, shows trackTitle with
        // trackInfoText.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.retrieving_track_info).create();
        }
        return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    private void play(AudioItem item) {
        // It is cleared first, so the toast shows only a message set during this load.
        errorMessage = null;
        ResultLoader.load(this, cacheService, item, new AudioplayerActivity$16(this, item));
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // A cached track is read from its cached file; otherwise item.path is used, which for a
        // URL is not a local file.
        final String path = cacheService != null && cacheService.isCached(item.path)
                ? cacheService.getCachedPath(item.path) : item.path;
        new Thread(() -> {
            Runnable result;
            // Paths that aren't regular files skip metadata extraction entirely.
            if (!new File(path).isFile()) {
                result = new AudioplayerActivity$18(this, item);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    retriever.release();
                    TrackInfoListener listener = new AudioplayerActivity$17(this, item);
                    result = () -> listener.onTrackInfo(info);
                } catch (IOException | RuntimeException e) {
                    result = new AudioplayerActivity$19(this);
                }
            }
            // Whichever runnable was chosen runs on the UI thread, where dialogs and activity
            // fields are touched.
            runOnUiThread(result);
        }).start();
    }

    private void onTrackAction(AudioItem item, int which) {
        // which is an index into R.array.track_actions: 0 shows info, 1 downloads, 3 cancels and
        // any other index deletes. Without a bound service only 0 does anything.
        if (which == 0) {
            showTrackInfo(item);
        } else if (cacheService != null && which == 3) {
            cacheService.cancelDownload(item.path);
        } else if (cacheService != null) {
            Intent intent = new Intent(which == 1 ? "com.velvino.mskdjoffln.AudioCache.action.DOWNLOAD"
                    : "com.velvino.mskdjoffln.AudioCache.action.DELETE", null, this, AudioCacheService.class);
            intent.putExtra(CACHE_EXTRA + "FROM_URI", item.path);
            if (which == 1) {
                intent.putExtra(CACHE_EXTRA + "AUTOPLAY", PreferenceManager
                        .getDefaultSharedPreferences(this).getBoolean("autoplay", false));
                // The request code is the path's hash, so each track gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and the intent
                // plays the cached path under the track's title.
                intent.putExtra(CACHE_EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(this,
                        item.path.hashCode(), AudioService.createPlayIntent(this,
                                cacheService.getCachedPath(item.path), item.title),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            startService(intent);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                    cacheService != null && cacheService.isCached(item.path) ? R.string.downloaded : R.string.not_downloaded);
            holder.itemView.setOnClickListener(v -> play(item));
            holder.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(AudioplayerActivity.this).setTitle(item.title)
                        .setItems(R.array.track_actions, (dialog, which) -> onTrackAction(item, which))
                        .show();
                // Returning true consumes the long press, so the click listener doesn't also start
                // playback.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
