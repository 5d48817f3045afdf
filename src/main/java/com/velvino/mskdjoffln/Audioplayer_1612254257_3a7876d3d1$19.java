/*
 * Runnable that closes dialog 3 on the activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.velvino.mskdjoffln;

import android.widget.Toast;

final class Audioplayer_1612254257_3a7876d3d1$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1612254257_3a7876d3d1$19(final AudioplayerActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is closed before the message shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
