package com.velvino.mskdjoffln;

/**
 * Same outcome as TrackInfoCallback with no info: title and path come from the item, every other
 * field is blank, and dialog 2 replaces dialog 3.
 */
final class TrackInfoApplier implements Runnable
{
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackInfoApplier(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    AudioplayerActivity.clearTrackInfo(owner);
    AudioplayerActivity.resetPlayback(owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackDescription = "";
    this.owner.trackPath = this.item.path;
    AudioplayerActivity.applyTrackInfo(owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
