package com.velvino.mskdjoffln;

final class Audioplayer_1612263526_24afd097e3$17 implements TrackInfoListener
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1612263526_24afd097e3$17(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    outer.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(outer);
    outer.trackTitle = item.title;
    // A null trackInfo clears artist, album and year, so no values from an earlier track remain.
    // The description field is always cleared.
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackDescription = "";
    outer.trackPath = item.path;
    AudioplayerActivity.applyTrackInfo(outer);
    outer.trackInfoShown = true;
    AudioplayerActivity.resetPlayback(outer);
    outer.showDialog(2);
  }
}
