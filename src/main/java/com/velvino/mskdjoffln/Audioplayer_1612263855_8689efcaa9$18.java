package com.velvino.mskdjoffln;

final class Audioplayer_1612263855_8689efcaa9$18 implements Runnable {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1612263855_8689efcaa9$18(final AudioplayerActivity activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Every text field is cleared so nothing from an earlier track remains, and only title and
        // path are filled from the item.
        this.outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.outer);
        AudioplayerActivity.resetPlayback(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackDescription = "";
        this.outer.trackPath = this.item.path;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }

}
