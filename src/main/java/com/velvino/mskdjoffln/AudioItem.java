/*
 * Immutable track record: the player screen shows title and plays path, and AudioService matches
 * the finished track by path or title.
 */
package com.velvino.mskdjoffln;

/**
 * One track of a playlist; path is a file path or an http(s) URL.
 */
public class AudioItem {

    public final String title;
    public final String description;
    public final String path;
    public final String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
