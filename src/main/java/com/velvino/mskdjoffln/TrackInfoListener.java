/*
 * A callback that receives a TrackInfo holding a track's artist, album and year.
 */
package com.velvino.mskdjoffln;

public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
