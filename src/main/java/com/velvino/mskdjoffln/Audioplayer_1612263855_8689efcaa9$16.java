package com.velvino.mskdjoffln;

final class Audioplayer_1612263855_8689efcaa9$16 implements ResultLoader.PlaylistResultListener {
    final Audioplayer_1612263855_8689efcaa9 outer;

    final AudioItem item;

    Audioplayer_1612263855_8689efcaa9$16(final Audioplayer_1612263855_8689efcaa9 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResultLoaded(final LoadedResult result) {
        // Forwards the result together with the item captured when this listener was created.
        Audioplayer_1612263855_8689efcaa9.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 keep the message, and other status codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.resultMessage = message;
        }

    }

}
