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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

}
