package com.velvino.mskdjoffln;

/** Listener that passes a loaded result for an item back to the activity. */
final class Audioplayer_1612253698_eb0bf91ea5$16 implements ResultLoader.PlaylistResultListener {

    final AudioplayerActivity outer;

    Audioplayer_1612253698_eb0bf91ea5$16(AudioplayerActivity this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadedResult loadedResult) {
        // Forwards the item captured at construction together with the result.
        AudioplayerActivity.loadTrackResult(outer, item, loadedResult);
    }

    @Override
    public final void onMessage(String s, int i) {

        // only these error codes keep the message
        if(i == -3 || i == -1)
        {
            outer.errorMessage = s;
        }
    }

    final AudioItem item;
}
