/*
 * Provides two helpers shared with the other cache services: startInForeground posts the saving
 * notification so the service runs in the foreground, and write serializes a map with
 * AudioCacheMap.write into a private file. onHandleIntent runs on the IntentService worker thread,
 * writes the map AudioCacheService holds under FILENAME, and broadcasts SAVED or ERROR with the
 * same FILENAME.
 */
package com.velvino.mskdjoffln;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Foreground service that writes the cache map registered under FILENAME to the app private file
 * of that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the cache's notification while a service started in the foreground works. */
    static void startInForeground(Service service) {
        // It uses the "audio_cache" channel and one fixed id, so every service that calls this
        // shows the same notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, filename, AudioCacheService.findCache(filename));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.velvino.mskdjoffln.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.velvino.mskdjoffln.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
