package com.velvino.mskdjoffln;

final class ResultItemListener implements TrackLoader.ItemListener
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  ResultItemListener(AudioPlayerActivity aThis, AudioItem item)
  {
    this.owner = aThis;
    this.item = item;
  }

  @Override
  public final void onLoaded(Track track)
  {
    owner.handleTrackLoaded(item, track);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep their message; all other errors are dropped.
    if ((code == -3) || (code == -1))
    {
      owner.lastErrorMessage = message;
    }
  }
}
