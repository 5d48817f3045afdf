/*
 * A started, unbound player service. onStartCommand plays on ACTION_PLAY and stops on anything
 * else. play replaces any current MediaPlayer and starts the new one once asynchronous preparation
 * ends. onCompletion finds the finished track in the static playlist and plays the track after it.
 * The playlist is handed over from outside through the two static callbacks.
 */
package com.velvino.mskdjoffln;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays one track at a time with MediaPlayer; when a track ends it plays the next track of the
 * playlist the playlist manager handed on last.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.velvino.mskdjoffln.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.velvino.mskdjoffln.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.velvino.mskdjoffln.extra.PATH";
    static final String EXTRA_TITLE = "com.velvino.mskdjoffln.extra.TITLE";

    /**
     * It is static and volatile because the callbacks may run before any instance exists or on
     * another thread than the one onCompletion reads it on.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;
    String path;
    private String title;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String path, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        } else {
            // ACTION_STOP, a null intent or any other action ends the service, and onDestroy then
            // releases the player.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        // Releasing first keeps a single MediaPlayer alive, so a new request cuts off the current
        // track.
        release();
        this.path = path;
        this.title = title;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // If the source can't be set, the service stops instead of keeping a player that was
            // never prepared.
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        List<AudioItem> tracks = current != null ? current.tracks : null;
        for (int i = 0; tracks != null && i + 1 < tracks.size(); i++) {
            AudioItem item = tracks.get(i);
            // The title also counts, because path may be a cached file's path rather than the
            // item's path. With tracks A, B, C and B finished, C plays next. After C the loop
            // checks only A and B, finds no match and stops. With duplicate titles, the first
            // match wins.
            if (item.path.equals(path) || item.title.equals(title)) {
                play(tracks.get(i + 1).path, tracks.get(i + 1).title);
                return;
            }
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
