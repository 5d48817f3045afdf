package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$17 implements TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1612254257_3a7876d3d1$17(final AudioplayerActivity activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from an
        // earlier track are not carried over. Title and path always come from the audio
        // item.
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
        // This is set before showDialog(2), so the dialog sees the info as ready.
        outer.trackInfoShown = true;
        AudioplayerActivity.resetPlayback(outer);
        outer.showDialog(2);
    }
}
