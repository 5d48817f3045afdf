/*
 * Keeps the per-URI download state of one cache file in insertion order, capped at a capacity
 * fixed at construction. Every mutator goes through item() or put(), so writing to an unknown URI
 * creates its entry and may evict the oldest one. The evicted track's cached file is deleted by a
 * background FileDeleter, which reports the result to mapListener. State is guarded by the map's
 * own lock, while statusListener is called outside it. write and read use the same field order, so
 * a saved map reloads with the same entries.
 */
package com.velvino.mskdjoffln;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracks of one cache file, by URI, oldest first. Past its capacity the oldest track is
 * dropped and its cached file deleted.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile MapListener mapListener;
    public volatile StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /** The cache folder, under the temporary folder that Android points at the app's cache. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public String getCachedPath(String uri) {
        // The cached file is named by the URI's last path segment alone, so two URIs ending
        // .../a/song.mp3 and .../b/song.mp3 share one cached path.
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }

    public String createTempPath(String uri) {
        return getCachedPath(uri) + ".tmp";
    }

    public synchronized void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    public synchronized String getTempPath(String uri) {
        return items.containsKey(uri) ? items.get(uri).tempPath : "";
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri) && items.get(uri).downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        // For an unknown URI this returns a new detached item, and changes made to it are not
        // stored in the map.
        return items.containsKey(uri) ? items.get(uri) : CacheItem.getEmptyItem();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return items.containsKey(uri) ? items.get(uri).status : null;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            // changed is computed under the lock and the listener is called after it is released,
            // so the listener never runs while this map is held and hears only real changes.
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.setStatus(uri, status);
        }
    }

    public void setProgress(String uri, int progress, CacheItem.Status status) {
        // The two updates take the lock separately, so another thread can see the new progress
        // before the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    /** Adds the other map's tracks that this one lacks, and those the other has downloaded. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            // An entry from other is used when this map lacks the URI or when other's copy is
            // downloaded; the CacheItem object itself is shared, not copied.
            if (!items.containsKey(entry.getKey()) || entry.getValue().downloaded) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copying under the other map's lock lets mergeFrom iterate a stable copy while that map keeps
     * changing.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    /**
     * Callers already hold the lock; an absent URI gets a fresh empty item inserted through put,
     * which may evict another entry.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.getEmptyItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        // Re-putting an existing key keeps its place in a LinkedHashMap, so eviction removes the
        // earliest inserted URI, not the least recently used. With capacity 2, putting a, b, then
        // c removes a and deletes a's cached file if it exists. With capacity 0, as in EMPTY, the
        // entry just put is removed at once.
        if (items.size() > capacity) {
            final String oldest = items.keySet().iterator().next();
            items.remove(oldest);
            final String path = getCachedPath(oldest);
            // Only files that exist are handed to FileDeleter, so mapListener hears only about
            // actual delete attempts.
            if (new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        MapListener listener = mapListener;
                        if (listener != null) {
                            listener.onFileDeleted(oldest, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the track count, then each track's URI, status, progress, flag and temp path. */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            // A null temp path is stored as "", so read gives "" back, never null.
            out.writeUTF(item.tempPath == null ? "" : item.tempPath);
        }
    }

    /** Adds the tracks that write stored. */
    public synchronized void read(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing, and a truncated stream throws EOFException.
        // Entries pass through put, so a stored list longer than the capacity keeps only its last
        // entries.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = CacheItem.getEmptyItem();
            String uri = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.tempPath = in.readUTF();
            put(uri, item);
        }
    }
}
