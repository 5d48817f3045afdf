/*
 * Relays the playlist result callbacks for one audio item to the player activity, passing results
 * on to loadTrackResult.
 */
package com.velvino.mskdjoffln;

final class Audioplayer_1612263855_8689efcaa9$16 implements ResultLoader.PlaylistResultListener {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1612263855_8689efcaa9$16(final AudioplayerActivity activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final LoadedResult result) {
        AudioplayerActivity.loadTrackResult(this.outer, this.item, result);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 set the error message; any other code leaves the earlier message in
        // place.
        if (code == -3 || code == -1) {
            this.outer.errorMessage = message;
        }

    }

}
