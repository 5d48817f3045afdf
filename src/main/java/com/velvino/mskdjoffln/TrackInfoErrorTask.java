/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.velvino.mskdjoffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  final AudioplayerActivity owner;

  TrackInfoErrorTask(AudioplayerActivity activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
