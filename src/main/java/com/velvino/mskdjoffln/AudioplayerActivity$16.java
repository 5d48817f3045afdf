/*
 * Forwards a playlist load result for one audio item to the activity's loadTrackResult, and stores
 * messages of level -3 or -1 as the activity's errorMessage, ignoring every other level.
 */
package com.velvino.mskdjoffln;

final class AudioplayerActivity$16 implements ResultLoader.PlaylistResultListener {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.item = item;  
    }

    @Override
    public void onResult(LoadedResult loadedResult) {
        AudioplayerActivity.loadTrackResult(this.outer, item, loadedResult);
    }

    @Override
    public void onMessage(String message, int messageLevel) {
        if (messageLevel != -3) {
            if (messageLevel != -1) {
                return;
            }
        }
        outer.errorMessage = message;
    }

}
