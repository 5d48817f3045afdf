package com.velvino.mskdjoffln;

final class Audioplayer_1612263855_8689efcaa9$17 implements TrackInfoListener {
    final Audioplayer_1612263855_8689efcaa9 outer;

    final AudioItem item;

    Audioplayer_1612263855_8689efcaa9$17(final Audioplayer_1612263855_8689efcaa9 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1612263855_8689efcaa9.access$5300(this.outer);
        this.outer.dialogTitle = this.item.title;
        // Null track info gives empty strings, so the dialog never holds text left from an earlier
        // track. Title and details always come from the item.
        if (trackInfo != null) {
            this.outer.dialogInfoText = trackInfo.infoText;
            this.outer.dialogSubText = trackInfo.subText;
            this.outer.dialogExtraText = trackInfo.extraText;
        } else {
            this.outer.dialogInfoText = "";
            this.outer.dialogSubText = "";
            this.outer.dialogExtraText = "";
        }

        this.outer.dialogNote = "";
        this.outer.dialogDetails = this.item.details;
        Audioplayer_1612263855_8689efcaa9.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1612263855_8689efcaa9.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}
