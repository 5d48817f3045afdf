/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, on the
 * activity given at construction.
 */
package com.velvino.mskdjoffln;

import android.widget.Toast;

final class Audioplayer_1612263526_24afd097e3$19
  implements Runnable
{
  final AudioplayerActivity outer;
  
  Audioplayer_1612263526_24afd097e3$19(AudioplayerActivity outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
