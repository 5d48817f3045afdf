package com.velvino.mskdjoffln;

final class Audioplayer_1612263526_24afd097e3$17 implements TrackInfoListener
{
  final Audioplayer_1612263526_24afd097e3 outer;
  final AudioItem item;
  
  Audioplayer_1612263526_24afd097e3$17(Audioplayer_1612263526_24afd097e3 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    outer.removeDialog(3);
    Audioplayer_1612263526_24afd097e3.access$5300(outer);
    outer.infoTitle = item.title;
    // A null trackInfo clears artist, album and genre, so no values from an earlier track remain.
    // The comment field is always cleared.
    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoUrl = item.url;
    Audioplayer_1612263526_24afd097e3.access$5100(outer);
    outer.trackInfoLoaded = true;
    Audioplayer_1612263526_24afd097e3.access$5500(outer);
    outer.showDialog(2);
  }
}
