package com.velvino.mskdjoffln;

/**
 * Fallback that fills the info fields with only the item's title and path and leaves the rest
 * empty.
 */
final class Audioplayer_1612263526_24afd097e3$18
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1612263526_24afd097e3$18(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same dialog swap as the track info listener, but resetPlayback runs before trackInfoShown is
    // set.
    outer.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(outer);
    AudioplayerActivity.resetPlayback(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackDescription = "";
    outer.trackPath = item.path;
    AudioplayerActivity.applyTrackInfo(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
