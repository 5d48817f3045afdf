package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$audioItem;

    Audioplayer_1612254257_3a7876d3d1$18(final AudioplayerActivity _this$0, final AudioItem audioItem) {
        this$0 = _this$0;
        val$audioItem = audioItem;
    }

    /**
     * Used when no track info can be read. It fills the same fields as a null trackInfo does.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this$0);
        // Here resetPlayback runs before the fields are set and before trackInfoShown becomes true,
        // the opposite order to the track-info callback.
        AudioplayerActivity.resetPlayback(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackDescription = "";
        this$0.trackPath = val$audioItem.path;
        AudioplayerActivity.applyTrackInfo(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
