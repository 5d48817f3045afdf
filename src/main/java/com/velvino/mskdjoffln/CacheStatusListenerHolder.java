/*
 * Adds to StatusListener progress updates keyed by file name, with or without a status.
 */
package com.velvino.mskdjoffln;

/**
 * Takes progress and status updates for the tracks of the current cache.
 */
public interface CacheStatusListenerHolder extends StatusListener {

    void setProgressStatus(String filename, int progress, CacheItem.Status status);

    void setProgress(String filename, int progress);
}
