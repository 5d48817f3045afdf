/*
 * Marks one track downloaded in a named cache file and saves that file. It uses the live map from
 * AudioCacheService if there is one, otherwise reloads the file with AudioCacheLoader.read, and if
 * the file doesn't exist it starts an empty map. It then writes the map with AudioCacheSaver.write
 * and echoes the request's extras in the reply.
 */
package com.velvino.mskdjoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME when that
 * file is not the current one, saves the file and broadcasts SAVED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velvino.mskdjoffln.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvino.mskdjoffln.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map holds only this key.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setDownloaded(key, true);
            // The flag is set before the status, so a live map's status listener sees DOWNLOADED
            // only when isCached is already true.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.velvino.mskdjoffln.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras come back, so receivers get KEY and AUDIO_CACHE_FILENAME along with
        // anything else the sender added.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
