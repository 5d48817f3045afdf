/*
 * Callback that, when track info arrives, closes dialog 3, fills the activity's track fields for
 * its item and opens dialog 2.
 */
package com.velvino.mskdjoffln;

/**
 * Fills the activity's track fields from the retrieved info, blanking artist, album and year when
 * none arrived. Description is always blank.
 */
final class TrackInfoCallback implements TrackInfoListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(owner);
    this.owner.trackTitle = this.item.title;

    if (trackInfo != null)
    {
      // Values are copied as given, so null fields inside trackInfo stay null; only a null
      // trackInfo gives blanks.
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }

    this.owner.trackDescription = "";
    this.owner.trackPath = this.item.path;
    AudioplayerActivity.applyTrackInfo(owner);
    this.owner.trackInfoShown = true;
    // Playback is reset after the fields are applied, while TrackInfoApplier resets it before
    // setting them.
    AudioplayerActivity.resetPlayback(owner);
    this.owner.showDialog(2);
  }
}
