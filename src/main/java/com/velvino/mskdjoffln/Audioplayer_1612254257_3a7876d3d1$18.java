package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1612254257_3a7876d3d1$18(final AudioplayerActivity activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Used when no track info can be read. It fills the same fields as a null trackInfo does.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        // Here resetPlayback runs before the fields are set and before trackInfoShown becomes true,
        // the opposite order to the track-info callback.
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
