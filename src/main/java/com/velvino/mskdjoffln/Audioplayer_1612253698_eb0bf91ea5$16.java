package com.velvino.mskdjoffln;

/** Listener that passes a loaded result for an item back to the activity. */
final class Audioplayer_1612253698_eb0bf91ea5$16 implements ResultLoader.PlaylistResultListener {

    final AudioplayerActivity outer;

    Audioplayer_1612253698_eb0bf91ea5$16(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadedResult loadedResult) {
        // Forwards the item captured at construction together with the result.
        AudioplayerActivity.loadTrackResult(outer, item, loadedResult);
    }

    @Override
    public final void onMessage(String message, int code) {

        // only these error codes keep the message
        if(code == -3 || code == -1)
        {
            outer.errorMessage = message;
        }
    }

    final AudioItem item;
}
