package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$18 implements Runnable {
    final Audioplayer_1612254257_3a7876d3d1 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1612254257_3a7876d3d1$18(final Audioplayer_1612254257_3a7876d3d1 _this$0, final AudioItem audioItem) {
        this$0 = _this$0;
        val$audioItem = audioItem;
    }

    /**
     * Used when no track info can be read. It fills the same fields as a null trackInfo does.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1612254257_3a7876d3d1.access$5300(this$0);
        // Here access$5500 runs before the fields are set and before trackInfoReady becomes true,
        // the opposite order to the track-info callback.
        Audioplayer_1612254257_3a7876d3d1.access$5500(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$audioItem.description;
        Audioplayer_1612254257_3a7876d3d1.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
