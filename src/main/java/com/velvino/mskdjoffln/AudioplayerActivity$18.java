/*
 * Closes dialog 3, clears the track info and resets playback, then fills the activity's track
 * fields from the item alone (title and path), leaving artist, album, year and description empty,
 * applies them and shows dialog 2.
 */
package com.velvino.mskdjoffln;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        AudioplayerActivity.resetPlayback(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackDescription = "";
        outer.trackPath = item.path;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

}
