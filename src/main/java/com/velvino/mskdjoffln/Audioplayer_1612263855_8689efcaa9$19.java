/*
 * A Runnable that removes dialog 3 from the activity and then shows a long toast saying the track
 * information could not be obtained.
 */
package com.velvino.mskdjoffln;

import android.widget.Toast;

final class Audioplayer_1612263855_8689efcaa9$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1612263855_8689efcaa9$19(final AudioplayerActivity activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
