/*
 * Handles track info arriving for one audio item: it replaces dialog 3 with dialog 2 and refills
 * the activity's track fields, always taking title and path from the item.
 */
package com.velvino.mskdjoffln;

final class AudioplayerActivity$17 implements TrackInfoListener {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackDescription = "";
        outer.trackPath = item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.trackInfoShown = true;
        AudioplayerActivity.resetPlayback(outer);
        outer.showDialog(2);
    }

}
