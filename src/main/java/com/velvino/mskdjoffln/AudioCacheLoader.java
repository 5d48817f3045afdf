/*
 * Reads a cache file on the IntentService worker thread, one request at a time. read() builds a
 * fresh AudioCacheMap and fills it through AudioCacheMap.read, and the map is registered with
 * AudioCacheService only if that parse succeeds. Every request gets a local broadcast back, with
 * FILENAME and the request's MERGE_AND_DELETE flag, so the receiver can decide what to do with the
 * registered map.
 */
package com.velvino.mskdjoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app private file FILENAME into a new cache map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map gets the default capacity and no MapListener, so tracks evicted while reading
        // past that capacity still delete their cached files, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velvino.mskdjoffln.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.velvino.mskdjoffln.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.velvino.mskdjoffln.extra.FILENAME", filename);
        reply.putExtra("com.velvino.mskdjoffln.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velvino.mskdjoffln.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
