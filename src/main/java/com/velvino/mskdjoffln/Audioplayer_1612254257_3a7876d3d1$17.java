package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$17 implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$audioItem;

    Audioplayer_1612254257_3a7876d3d1$17(final AudioplayerActivity _this$0, final AudioItem audioItem) {
        this$0 = _this$0;
        val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this$0);
        this$0.trackTitle = val$audioItem.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from an
        // earlier track are not carried over. Title and path always come from the audio
        // item.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackDescription = "";
        this$0.trackPath = val$audioItem.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        // This is set before showDialog(2), so the dialog sees the info as ready.
        this$0.trackInfoShown = true;
        AudioplayerActivity.resetPlayback(this$0);
        this$0.showDialog(2);
    }
}
