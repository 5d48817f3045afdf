/*
 * Receives a cached track's file name together with its new status.
 */
package com.velvino.mskdjoffln;

/**
 * Told when a cached track's status changes.
 */
public interface StatusListener {

    void setStatus(String filename, CacheItem.Status status);
}
