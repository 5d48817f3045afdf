/*
 * Mutable per-track state held by AudioCacheMap; a new item starts READY, with progress 0, not
 * downloaded and an empty temp path.
 */
package com.velvino.mskdjoffln;

/**
 * The state of one track in an audio cache.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;
    public String tempPath = "";

    public static CacheItem getEmptyItem() {
        // Each call returns a new instance, so stored items never share state.
        return new CacheItem();
    }
}
