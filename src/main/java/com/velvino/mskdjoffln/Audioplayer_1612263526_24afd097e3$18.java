package com.velvino.mskdjoffln;

/**
 * Fallback that fills the info fields with only the item's title and url and leaves the rest
 * empty.
 */
final class Audioplayer_1612263526_24afd097e3$18
  implements Runnable
{
  final Audioplayer_1612263526_24afd097e3 outer;
  final AudioItem item;
  
  Audioplayer_1612263526_24afd097e3$18(Audioplayer_1612263526_24afd097e3 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same dialog swap as the track info listener, but access$5500 runs before trackInfoLoaded is
    // set.
    outer.removeDialog(3);
    Audioplayer_1612263526_24afd097e3.access$5300(outer);
    Audioplayer_1612263526_24afd097e3.access$5500(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoUrl = item.url;
    Audioplayer_1612263526_24afd097e3.access$5100(outer);
    outer.trackInfoLoaded = true;
    outer.showDialog(2);
  }
}
