package com.velvino.mskdjoffln;

final class Audioplayer_1612263855_8689efcaa9$17 implements TrackInfoListener {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1612263855_8689efcaa9$17(final AudioplayerActivity activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        // Null track info gives empty strings, so the dialog never holds text left from an earlier
        // track. Title and path always come from the item.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackDescription = "";
        this.outer.trackPath = this.item.path;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        AudioplayerActivity.resetPlayback(this.outer);
        this.outer.showDialog(2);
    }

}
