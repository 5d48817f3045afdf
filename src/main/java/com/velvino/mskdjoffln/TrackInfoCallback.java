package com.velvino.mskdjoffln;

/**
 * Fills the activity's track fields from the retrieved info, blanking artist, album and genre when
 * none arrived. Year is always blank.
 */
final class TrackInfoCallback implements InfoCallback
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  TrackInfoCallback(AudioPlayerActivity aThis, AudioItem item)
  {
    this.owner = aThis;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    owner.resetTrackInfo();
    this.owner.trackTitle = this.item.title;

    if (trackInfo != null)
    {
      this.owner.artist = trackInfo.artist;
      this.owner.album = trackInfo.album;
      this.owner.genre = trackInfo.genre;
    }
    else
    {
      this.owner.artist = "";
      this.owner.album = "";
      this.owner.genre = "";
    }

    this.owner.year = "";
    this.owner.trackUrl = this.item.url;
    owner.updateTrackDisplay();
    // Set only after the display has been updated with the new fields.
    this.owner.trackInfoReady = true;
    owner.clearDisplay();
    this.owner.showDialog(2);
  }
}
