package com.velvino.mskdjoffln;

/**
 * Listener tied to one item. Results are passed to the outer class together with that item.
 */
final class Audioplayer_1612263526_24afd097e3$16 implements ResultLoader.PlaylistResultListener
{
  final Audioplayer_1612263526_24afd097e3 outer;
  final AudioItem item;
  
  Audioplayer_1612263526_24afd097e3$16(Audioplayer_1612263526_24afd097e3 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(LoadedResult loadedResult)
  {
    Audioplayer_1612263526_24afd097e3.access$3300(outer, item, loadedResult);
  }
  
  @Override
  public final void onError(String errorMessage, int level)
  {
    // Only levels -3 and -1 record the message. Every other level is ignored.
    if ((level == -3) || (level == -1)) {
      outer.errorMessage = errorMessage;
    }
  }
}
