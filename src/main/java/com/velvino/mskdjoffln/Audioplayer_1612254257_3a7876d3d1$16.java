package com.velvino.mskdjoffln;

final class Audioplayer_1612254257_3a7876d3d1$16 implements ResultLoader.PlaylistResultListener {
    final AudioplayerActivity this$0;
    final AudioItem val$audioItem;

    Audioplayer_1612254257_3a7876d3d1$16(final AudioplayerActivity _this$0, final AudioItem audioItem) {
        this$0 = _this$0;
        val$audioItem = audioItem;
    }

    @Override
    public final void onResult(final LoadedResult loadedResult) {
        AudioplayerActivity.loadTrackResult(this$0, val$audioItem, loadedResult);
    }

    @Override
    public final void onMessage(final String s, final int errorType) {
        // Only errorType -3 or -1 stores the message in errorMessage. Every other error type is
        // dropped with no effect.
        if (errorType != -3 && errorType != -1) {
            return;
        } else {
            this$0.errorMessage = s;
            return;
        }
    }
}
