package com.velvino.mskdjoffln;

/** Listener that passes a loaded result for an item back to the activity. */
final class Audioplayer_1612253698_eb0bf91ea5$16 implements ResultLoader.PlaylistResultListener {

    final Audioplayer_1612253698_eb0bf91ea5 outer;

    Audioplayer_1612253698_eb0bf91ea5$16(Audioplayer_1612253698_eb0bf91ea5 this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadedResult loadedResult) {
        // Forwards the item captured at construction together with the result.
        Audioplayer_1612253698_eb0bf91ea5.access$3300(outer, item, loadedResult);
    }

    @Override
    public final void onError(String s, int i) {

        // only these error codes keep the message
        if(i == -3 || i == -1)
        {
            outer.lastErrorMessage = s;
        }
    }

    final AudioItem item;
}
