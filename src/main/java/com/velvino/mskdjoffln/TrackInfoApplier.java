package com.velvino.mskdjoffln;

/**
 * Same outcome as TrackInfoCallback with no info: title and URL come from the item, every other
 * field is blank, and dialog 2 replaces dialog 3.
 */
final class TrackInfoApplier implements Runnable
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  TrackInfoApplier(AudioPlayerActivity aThis, AudioItem item)
  {
    this.owner = aThis;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.clearDisplay();
    this.owner.trackTitle = this.item.title;
    this.owner.artist = "";
    this.owner.album = "";
    this.owner.genre = "";
    this.owner.year = "";
    this.owner.trackUrl = this.item.url;
    owner.updateTrackDisplay();
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
