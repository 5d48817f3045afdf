/*
 * Immutable holder of the path chosen for a track, which loadTrackResult hands to AudioService.
 */
package com.velvino.mskdjoffln;

/**
 * What ResultLoader resolved a track to: the path to play.
 */
public class LoadedResult {

    public final String path;

    public LoadedResult(String path) {
        this.path = path;
    }
}
