package com.velvino.mskdjoffln;

final class Audioplayer_1612263855_8689efcaa9$18 implements Runnable {
    final Audioplayer_1612263855_8689efcaa9 outer;

    final AudioItem item;

    Audioplayer_1612263855_8689efcaa9$18(final Audioplayer_1612263855_8689efcaa9 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Every text field is cleared so nothing from an earlier track remains, and only title and
        // details are filled from the item.
        this.outer.removeDialog(3);
        Audioplayer_1612263855_8689efcaa9.access$5300(this.outer);
        Audioplayer_1612263855_8689efcaa9.access$5500(this.outer);
        this.outer.dialogTitle = this.item.title;
        this.outer.dialogInfoText = "";
        this.outer.dialogSubText = "";
        this.outer.dialogExtraText = "";
        this.outer.dialogNote = "";
        this.outer.dialogDetails = this.item.details;
        Audioplayer_1612263855_8689efcaa9.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
