/*
 * Forwards a track load result for the captured item to the activity's loadTrackResult. An error
 * message is kept on the activity only when its level is -3 or -1; other levels are dropped.
 */
package com.velvino.mskdjoffln;

final class Audioplayer_1612263526_24afd097e3$16 implements ResultLoader.PlaylistResultListener
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1612263526_24afd097e3$16(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(LoadedResult loadedResult)
  {
    AudioplayerActivity.loadTrackResult(outer, item, loadedResult);
  }
  
  @Override
  public final void onMessage(String errorMessage, int level)
  {
    if ((level == -3) || (level == -1)) {
      outer.errorMessage = errorMessage;
    }
  }
}
