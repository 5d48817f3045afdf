/*
 * Passes a loaded result for one audio item on to the activity, and keeps some error messages on
 * it.
 */
package com.velvino.mskdjoffln;

final class ResultItemListener implements ResultLoader.PlaylistResultListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  ResultItemListener(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadedResult result)
  {
    AudioplayerActivity.loadTrackResult(owner, item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code is dropped.
    if ((code == -3) || (code == -1))
    {
      owner.errorMessage = message;
    }
  }
}
