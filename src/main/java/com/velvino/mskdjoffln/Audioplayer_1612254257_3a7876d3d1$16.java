/*
 * Listener bound to one activity and one audio item. A result is handed to
 * AudioplayerActivity.loadTrackResult with that item, and a message is stored as the activity's
 * errorMessage only for error types -3 and -1; any other type is ignored.
 */
package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$16 implements ResultLoader.PlaylistResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1612254257_3a7876d3d1$16(final AudioplayerActivity activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final LoadedResult loadedResult) {
        AudioplayerActivity.loadTrackResult(outer, item, loadedResult);
    }

    @Override
    public final void onMessage(final String message, final int errorType) {
        if (errorType != -3 && errorType != -1) {
            return;
        } else {
            outer.errorMessage = message;
            return;
        }
    }
}
